/*
 * The bytes getter builds the UTF-8 JSON anew on each access, and org.json escapes any quotes in
 * the token.
 */
package net.alvedor.jmq.mobileapp

import org.json.JSONObject

/**
 * 绑定消息：类型 5，内容 {"action":"bind","token":"<token>"}
 */
class SendBind(val token: String) : SendData {
    override val type: Byte = 5
    override val bytes: ByteArray
        get() = JSONObject().put("action", "bind").put("token", token).toString().toByteArray(Charsets.UTF_8)
}
