/*
 * Splash activity that runs the app's startup chain and then opens the first web page. It hides
 * the system bars, tries to load a payment implementation by reflection, and starts the X5 web
 * engine. Once X5 reports its view ready, it checks the saved login on a worker thread and hands a
 * page code to gotoPage. gotoPage holds the splash for at least two seconds, measured from
 * startTime, and passes on any deep-link extras that RouteActivity put on the launching intent.
 */
package net.alvedor.jmq.mobileapp.activity

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.WindowManager
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.WindowCompat
import com.tencent.smtt.sdk.QbSdk
import java.io.IOException
import net.alvedor.jmq.mobileapp.GlobalConfig
import net.alvedor.jmq.mobileapp.R
import net.alvedor.jmq.mobileapp.RequestClient
import net.alvedor.jmq.mobileapp.SessionManager
import net.alvedor.jmq.mobileapp.api.PayInstance
import org.json.JSONObject

class MainActivity : AppCompatActivity() {
    /**
     * Set in init just before X5 and session work start; gotoPage measures the minimum splash time
     * from it.
     */
    public var startTime: Long = 0
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // When other activities already sit below this one in the task, the app is already
        // running, so the splash closes instead of repeating startup.
        if (!isTaskRoot) {
            finish()
            return
        } else {
            setContentView(R.layout.splash_layout)
        }

        window.decorView.systemUiVisibility =
            (View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    or View.SYSTEM_UI_FLAG_LOW_PROFILE or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // hide nav bar
                    or View.SYSTEM_UI_FLAG_FULLSCREEN // hide status bar
                    or View.SYSTEM_UI_FLAG_IMMERSIVE)
        // On Android 11 and later, content may extend into the display cutout on the short edges;
        // older versions use the fullscreen window flag instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            window.attributes.layoutInDisplayCutoutMode =
                WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
        } else {
            window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN)
        }
        // Lets the splash layout draw behind the hidden system bars.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        init()
    }

    public override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray,
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only request code 100 reruns init, which restarts the X5 and session chain and resets
        // startTime.
        if(requestCode==100){
            init()
        }
    }
    private  fun init(){
        try {
            // Looks up a class named Pay in the app's own package. If it is missing or is not a
            // PayInstance, the exception is only logged, GlobalConfig.payInstance is not assigned,
            // and startup continues.
            val pay = Class.forName("$packageName.Pay").newInstance() as PayInstance
            pay.init(this.baseContext)
            GlobalConfig.payInstance = pay
        }catch (e:Exception){
            Log.e("init","load pay error")
        }
        startTime=System.currentTimeMillis()
        // The steps run in order: the session check starts only after X5 finishes, and its result
        // code goes straight to gotoPage.
        initX5 {
            initSession { gotoPage(it) }
        }
    }

    private fun initSession(cb: (code: String) -> Unit) {
        val activity = this
        // The session request is a blocking network call, so it runs off the UI thread; cb is
        // invoked from here too.
        Thread {
            val sp = activity.getSharedPreferences("config", MODE_PRIVATE)
            if (sp.getBoolean("is_login", false)) {
                val token = sp.getString("token", "")!!
                val req = RequestClient.serverGetRaw("/api/session", token)
                // An IOException becomes null, so a network failure is handled like a non-200
                // reply and sends the user to login.
                val resp = try { req.execute() } catch (e: IOException) { null }
                if (resp?.code != 200) {
                    // The toast must be posted to the UI thread, while cb keeps running on the
                    // worker thread.
                    runOnUiThread {
                        Toast.makeText(activity, "登录已失效,请重新登录!", Toast.LENGTH_SHORT).show()
                    }
                    cb("login")
                } else {
                    // SessionManager's boolean answer picks the page: true gives "home", false
                    // gives "login".
                    SessionManager.initSession(activity.applicationContext, token) {
                        cb(
                            if (it) {
                                "home"
                            } else {
                                "login"
                            }
                        )
                    }
                }
            } else {
                cb("login")
            }
        }.start()
    }

    fun gotoPage(pageCode: String) {
        val activity = this
        Thread {
            val dTime = System.currentTimeMillis() - startTime
            // Example: if 700 ms have passed since startTime, the thread sleeps 1300 ms; after
            // 2500 ms it does not sleep.
            if (dTime < 2000) {
                Thread.sleep(2000 - dTime)
            }
            var intent:Intent
            // chat_notification opens in a fresh task that clears existing activities; every other
            // code opens WebPageActivity with default flags.
            if(pageCode=="chat_notification"){
                intent= Intent(activity, ChatNotificationActivity::class.java)
                intent.flags=Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_CLEAR_TASK
            }else{
                intent= Intent(activity, WebPageActivity::class.java)
            }

            intent.putExtra("pageCode", pageCode)
            // 深度链接（RouteActivity）带来的小程序参数交给打开的页面
            val option = JSONObject()
            // The three extras are copied only for an openApp launch. A missing extra gives put a
            // null value, which leaves that key out of the JSON.
            if (activity.intent.getStringExtra("action") == "openApp") {
                for (key in arrayOf("action", "appCode", "appParam")) {
                    option.put(key, activity.intent.getStringExtra(key))
                }
            }
            intent.putExtra("option", option.toString())
            activity.startActivity(intent)
            // Finishing here keeps the back button from returning to the splash.
            activity.finish()
        }.start()
    }

    /**
     * If the TBS core is already initialized, cb runs at once on the caller's thread. Otherwise cb
     * runs from onViewInitFinished, whatever isX5 reports.
     */
    private fun initX5(cb: () -> Unit) {
        if (!QbSdk.isTbsCoreInited()) {// 设置X5初始化完成的回调接口
            val map: HashMap<String, Any?> = HashMap()
            map["use_speedy_classloader"] = true
            map["use_dexloader_service"] = true
            // Allows the engine core to be downloaded over mobile data.
            QbSdk.setDownloadWithoutWifi(true)
            QbSdk.initTbsSettings(map)
            QbSdk.initX5Environment(applicationContext, object : QbSdk.PreInitCallback {

                override fun onViewInitFinished(isX5: Boolean) {
                    cb()
                }

                override fun onCoreInitFinished() {
                    Log.i("x5","onCoreInitFinished")
                }
            })
        } else {
            cb()
        }
    }
}
