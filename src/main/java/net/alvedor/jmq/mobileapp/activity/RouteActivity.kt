/*
 * Deep-link entry point. A /mapp path with a non-empty appId query parameter becomes openApp,
 * appCode and appParam extras on a MainActivity launch. Any other link starts MainActivity
 * plainly. The route activity always finishes itself.
 */
package net.alvedor.jmq.mobileapp.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle

class RouteActivity:Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val uri = intent.data
        val path = uri?.path?:""
        val appCode = uri?.getQueryParameter("appId")?:""
        val appParam= uri?.getQueryParameter("appParam")?:""
        // When the app is already running in this task, the link is dropped and the activity just
        // closes.
        if(!isTaskRoot){
            this.finish()
        } else {
            val intent = Intent(this, MainActivity::class.java)
            if (path == "/mapp") {
                if (appCode != "") {
                    intent.putExtra("action", "openApp")
                    intent.putExtra("appCode", appCode)
                    intent.putExtra("appParam",appParam)
                }
            }
            this.startActivity(intent)
            this.finish()
        }
    }
}
