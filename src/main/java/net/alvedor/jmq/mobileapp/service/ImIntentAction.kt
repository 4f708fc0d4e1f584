/*
 * Action strings for broadcasts, each namespaced under the app's package; a NETWORK_CHANGED
 * broadcast, as PushTest shows, makes a disconnected client reconnect.
 */
package net.alvedor.jmq.mobileapp.service

/**
 * ConnectSession 与 ImMessageService 发出的广播
 */
object ImIntentAction {
    const val ACTION_CONNECT_FINISHED = "net.alvedor.jmq.mobileapp.CONNECT_FINISHED"
    const val ACTION_CONNECT_FAILED = "net.alvedor.jmq.mobileapp.CONNECT_FAILED"
    const val ACTION_CONNECTION_RECOVERY = "net.alvedor.jmq.mobileapp.CONNECTION_RECOVERY"
    const val ACTION_NETWORK_CHANGED = "net.alvedor.jmq.mobileapp.NETWORK_CHANGED"
}
