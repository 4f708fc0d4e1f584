@file:JvmName("AppEventBroadcastReceiverKt")

package net.alvedor.jmq.mobileapp.broadcast

/**
 * Same action string as APP_EVENT_BROADCAST_NAME, so a receiver registered for either gets both
 * kinds of broadcast.
 */
const val APP_PLUGIN_EVENT_BROADCAST_NAME = "net.alvedor.jmqapp.event_broadcast"
