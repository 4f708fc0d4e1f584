/*
 * Outgoing message contract: encodeMessage writes type as the frame's first byte and bytes as its
 * body.
 */
package net.alvedor.jmq.mobileapp

import java.io.Serializable

/**
 * 消息接口数据
 */
interface SendData: Serializable {
    val type: Byte
    val bytes: ByteArray
}
