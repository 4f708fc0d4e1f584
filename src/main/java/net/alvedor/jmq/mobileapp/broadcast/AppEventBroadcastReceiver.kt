/*
 * Turns a plugin-event broadcast into a JSON object with plugin, event and value keys and hands it
 * to the callback given at construction. Intents with another action, or lacking any of the three
 * extras, are ignored.
 */
@file:JvmName("AppEventBroadcastReceiverKt")

package net.alvedor.jmq.mobileapp.broadcast

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import org.json.JSONObject

const val APP_PLUGIN_EVENT_BROADCAST_NAME = "net.alvedor.jmqapp.event_broadcast"

class AppEventBroadcastReceiver(val onPluginCallback: ((JSONObject) -> Unit)) : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        if (intent != null) {
            if (intent.action == APP_PLUGIN_EVENT_BROADCAST_NAME) {
                // Each missing extra returns early, so the callback never receives a partly filled
                // object.
                val plugin = intent.getStringExtra("plugin") ?: return
                val event = intent.getStringExtra("event") ?: return
                val value = intent.getStringExtra("value") ?: return

                val data = JSONObject()
                data.put("plugin", plugin)
                data.put("event", event)
                data.put("value", value)
                onPluginCallback(data)
            }
        }
    }
}
