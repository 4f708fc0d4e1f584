/*
 * Tests the push channel end to end over loopback. A ServerSocket plays the message server, and
 * each connection is driven by running the service command MessageManager queued, the way the
 * system would. A frame is one type byte, a two-byte little-endian length and the body; frame and
 * read build and parse frames on the server side. The tests cover encoding and decoding, binding,
 * PING and PONG, message notifications, reconnecting after a refusal, a network change or a lost
 * connection, and the provider-backed settings.
 */
package net.alvedor.jmq.mobileapp

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.net.Uri
import java.io.DataInputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.SocketTimeoutException
import java.nio.ByteBuffer
import java.nio.channels.SocketChannel
import net.alvedor.jmq.mobileapp.activity.ChatNotificationActivity
import net.alvedor.jmq.mobileapp.manager.ImEventListener
import net.alvedor.jmq.mobileapp.manager.MessageManager
import net.alvedor.jmq.mobileapp.service.ImIntentAction
import net.alvedor.jmq.mobileapp.service.ImMessageService
import net.alvedor.jmq.mobileapp.service.ImServiceAction
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

@RunWith(RobolectricTestRunner::class)
class PushTest {
    /**
     * Port 0 picks a free port. The 10 s accept timeout makes a missing connection fail the test
     * instead of hanging it.
     */
    private val server = ServerSocket(0, 50, InetAddress.getLoopbackAddress()).apply { soTimeout = 10000 }
    /**
     * Kept across runService calls, so later commands go to the same running service.
     */
    private var service: ServiceController<ImMessageService>? = null

    @Before
    fun disconnected() = MessageManager.isConnected.set(false)

    @After
    fun close() {
        service?.destroy()
        server.close()
    }

    private fun frame(type: Int, body: String): ByteArray {
        val bytes = body.toByteArray()
        // The length goes low byte first: a 300-byte body gives 0x2C, then 0x01.
        return byteArrayOf(type.toByte(), bytes.size.toByte(), (bytes.size shr 8).toByte()) + bytes
    }

    private fun read(socket: Socket): Pair<Int, String> {
        val input = DataInputStream(socket.getInputStream())
        val type = input.read()
        // Reads the two length bytes low first, matching frame.
        val body = ByteArray(input.read() or (input.read() shl 8))
        input.readFully(body)
        return type to String(body)
    }

    private fun decode(bytes: ByteArray): Any? {
        // Connects a client channel and accepts it, so the decoder reads from a real socket.
        SocketChannel.open(server.localSocketAddress).use { channel ->
            server.accept().use { peer ->
                peer.getOutputStream().write(bytes)
                // The three header bytes are read here; decodeMessage gets that header and reads
                // the body from the channel.
                val header = ByteBuffer.allocate(3)
                while (header.hasRemaining()) channel.read(header)
                return MessageUtils.decodeMessage(header, channel)
            }
        }
    }

    /** Hands the service the command that MessageManager sent, as the system would. */
    private fun runService(action: String) {
        // Checks that the queued command has the expected action before handing it over.
        val intent = shadowOf(app).nextStartedService
        assertEquals(action, intent.action)
        // The service is created once; later commands reuse it.
        val controller = service ?: Robolectric.buildService(ImMessageService::class.java, intent).create()
        service = controller
        controller.withIntent(intent).startCommand(0, 1)
    }

    private fun accept(token: String = "tok"): Socket {
        val peer = server.accept()
        // Every connection must first send a bind frame carrying the token.
        assertEquals(5 to """{"action":"bind","token":"$token"}""", read(peer))
        return peer
    }

    @Test
    fun framesEncodeAndDecode() {
        val bind = MessageUtils.encodeMessage(SendBind("tok"))
        // Copies the bytes between the returned buffer's position and its limit.
        assertArrayEquals(frame(5, """{"action":"bind","token":"tok"}"""), ByteArray(bind.remaining()).also { bind.get(it) })
        val pong = MessageUtils.encodeMessage(MessageUtils.PONG)
        assertArrayEquals(frame(1, "PONG"), ByteArray(pong.remaining()).also { pong.get(it) })
        // Pads the content so the whole JSON is exactly 300 bytes, which needs the high length
        // byte: 300 is 0x012C, sent as 0x2C then 0x01.
        val long = "x".repeat(300 - """{"action":"m","from":"f","format":"text","content":"","timestamp":7}""".length)
        val json = """{"action":"m","from":"f","format":"text","content":"$long","timestamp":7}"""
        val encoded = MessageUtils.encodeMessage(object : SendData {
            override val type: Byte = 5
            override val bytes = json.toByteArray()
        })
        assertEquals(listOf<Byte>(5, 0x2C, 0x01), listOf(encoded.get(0), encoded.get(1), encoded.get(2)))

        assertEquals(ReceiveMessage("m", "f", "text", long, 7), decode(frame(5, json)))
        assertTrue(decode(frame(1, "PING")) is ReceivePing)
        // Bad JSON, a message missing fields and an unknown type all decode to null instead of
        // throwing.
        assertNull(decode(frame(5, "{not json")))
        assertNull(decode(frame(5, """{"action":"m"}""")))
        assertNull(decode(frame(9, "x")))
    }

    @Test
    fun connectBindsAnswersPingAndDeliversMessages() {
        MessageManager.connect(app, "127.0.0.1", server.localPort, "tok")
        runService(ImServiceAction.ACTION_CREATE_CIM_CONNECTION)
        // The service runs in the foreground with a notification that has a small icon.
        assertNotNull(shadowOf(service!!.get()).lastForegroundNotification.smallIcon)
        val peer = accept()
        waitFor("connected") { MessageManager.isConnected() }

        // A server PING must be answered with a PONG frame.
        peer.getOutputStream().write(frame(1, "PING"))
        assertEquals(1 to "PONG", read(peer))

        // bind on a live connection goes through the service and sends a new bind frame on the
        // same socket.
        MessageManager.bind(app, "tok2")
        runService(ImServiceAction.ACTION_SEND_REQUEST_BODY)
        assertEquals(5 to """{"action":"bind","token":"tok2"}""", read(peer))

        val received = mutableListOf<ReceiveMessage>()
        val listener = object : ImEventListener {
            override fun onReceiveMessage(message: ReceiveMessage) {
                received += message
            }
        }
        MessageManager.addEventListener(listener)
        // The message reaches listeners and posts notification 0; tapping it opens the chat page
        // for the sender, passed as option {"code":"u2"}.
        peer.getOutputStream().write(frame(5, """{"action":"message","from":"u2","format":"text","content":"hi","timestamp":1}"""))
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        waitFor("the message") { received.isNotEmpty() && notifications.getNotification(0) != null }
        MessageManager.removeEventListener(listener)
        assertEquals(ReceiveMessage("message", "u2", "text", "hi", 1), received[0])
        val notification = notifications.getNotification(0)
        assertEquals("hi", notification.extras.getCharSequence(Notification.EXTRA_TEXT))
        val open = shadowOf(notification.contentIntent).savedIntent
        assertEquals(ChatNotificationActivity::class.java.name, open.component!!.className)
        assertEquals("""{"code":"u2"}""", open.getStringExtra("option"))

        // the server closes the connection in the middle of a message
        peer.getOutputStream().write(frame(5, "{}").copyOf(4))
        // Only four of the frame's five bytes are sent before the close, and the client must then
        // mark itself disconnected.
        peer.close()
        waitFor("the failure") { !MessageManager.isConnected() }
    }

    @Test
    fun refusedConnectAndKeepAlive() {
        // Binding and closing at once gives a port that nothing listens on, so the connection is
        // refused.
        val closed = ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { it.localPort }
        // Starts as connected, to show that the refusal clears the flag.
        MessageManager.isConnected.set(true)
        MessageManager.connect(app, "127.0.0.1", closed, "tok")
        runService(ImServiceAction.ACTION_CREATE_CIM_CONNECTION)
        waitFor("the refusal") { !MessageManager.isConnected() }

        // a change of network reconnects while not connected
        ProviderUtils.putInt(app, "PORT", server.localPort)
        app.sendBroadcast(Intent(ImIntentAction.ACTION_NETWORK_CHANGED))
        idle()
        val peer = accept()
        waitFor("connected") { MessageManager.isConnected() }

        // while connected, keep-alive broadcasts open no second connection
        app.sendBroadcast(Intent("android.intent.action.USER_PRESENT"))
        idle()
        // A short timeout turns the absence of a second connection into a SocketTimeoutException.
        server.soTimeout = 500
        assertThrows(SocketTimeoutException::class.java) { server.accept() }

        // after the server closed the connection, reconnect opens a new one
        server.soTimeout = 10000
        peer.close()
        waitFor("the failure") { !MessageManager.isConnected() }
        // reconnect queues a create-connection command, which the running service turns into a new
        // connection.
        MessageManager.reconnect(app)
        runService(ImServiceAction.ACTION_CREATE_CIM_CONNECTION)
        accept().close()
    }

    @Test
    fun providerKeepsConfigItems() {
        // An absent key reads as null, and as 0 through getInt.
        assertNull(ProviderUtils.getString(app, "HOST"))
        assertEquals(0, ProviderUtils.getInt(app, "PORT"))
        ProviderUtils.putString(app, "HOST", "h")
        ProviderUtils.putInt(app, "PORT", 9000)
        assertEquals("h", ProviderUtils.getString(app, "HOST"))
        assertEquals(9000, ProviderUtils.getInt(app, "PORT"))
        // Deleting through the provider clears a key; the selection argument names the key.
        app.contentResolver.delete(Uri.parse("content://${app.packageName}.provider"), "HOST", null)
        assertNull(ProviderUtils.getString(app, "HOST"))
        assertEquals("h", app.getSharedPreferences("JMQ_IM_CONFIG", 0).getString("HOST", "h"))
    }
}
