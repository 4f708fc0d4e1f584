/*
 * Its UTF-8 payload is encoded once, when the instance is created.
 */
package net.alvedor.jmq.mobileapp

/**
 * 心跳应答：类型 1，内容 "PONG"
 */
class SendPong : SendData {
    override val type: Byte = 1
    override val bytes: ByteArray = "PONG".toByteArray(Charsets.UTF_8)
}
