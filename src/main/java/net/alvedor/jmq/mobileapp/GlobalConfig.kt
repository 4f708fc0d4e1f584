/*
 * Process-wide mutable settings that other code reads and overwrites: JmqApplication replaces the
 * server and policy values from string resources in release builds, and SessionManager fills in
 * the message server and business service addresses after login.
 */
package net.alvedor.jmq.mobileapp

import net.alvedor.jmq.mobileapp.api.PayInstance

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient

object GlobalConfig {

    // 后台消息服务器连接信息
    var MESSAGE_SERVER_HOST = ""
    /**
     * Stays 0 until SessionManager.initSession reads the port from the server info response.
     */
    var MESSAGE_SERVER_PORT = 0

    // 文件服务地址
    var FILE_URI = " http://192.168.0.105:8300"

    // 服务器地址
    var SERVER_URL = "https://app.server.example:5000"

    // 登录配置类型
    var LOGIN_PROFILE = "wan"

    // 客服联系方式
    var contactPhone = ""

    // 是否显示隐私政策
    var showPrivacyPolicy = "0"

    // 隐私政策页面地址
    var privacyPolicyUrl = "http://www.policy.example/zzfwpt/yszc.html"

    // 后台业务服务地址
    var APP_SERVER_URL = ""

    // json mediaType
    val jsonMT = "application/json".toMediaType()
    val multiMT = "multipart/form-data".toMediaType()

    // 通用client
    var client: OkHttpClient = OkHttpClient()

    // 当前登录机构
    var CURRENT_ORGANIZATION: String = ""

    // 支付实例
    var payInstance: PayInstance? = null

}
