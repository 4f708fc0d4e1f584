/*
 * Holds one TCP connection to the message server on two single-thread executors. connect runs on
 * the boss thread: it opens a blocking channel, queues a bind, broadcasts success, then reads
 * frames until the stream ends or throws, which broadcasts failure and closes the channel. send
 * needs connect to have set the channel first.
 */
package net.alvedor.jmq.mobileapp.manager

import android.content.Context
import android.content.Intent
import android.util.Log
import java.io.EOFException
import java.net.InetSocketAddress
import java.nio.ByteBuffer
import java.nio.channels.SocketChannel
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import net.alvedor.jmq.mobileapp.MessageUtils
import net.alvedor.jmq.mobileapp.ReceiveMessage
import net.alvedor.jmq.mobileapp.ReceivePing
import net.alvedor.jmq.mobileapp.SendBind
import net.alvedor.jmq.mobileapp.SendData
import net.alvedor.jmq.mobileapp.service.ImIntentAction

class ConnectSession(
    val context: Context
) {

    private var socketChannel: SocketChannel? = null

    /**
     * One worker thread serialises writes, so frames from different callers never interleave on
     * the socket.
     */
    private val workerExecutor: ExecutorService =
        Executors.newFixedThreadPool(1) { r -> Thread(r, "worker-") }

    private val bossExecutor: ExecutorService =
        Executors.newFixedThreadPool(1) { r -> Thread(r, "boss-") }

    // 3-byte message header
    private val headerBuffer: ByteBuffer = ByteBuffer.allocate(3)

    fun connect(host: String, port: Int, token: String) {
        bossExecutor.execute {
            try {
                Log.i("socket connect", "$host:$port")
                socketChannel = SocketChannel.open()
                socketChannel!!.configureBlocking(true)
                socketChannel!!.socket()
                    .setTcpNoDelay(true) //取消小包合并算法
                socketChannel!!.socket().keepAlive = true //保持连接
                socketChannel!!.socket().receiveBufferSize = 2048
                socketChannel!!.socket().sendBufferSize = 1024
                // Connect timeout is 5000 ms; a timeout throws and lands in the catch, which
                // reports failure.
                socketChannel!!.socket().connect(
                    InetSocketAddress(
                        host,
                        port
                    ), 5000)
                Log.i("socket connect", "success")
                // Only queued on the worker here, so the bind may reach the socket after the
                // connect-finished broadcast below.
                send(SendBind(token))
                val intent = Intent()
                intent.setPackage(context.packageName)
                intent.action = ImIntentAction.ACTION_CONNECT_FINISHED
                context.sendBroadcast(intent)
                // Each pass fills the 3-byte header, then decodes the rest. The server closing the
                // connection (a read of -1) ends the loop as a failure.
                while (socketChannel!!.read(headerBuffer) > 0) {
                    handleSocketReadEvent()
                }
                throw EOFException("closed by server")
            } catch (e: Exception) {
                val intent = Intent()
                intent.setPackage(context.packageName)
                intent.action = ImIntentAction.ACTION_CONNECT_FAILED
                context.sendBroadcast(intent)
                Log.i("socket connect", "failed")
                e.printStackTrace()
            } finally {
                socketChannel?.close()
            }

        }

    }

    /**
     * Decodes one frame after the header read and answers pings with PONG through the worker
     * queue, so the reader never blocks on a write. It forwards chat messages to MessageManager,
     * and any other decoded type is dropped.
     */
    private fun handleSocketReadEvent() {
        closeCountDown();
        val message=MessageUtils.decodeMessage(headerBuffer,socketChannel!!)
        if (message is ReceivePing){
            send(MessageUtils.PONG)
        }else if(message is ReceiveMessage){
            MessageManager.onReceiveMessage(message)
        }
    }

    fun send(body: SendData) {
        workerExecutor.execute {
            try {
                val buffer = MessageUtils.encodeMessage(body)
                // One write may send only part of the buffer, so it loops until nothing remains.
                while (buffer.hasRemaining()) {
                    socketChannel!!.write(buffer)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }


    private fun closeCountDown() {
    }

}
