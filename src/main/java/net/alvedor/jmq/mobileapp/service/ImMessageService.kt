/*
 * Runs a foreground service that keeps a messaging connection alive, driven by intent actions and
 * system broadcasts. onCreate creates the ConnectSession, registers a receiver for power, unlock,
 * boot and app-defined connection actions plus a default-network callback, and enters the
 * foreground. onStartCommand dispatches on the action: connect using the stored HOST, PORT and
 * TOKEN settings, send a SendData through the session, or run the keep-alive check. Network
 * changes become an ACTION_NETWORK_CHANGED broadcast that the receiver routes into
 * handleKeepAlive, which reconnects only when MessageManager reports no connection.
 */
package net.alvedor.jmq.mobileapp.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.Network
import android.os.IBinder
import android.util.Log

import androidx.core.app.NotificationCompat

import java.util.concurrent.atomic.AtomicBoolean

import net.alvedor.jmq.mobileapp.ProviderUtils
import net.alvedor.jmq.mobileapp.R
import net.alvedor.jmq.mobileapp.SendData
import net.alvedor.jmq.mobileapp.manager.ConnectSession
import net.alvedor.jmq.mobileapp.manager.MessageManager

class ImMessageService : Service() {

    /**
     * Channel for the foreground notification posted in onCreate; the name below is the label
     * users see in system settings.
     */
    private val NOTIFICATION_SERVICE_CHANNEL_ID =
        "JMQ_PUSH_SERVICE_NOTIFICATION"
    private val NOTIFICATION_SERVICE_CHANNEL_NAME =
        "联网通知"

    private val persistHolder = AtomicBoolean(false)

    /**
     * Created once in onCreate and shared by connect and send; onStartCommand dereferences it with
     * !!, relying on onCreate having run first, which the Service lifecycle ensures.
     */
    private var connectSession: ConnectSession? = null
    private var notificationManager: NotificationManager? = null
    private var keepAliveReceiver: KeepAliveBroadcastReceiver? = null
    private var connectivityManager: ConnectivityManager? = null

    override fun onCreate() {
        super.onCreate()
        Log.i("jmq-message-service", "create")
        if (connectSession == null) connectSession = ConnectSession(this)
        notificationManager =
            getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // 注册保活机制
        keepAliveReceiver = KeepAliveBroadcastReceiver()
        // Registered before the network callback so the broadcasts that callback sends already
        // have a listener.
        registerReceiver(keepAliveReceiver, keepAliveReceiver!!.intentFilter)

        connectivityManager = getSystemService(ConnectivityManager::class.java)
        // The default-network callback reports the current network soon after registration, so
        // startup on a connected device triggers one keep-alive check.
        connectivityManager?.registerDefaultNetworkCallback(networkCallback)

        val channel = NotificationChannel(
            NOTIFICATION_SERVICE_CHANNEL_ID,
            NOTIFICATION_SERVICE_CHANNEL_NAME,
            NotificationManager.IMPORTANCE_DEFAULT
        )
        // The channel must exist before a notification built on it can be shown through
        // startForeground.
        notificationManager!!.createNotificationChannel(channel)
        val notification =
            NotificationCompat.Builder(this, NOTIFICATION_SERVICE_CHANNEL_ID)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle("")
                .setContentText("").build()
        // The foreground notification id must be non-zero; 1 is used with an empty title and text.
        startForeground(1, notification)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A null intent, as delivered when the system restarts a killed sticky service, is treated
        // as a keep-alive activation.
        val intentOrDefault =
            intent ?: Intent(ImServiceAction.ACTION_ACTIVATE_PUSH_SERVICE)
        // The action is logged first; any action not matched below falls through and does nothing.
        when (intentOrDefault.action.also {
            Log.i("jmq-message-service", it ?: "unknown")
        }) {
            ImServiceAction.ACTION_CREATE_CIM_CONNECTION -> prepareConnect()
            // Senders must put a SendData under the "data" extra, since it is cast directly before
            // being passed to the session.
            ImServiceAction.ACTION_SEND_REQUEST_BODY -> connectSession!!.send(
                intentOrDefault.getSerializableExtra("data") as SendData
            )
            ImServiceAction.ACTION_ACTIVATE_PUSH_SERVICE -> handleKeepAlive()
        }
        // The default result from Service asks the system to restart the service after it is
        // killed, which leads to the null-intent case above.
        return super.onStartCommand(intent, flags, startId)
    }

    override fun onBind(intent: Intent?): IBinder? {
        return null
    }

    private fun prepareConnect() {
        // 读取配置文件数据
        val host = ProviderUtils.getString(this, "HOST")
        val port = ProviderUtils.getInt(this, "PORT")
        val token = ProviderUtils.getString(this, "TOKEN")
        // All three settings must be present and a port of 0 counts as unset, so missing any one
        // skips connecting without any message.
        if (host != null && port != 0 && token != null) {
            connectSession!!.connect(host, port, token)
        }
    }

    private fun startForegroundNotification(id: Int, notification: Notification) {
        startForeground(id, notification)
    }

    private fun makeNotification(
        channel: String,
        icon: Int,
        title: String,
        message: String
    ): Notification {
        val builder = Notification.Builder(this, channel)
        builder.setAutoCancel(false).setOngoing(false).setWhen(System.currentTimeMillis())
            .setContentIntent(getPendingIntent()).setContentTitle(title).setContentText(message)
        // An icon id of 0 or below leaves the small icon unset.
        if (icon > 0) builder.setSmallIcon(icon)
        return builder.build()
    }

    private fun getPendingIntent(): PendingIntent {
        val intent = Intent(Intent.ACTION_MAIN)
        intent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT)
        intent.setPackage(packageName)
        // The intent is limited to this app's package and the pending intent is immutable, so
        // holders cannot alter it.
        return PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_IMMUTABLE)
    }

    /**
     * Inner class so onReceive can call the service's handleKeepAlive; connect results go to
     * MessageManager and every other registered action triggers a keep-alive check.
     */
    inner class KeepAliveBroadcastReceiver :
        BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) = when (intent?.action) {
            ImIntentAction.ACTION_CONNECT_FINISHED -> MessageManager.onConnectSuccess()
            ImIntentAction.ACTION_CONNECT_FAILED -> MessageManager.onConnectFailed()
            else -> handleKeepAlive()
        }

        val intentFilter: IntentFilter
            get() {
                val filter = IntentFilter()
                filter.addAction("android.intent.action.ACTION_POWER_CONNECTED")
                filter.addAction("android.intent.action.ACTION_POWER_DISCONNECTED")
                filter.addAction("android.intent.action.USER_PRESENT")
                filter.addAction("android.intent.action.BOOT_COMPLETED")

                filter.addAction(ImIntentAction.ACTION_CONNECTION_RECOVERY)
                filter.addAction(ImIntentAction.ACTION_NETWORK_CHANGED)
                filter.addAction(ImIntentAction.ACTION_CONNECT_FINISHED)
                filter.addAction(ImIntentAction.ACTION_CONNECT_FAILED)
                return filter
            }
    }

    /**
     * Both gaining and losing a network send the same action, leaving the keep-alive check to
     * decide whether to reconnect.
     */
    private val networkCallback = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) {
            sendBroadcast(Intent(ImIntentAction.ACTION_NETWORK_CHANGED))
        }

        override fun onLost(network: Network) {
            sendBroadcast(Intent(ImIntentAction.ACTION_NETWORK_CHANGED))
        }
    }

    /**
     * 唤醒保活机制
     */
    fun handleKeepAlive() {
        // Returning early while connected avoids opening a second connection on every wake-up
        // broadcast.
        if (MessageManager.isConnected()) return
        prepareConnect()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Both registrations from onCreate are undone here so neither the receiver nor the
        // callback outlives the service.
        unregisterReceiver(keepAliveReceiver)
        connectivityManager!!.unregisterNetworkCallback(networkCallback)
    }
}
