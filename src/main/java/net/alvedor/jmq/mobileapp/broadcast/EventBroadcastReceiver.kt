/*
 * Logs the event and value string extras of broadcasts whose action matches
 * APP_EVENT_BROADCAST_NAME and does nothing else with them.
 */
@file:JvmName("EventBroadcastReceiverKt")

package net.alvedor.jmq.mobileapp.broadcast

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log

/**
 * Same action string as APP_PLUGIN_EVENT_BROADCAST_NAME, so one broadcast can reach both receivers
 * if both are registered.
 */
const val APP_EVENT_BROADCAST_NAME = "net.alvedor.jmqapp.event_broadcast"

class EventBroadcastReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context?, intent: Intent?) {
        if (intent != null) {
            if (intent.action == APP_EVENT_BROADCAST_NAME) {
                val event = intent.getStringExtra("event") ?: return
                val value = intent.getStringExtra("value") ?: return

                Log.i("event", event)
                Log.i("value", value)
            }
        }
    }
}
