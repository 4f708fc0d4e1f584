/*
 * Application entry point that runs when the process starts. It stores itself as the global
 * context, and when the is_release resource is "1" it switches GlobalConfig to release settings
 * taken from string resources. It then registers the high-importance notification channel used for
 * new messages.
 */
package net.alvedor.jmq.mobileapp

import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.graphics.Color

import androidx.core.content.ContextCompat

class JmqApplication : Application() {

    companion object {
        /**
         * Assigned in onCreate, so reading it through getAppContext before onCreate has run throws
         * UninitializedPropertyAccessException.
         */
        lateinit var context: Context

        var NOTIFICATION_CHANNEL_ID = "NEW_MESSAGE_NOTIFICATION"
        var NOTIFICATION_CHANNEL_NAME = "消息通知"

        fun getAppContext(): Context = context
    }

    override fun onCreate() {
        super.onCreate()
        // 设置全局上下文
        context = this

        // 发布版本的连接配置
        val isRelease = getString(R.string.is_release)

        // Any value other than "1" leaves the GlobalConfig defaults in place.
        if (isRelease == "1") {
            GlobalConfig.apply {
                SERVER_URL = getString(R.string.online_url)
                LOGIN_PROFILE = getString(R.string.login_profile)
                contactPhone = getString(R.string.contact_phone)
                showPrivacyPolicy = getString(R.string.show_privacy_policy)
                privacyPolicyUrl = getString(R.string.privacy_policy_url)
                FILE_URI = "file:///android_asset"
            }
        }

        // 创建系统通知频道
        createNotificationChannel()
    }

    /**
     * 创建系统通知频道
     */
    private fun createNotificationChannel() {
        val notificationManager = ContextCompat.getSystemService(this, NotificationManager::class.java)!!

        // This runs on every start, so it returns early when a channel with this id already
        // exists, and the settings below are applied only the first time.
        if(notificationManager.getNotificationChannel(NOTIFICATION_CHANNEL_ID) != null) {
            return
        }

        val channel = NotificationChannel(
            NOTIFICATION_CHANNEL_ID, // id
            NOTIFICATION_CHANNEL_NAME, // name
            NotificationManager.IMPORTANCE_HIGH
        ).apply {
            setShowBadge(true)
            enableLights(true)
            lightColor = Color.GREEN
        }

        notificationManager.createNotificationChannel(channel)
    }
}
