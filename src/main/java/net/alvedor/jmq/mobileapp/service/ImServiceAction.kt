/*
 * Intent actions that MessageManager puts on service starts: PushTest sees CREATE_CIM_CONNECTION
 * from connect and reconnect, and SEND_REQUEST_BODY from bind.
 */
package net.alvedor.jmq.mobileapp.service

/**
 * ImMessageService 接受的命令
 */
object ImServiceAction {
    const val ACTION_CREATE_CIM_CONNECTION = "net.alvedor.jmq.mobileapp.CREATE_CIM_CONNECTION"
    const val ACTION_SEND_REQUEST_BODY = "net.alvedor.jmq.mobileapp.SEND_REQUEST_BODY"
    const val ACTION_ACTIVATE_PUSH_SERVICE = "net.alvedor.jmq.mobileapp.ACTIVATE_PUSH_SERVICE"
}
