package net.alvedor.jmq.mobileapp

// 心跳消息，body 为服务器发来的 "PING"
data class ReceivePing(val body: String)
