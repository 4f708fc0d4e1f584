@file:JvmName("EventBroadcastReceiverKt")

package net.alvedor.jmq.mobileapp.broadcast

/**
 * Identical to APP_PLUGIN_EVENT_BROADCAST_NAME; both receivers match the same intents.
 */
const val APP_EVENT_BROADCAST_NAME = "net.alvedor.jmqapp.event_broadcast"
