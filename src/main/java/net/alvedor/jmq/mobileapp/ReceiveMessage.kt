package net.alvedor.jmq.mobileapp

// 消息接口数据
data class ReceiveMessage(
    val action: String,
    val from: String, // 消息来源
    val format: String, // 消息的格式
    val content: String, // 消息内容
    val timestamp: Long // 消息时间戳
)
