/*
 * Frames socket messages with a 3-byte header: a type byte, then the body length as an unsigned
 * 16-bit little-endian value. decodeMessage expects the caller to have already read the three
 * header bytes into headerBuffer; it then reads the body from the channel. It turns type 1 into
 * the shared heartbeat object and type 5 into a ReceiveMessage parsed from JSON. encodeMessage
 * builds the same frame from a SendData.
 */
package net.alvedor.jmq.mobileapp

import android.util.Log

import java.nio.ByteBuffer
import java.nio.channels.SocketChannel

import kotlin.text.Charsets

import org.json.JSONObject

object MessageUtils {

    val PONG = SendPong()
    private val PING = ReceivePing("PING")

    /**
     * 解码消息体，返回一个消息对象
     */
    fun decodeMessage(headerBuffer: ByteBuffer, socketChannel: SocketChannel): Any? {
        try {
            headerBuffer.position(0)
            val type = headerBuffer.get()
            val lowByte = headerBuffer.get()
            val highByte = headerBuffer.get()
            // Clearing lets the caller reuse the same buffer for the next header.
            headerBuffer.clear()

            val length = getContentLength(lowByte, highByte)
            val contentBuffer = ByteBuffer.allocate(length)
            // Keeps reading until the whole body has arrived, because a single read may return
            // only part of it; the server closing the connection first gives null.
            while (true) {
                if (socketChannel.read(contentBuffer) < 0) {
                    return null
                }
                if (contentBuffer.position() == length) {
                    break
                }
            }
            val str = String(contentBuffer.array(), Charsets.UTF_8)

            // A heartbeat body is read but ignored, and every heartbeat returns the same PING
            // instance.
            if (1.toByte() == type) { // heartbeat
                return PING
            }
            if (5.toByte() == type) { // 业务消息
                val jsonObject = JSONObject(str)

                Log.i("receive", jsonObject.toString())

                val action = jsonObject.getString("action")
                val from = jsonObject.getString("from")
                val format = jsonObject.getString("format")
                val content = jsonObject.getString("content")
                val timestamp = jsonObject.getLong("timestamp")

                return ReceiveMessage(action, from, format, content, timestamp)
            }

            // Any other type, like any read or JSON error caught below, yields null, so a caller
            // cannot tell a closed connection from an unknown message.
            return null
        } catch (ex: Exception) {
            Log.i("receive error", ex.toString());
            return null
        }
    }

    /**
     * 编码消息体
     */
    fun encodeMessage(data: SendData): ByteBuffer {
        // byte, short低位，short高位
        // 共3个字节
        // 注意：这里头部长度是 3 bytes
        val contentLength = data.bytes.size
        val buffer = ByteBuffer.allocate(3 + contentLength)
        buffer.put(data.type)
        // Low byte
        buffer.put((contentLength and 0xFF).toByte())
        // High byte
        buffer.put(((contentLength shr 8) and 0xFF).toByte())

        buffer.put(data.bytes)

        // 让Buffer从写模式变成读模式，接下来可以进行读操作
        // 把 position 的值拨回 0，而 limit 归位到之前 position 的位置（也就是包含最后一个放入 buffer 的元素）
        buffer.flip()
        return buffer
    }

    /**
     * 从消息体头部获取消息内容的长度
     */
    private fun getContentLength(lv: Byte, hv: Byte): Int {
        val lValue = lv.toInt() and 0xFF
        val hValue = hv.toInt() and 0xFF
        // Masking with 0xFF stops negative bytes from sign-extending; low byte 0x2C and high byte
        // 0x01 give 0x012C = 300, and the largest possible body is 65535 bytes.
        return (hValue shl 8) or lValue
    }

}
