/*
 * Acts as the app-wide entry point for messaging: connect, reconnect and bind become intents that
 * start ImMessageService as a foreground service. The callbacks onConnectSuccess, onConnectFailed
 * and onReceiveMessage update an atomic connection flag and fan events out to registered
 * listeners. Each received message also raises a notification.
 */
package net.alvedor.jmq.mobileapp.manager

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicBoolean
import net.alvedor.jmq.mobileapp.JmqApplication
import net.alvedor.jmq.mobileapp.ProviderUtils
import net.alvedor.jmq.mobileapp.R
import net.alvedor.jmq.mobileapp.ReceiveMessage
import net.alvedor.jmq.mobileapp.SendBind
import net.alvedor.jmq.mobileapp.SendData
import net.alvedor.jmq.mobileapp.activity.ChatNotificationActivity
import net.alvedor.jmq.mobileapp.service.ImIntentAction
import net.alvedor.jmq.mobileapp.service.ImMessageService
import net.alvedor.jmq.mobileapp.service.ImServiceAction
import org.json.JSONException

object MessageManager {

    /**
     * Copied on write, so adding or removing while another thread dispatches is safe.
     */
    private val listeners = CopyOnWriteArrayList<ImEventListener>()

    /**
     * Starts false, so isConnected() reports false until onConnectSuccess runs.
     */
    var isConnected= AtomicBoolean(false)

    fun connect(context:Context, host: String, port: Int, token: String) {
        ProviderUtils.putString(context, "HOST", host)
        ProviderUtils.putInt(context, "PORT", port)
        ProviderUtils.putString(context, "TOKEN", token)
        val intent = Intent(context, ImMessageService::class.java)
        intent.action = ImServiceAction.ACTION_CREATE_CIM_CONNECTION
        startService(context,intent)
    }

    /**
     * Sends the same connection action without writing HOST, PORT or TOKEN, leaving the values
     * from the last connect call untouched.
     */
    fun reconnect(context:Context) {
        val intent = Intent(context, ImMessageService::class.java)
        intent.action = ImServiceAction.ACTION_CREATE_CIM_CONNECTION
        startService(context,intent)
    }

    fun addEventListener(listener: ImEventListener) {
        listeners.add(listener)
    }

    fun removeEventListener(listener: ImEventListener) {
        listeners.remove(listener)
    }

    fun onConnectSuccess() {
        // Listeners run before the flag is set, so a listener calling isConnected() inside this
        // callback still sees the previous value.
        listeners.forEach { it.onConnectSuccess() }
        isConnected.set(true)
    }

    fun onConnectFailed() {
        isConnected.set(false)
    }

    /**
     * Every message raises a notification after the listeners run, whether or not a listener
     * handled it.
     */
    fun onReceiveMessage(message: ReceiveMessage) {
        listeners.forEach { it.onReceiveMessage(message) }
        this.showMessageNotification(message)
    }

    fun isConnected(): Boolean {
        return isConnected.get()
    }

    /**
     * Builds a notification whose tap opens ChatNotificationActivity with an option extra such as
     * {"code":"abc"} for sender abc.
     */
    private fun showMessageNotification(message: ReceiveMessage) {
        val context = JmqApplication.getAppContext()
        val notificationManager = ContextCompat.getSystemService(context, NotificationManager::class.java)

        val builder = NotificationCompat.Builder(
            context, JmqApplication.NOTIFICATION_CHANNEL_ID
        )
        val intent = Intent(context, ChatNotificationActivity::class.java)
        Log.i("option","{\"code\":\"" + message.from + "\"}");
        intent.putExtra("option","{\"code\":\"" + message.from + "\"}");
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
        // From Android 12 (API 31) a PendingIntent must state its mutability, hence
        // FLAG_IMMUTABLE. Request code 1 with FLAG_UPDATE_CURRENT reuses one PendingIntent and
        // replaces its extras with the latest sender.
        val pendingIntent: PendingIntent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            PendingIntent.getActivity(context, 1, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        } else {
            PendingIntent.getActivity(context, 1, intent, PendingIntent.FLAG_UPDATE_CURRENT)
        }
        builder.apply {
            setAutoCancel(true)
            setSmallIcon(R.mipmap.ic_launcher)
            setContentIntent(pendingIntent)
            setWhen(System.currentTimeMillis())
            setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            setDefaults(NotificationCompat.DEFAULT_LIGHTS)
            setContentTitle(JmqApplication.NOTIFICATION_CHANNEL_NAME)
            setContentText(message.content)
        }

        val notification = builder.build()
        // Fixed id 0 makes each new message replace the previous notification instead of stacking.
        notificationManager!!.notify(0, notification)
    }

    @Throws(JSONException::class)
    fun bind(context:Context,token:String){
        send(context,SendBind(token))
    }

    private fun send(context: Context, body: SendData) {
        val intent = Intent(context, ImMessageService::class.java)
        intent.putExtra("data",body)
        intent.action = ImServiceAction.ACTION_SEND_REQUEST_BODY
        startService(context, intent)
    }

    private fun startService(context: Context, intent: Intent) {
        try {
            context.startForegroundService(intent)

        } catch (e: Exception) {
            context.sendBroadcast(Intent(ImIntentAction.ACTION_CONNECTION_RECOVERY))
        }


    }



}
