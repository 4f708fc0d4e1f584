/*
 * Hosts one installed app's web page: the app code, parameter and token come from the launching
 * intent, and the task title and icon come from the "config" preferences. index.html is served
 * from internal storage under app_file/<appCode> through the asset loader. Page script reaches
 * native code through the object registered as _jmq. Native code answers through postCallback and
 * postJmqEvent, which Base64-encode a payload and call global page functions on the view's thread.
 * Scan results, plugin broadcasts and back presses reach the page this way, and a local app_exit
 * broadcast closes the task.
 */
package net.alvedor.jmq.mobileapp.activity

import android.annotation.SuppressLint
import android.app.ActivityManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.Base64
import android.util.Log
import android.widget.Toast

import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.webkit.WebViewAssetLoader

import com.journeyapps.barcodescanner.ScanContract
import com.journeyapps.barcodescanner.ScanIntentResult
import com.journeyapps.barcodescanner.ScanOptions
import com.tencent.smtt.sdk.ValueCallback
import com.tencent.smtt.sdk.WebView

import java.io.File

import net.alvedor.jmq.mobileapp.R
import net.alvedor.jmq.mobileapp.broadcast.AppEventBroadcastReceiver
import net.alvedor.jmq.mobileapp.manager.SoundManagerInstance

import org.json.JSONObject

class AppIndexView: ComponentActivity() {
    private lateinit var wv: WebView
    private lateinit var appExitReceiver: BroadcastReceiver
    private lateinit var eventReceiver: BroadcastReceiver
    lateinit var barcodeLauncher: ActivityResultLauncher<ScanOptions>
    /**
     * These are read from the launching intent in onCreate; appToken falls back to an empty string
     * when its extra is missing.
     */
    var appCode: String? = null
    var appParam: String? = null
    var appToken:String = ""

    /**
     * Time in ms of the last back press that showed the exit prompt; starting at 0 makes the first
     * press always prompt.
     */
    private var lastPressBackTime = 0L
    var soundManagerInstance: SoundManagerInstance? = null
    var sp:SharedPreferences? = null
    /**
     * Not set in this class; barcodeLauncher posts its result to whatever id this holds when the
     * scan returns.
     */
    var curScanCallbackId = ""
    /**
     * Set by AppWebChromeClientEx when the page opens a file chooser; onActivityResult answers it
     * once and then clears it.
     */
    var filePathCallback:ValueCallback<Array<Uri>>? = null
    lateinit var appAssetPath: String

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.app_page)
        sp=getSharedPreferences("config", MODE_PRIVATE)
        appCode = intent.getStringExtra("appCode")
        appParam = intent.getStringExtra("appParam")
        appToken = intent.getStringExtra("appToken")?:""
        val appTitle =
            sp!!.getString("app-${appCode}-name", "小程序")!!
        val appIcon =
            sp!!.getString("app-${appCode}-icon", "")!!
        val taskDescription =
            ActivityManager.TaskDescription(
                appTitle,
                if (appIcon != "") BitmapFactory.decodeFile(filesDir.toString() + "/$appIcon") else BitmapFactory.decodeResource(
                    this.resources,
                    R.mipmap.ic_launcher
                )
            )
        this.setTaskDescription(taskDescription)
        wv = findViewById(R.id.x5_view)
        wv.apply {
            settings.javaScriptEnabled = true
            settings.allowFileAccess = true
            settings.domStorageEnabled = true
            setDownloadListener(AppDownloadListener(this@AppIndexView))
            settings.setAllowFileAccessFromFileURLs(true)
            settings.setAllowUniversalAccessFromFileURLs(true)
        }
        val assetLoader = WebViewAssetLoader.Builder()
            .addPathHandler(
                "/assets/",
                WebViewAssetLoader.InternalStoragePathHandler(applicationContext, filesDir)
            ).build()
        wv.webViewClient = AppWebViewClientEx(assetLoader)
        wv.webChromeClient = AppWebChromeClientEx(this)
        val appApi = MJmqApi(this)
        // Page script sees the MJmqApi object as window._jmq.
        wv.addJavascriptInterface(appApi, "_jmq")
        val gotoUrl = "https://appassets.androidplatform.net/assets/app_file/${appCode}/index.html"
        Log.i("goto",gotoUrl)
        wv.loadUrl(gotoUrl)
        // The launcher is registered in onCreate because activity result launchers must be
        // registered before the activity is started.
        barcodeLauncher = registerForActivityResult(ScanContract()) { result: ScanIntentResult ->
            if(result.contents == null) {
                // Both outcomes go to the same callback id with result "S": a cancel sends code 1
                // with an empty result, and a success sends code 0 with the contents escaped as a
                // JSON string.
                postCallback(curScanCallbackId,"S","{\"code\":1,\"result\":\"\",\"message\":\"user canceled!\"}")
            } else {
                postCallback(curScanCallbackId,"S","{\"code\":0,\"result\":${JSONObject.quote(result.contents)},\"message\":\"success\"}")
            }
        }
        //收到app_exit广播时结束任务
        appExitReceiver = object :BroadcastReceiver(){
            override fun onReceive(context: Context?, intent: Intent?) {
                Log.i("receiver","app_exit")
                if(intent!!.action =="app_exit"){
                    finishAndRemoveTask()
                }
            }
        }
        val lbm = LocalBroadcastManager.getInstance(this)
        lbm.registerReceiver(appExitReceiver, IntentFilter("app_exit"))
        val filter = IntentFilter()
        filter.addAction("net.alvedor.jmqapp.event_broadcast")
        // Each matching broadcast is forwarded to the page as a plugin_event, whose payload is the
        // string form of the receiver's argument.
        eventReceiver = AppEventBroadcastReceiver {
            val arg= it.toString()
            postJmqEvent("plugin_event",arg)
        }
        if(Build.VERSION.SDK_INT>= Build.VERSION_CODES.TIRAMISU){
            registerReceiver(eventReceiver,filter,RECEIVER_EXPORTED)
        }else{
            registerReceiver(eventReceiver,filter, RECEIVER_EXPORTED)
        }
        // Resolves to <filesDir>/app_file/<appCode>/assets, inside the folder the page is loaded
        // from.
        appAssetPath = "${filesDir.path}${File.separator}app_file${File.separator}${appCode}${File.separator}assets"
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Request code 1 is the one AppWebChromeClientEx uses to start the file chooser.
        if(requestCode == 1){
            if(filePathCallback == null) return
            // A cancelled or empty pick still answers with an empty array, and the callback is
            // nulled afterwards so it is answered only once.
            val result = if(data == null || resultCode != RESULT_OK){
                null
            }else data.data
            if (result != null) {
                Log.i("path",result.toString())
                filePathCallback!!.onReceiveValue(arrayOf(result))
            } else {
                filePathCallback!!.onReceiveValue(arrayOf())
            }
            filePathCallback = null
        }
    }

    fun postCallback(id:String,result:String,message:String){
        // Base64 keeps quotes and newlines in the message from breaking the single-quoted JS
        // literal below; DEFAULT wraps lines, so the breaks are stripped. For example, the message
        // "hi" becomes aGk=.
        val msg = Base64.encode(message.toByteArray(),Base64.DEFAULT).toString(charset = Charsets.UTF_8).replace("\r","").replace("\n","")
        val code = "onJmqCallback('$id','$result','$msg')"
        Log.i("callback js",code)
        // evaluateJavascript is posted to the view's thread, so callers need not be on the UI
        // thread.
        wv.post {
            wv.evaluateJavascript(code) {}
        }
    }
    fun postJmqEvent(event:String,message: String){
        val msg = Base64.encode(message.toByteArray(),Base64.DEFAULT).toString(charset = Charsets.UTF_8).replace("\r","").replace("\n","")
        val code = "onJmqEventCallback('$event','$msg')"
        Log.i("callback js",code)

        wv.post {
            wv.evaluateJavascript(code) {}
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // The page is told about every back press, before the exit check runs.
        postJmqEvent("on_back_button_click","")
        val currentTime = System.currentTimeMillis()
        // Two presses within 2000 ms close the task. Presses at 10000 and 11500 exit; with presses
        // at 10000 and 12500, the second only prompts again and restarts the window.
        if(currentTime - lastPressBackTime > 2000) {
            Toast.makeText(this, "再按一次退出应用", Toast.LENGTH_SHORT).show()
            lastPressBackTime = currentTime
        } else {
            finishAndRemoveTask()
            overridePendingTransition(R.anim.app_out,androidx.appcompat.R.anim.abc_slide_out_bottom)
        }
    }

    override fun onDestroy() {
        val lbm = LocalBroadcastManager.getInstance(this)
        // Each receiver is unregistered from the same manager it was registered with in onCreate.
        lbm.unregisterReceiver(appExitReceiver)
        unregisterReceiver(eventReceiver)
        super.onDestroy()
    }
}
