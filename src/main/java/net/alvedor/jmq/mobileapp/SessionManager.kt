/*
 * Starts a session after login. It fetches server info for the current LOGIN_PROFILE and stores
 * the business service address and the message server host and port in GlobalConfig. It then opens
 * the message connection through MessageManager.connect.
 */
package net.alvedor.jmq.mobileapp

import android.content.Context

import java.io.IOException

import net.alvedor.jmq.mobileapp.manager.MessageManager

import org.json.JSONException

object SessionManager {

    /**
     * 初始化session，连接消息服务器
     * @param cb 返回布尔型，值为true表示成功
     */
    @Throws(IOException::class, JSONException::class)
    fun initSession(context: Context, token: String, cb: (Boolean) -> Unit) {
        // Errors from the request, the JSON fields or connect are all caught and reported only as
        // cb(false); cb(true) runs on the calling thread after the blocking serverGet and connect
        // have returned.
        try {
            val res =
                RequestClient.serverGet("/api/server/server_info?type=" + GlobalConfig.LOGIN_PROFILE, token)
            val data = res.getJSONObject("data")
            GlobalConfig.APP_SERVER_URL = data.getString("apiServerUrl")
            val messageServerInfo = data.getJSONObject("messageServer")
            GlobalConfig.MESSAGE_SERVER_HOST = messageServerInfo.getString("host")
            GlobalConfig.MESSAGE_SERVER_PORT = messageServerInfo.getInt("port")

            MessageManager.connect(
                context,
                GlobalConfig.MESSAGE_SERVER_HOST,
                GlobalConfig.MESSAGE_SERVER_PORT,
                token
            )
            cb(true)
        } catch (error: Exception) {
            error.printStackTrace()
            cb(false)
        }
    }
}
