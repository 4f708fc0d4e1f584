/*
 * Shows the page with code "chat_notification" and keeps getIntent() current when a new intent
 * relaunches it.
 */
package net.alvedor.jmq.mobileapp.activity

import android.content.Intent

class ChatNotificationActivity : WebPageActivity() {

    init {
        pageCode = "chat_notification"
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent) // 把新 intent 设置为 getIntent()
    }
}
