/*
 * Hosts an X5 WebView that loads local HTML pages named by pageCode under GlobalConfig.FILE_URI,
 * and exposes a JmqApi bridge to scripts as _jmq. The page code comes from a subclass preset or
 * the pageCode extra, and the option extra is kept in pageOption. Native results reach JavaScript
 * through postCallback; the barcode launcher uses it with curScanCallbackId. File picks are split
 * between WebChromeClientEx, which stores filePathCallback, and onActivityResult, which answers
 * it. Back-button behavior depends on pageCode and on whether this activity is the task root.
 */
package net.alvedor.jmq.mobileapp.activity

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Bundle
import android.util.Base64
import android.util.Log
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.journeyapps.barcodescanner.ScanContract
import com.journeyapps.barcodescanner.ScanOptions
import com.tencent.smtt.sdk.ValueCallback
import com.tencent.smtt.sdk.WebView
import net.alvedor.jmq.mobileapp.GlobalConfig
import net.alvedor.jmq.mobileapp.R
import org.json.JSONObject
import kotlin.system.exitProcess

@SuppressLint("SetJavaScriptEnabled")
open class WebPageActivity : ComponentActivity() {
    /**
     * Opened in onCreate on the same "config" preferences file that MainActivity reads.
     */
    lateinit var sp: SharedPreferences
    private lateinit var wv: WebView
    private lateinit var broadcastManager: LocalBroadcastManager
    /**
     * Registered in onCreate, before the activity starts, as registerForActivityResult requires.
     * Whoever launches a scan must set curScanCallbackId first, because the result handler reads
     * it.
     */
    lateinit var barcodeLauncher: ActivityResultLauncher<ScanOptions>

    /**
     * 页面唯一标识
     */
    protected var pageCode: String=""

    /**
     * 页面启动参数
     */
    var pageOption: String = ""

    /**
     * 扫码的回调ID
     */
    var curScanCallbackId:String=""

    /**
     * Set by WebChromeClientEx, answered at most once and then cleared in onActivityResult.
     */
    var filePathCallback: ValueCallback<Array<Uri>>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.view_page)
        sp = getSharedPreferences("config", MODE_PRIVATE)
        broadcastManager = LocalBroadcastManager.getInstance(this)
        // Subclasses such as PayResultActivity preset pageCode, so the extra is read only when
        // none is set; if the extra is also missing, the non-null assertion throws.
        if (this.pageCode.isEmpty()) {
            this.pageCode = intent.getStringExtra("pageCode")!!
        }
        val activity = this
        barcodeLauncher = registerForActivityResult(ScanContract()) { result ->
            if (result.contents == null) {
                activity.postCallback(activity.curScanCallbackId,"S","{\"code\":1,\"result\":\"\",\"message\":\"user canceled!\"}")
            } else {
                activity.postCallback(activity.curScanCallbackId,"S","{\"code\":0,\"result\":${JSONObject.quote(result.contents)},\"message\":\"success\"}")
            }
        }

        // With no option extra, pages receive "{}".
        pageOption = intent.getStringExtra("option")?:"{}"
        wv = findViewById(R.id.x5_view)
        wv.settings.javaScriptEnabled = true
        // These three settings let pages loaded from file URLs read other local files and reach
        // other origins.
        wv.settings.setAllowFileAccess(true)
        wv.settings.setAllowFileAccessFromFileURLs(true)
        wv.settings.setAllowUniversalAccessFromFileURLs(true)
        wv.settings.setDomStorageEnabled(true)
        wv.settings.databaseEnabled=true
        wv.settings.databasePath=applicationContext.cacheDir.absolutePath

        wv.webViewClient = WebViewClientEx()
        wv.webChromeClient = WebChromeClientEx(this)

        wv.addJavascriptInterface(
            JmqApi(this),
            "_jmq"
        )
        // Example: pageCode "home" loads FILE_URI followed by "/home.html".
        val url="${GlobalConfig.FILE_URI}/${pageCode}.html"
        Log.i("goto",url)
        wv.loadUrl(url)
    }

    /**
     * Reuses the same WebView. pageCode keeps its original value, so onBackPressed still acts on
     * the page this activity was opened with.
     */
    open fun redirectPage(code: String, pageOption: String) {
        this.pageOption = pageOption
        val url="${GlobalConfig.FILE_URI}/${code}.html"
        Log.i("goto",url)
        wv.loadUrl(url)
    }

    open fun postCallback(id: String, result: String, message: String) {
        // Base64.DEFAULT inserts line breaks, which are removed so the encoded text fits inside
        // one single-quoted JS string. id and result are inserted as they are, so they must not
        // contain quotes.
        val base64 = Base64.encode(message.toByteArray(), Base64.DEFAULT)
        val encodeStr=String(base64).replace("\r","").replace("\n","")
        Log.i("wv callback","onJmqCallback('${id}','${result}',${message})")
        // Posting moves evaluateJavascript onto the WebView's thread, since callers such as the
        // scan handler or the bridge may be on other threads.
        wv.post {
            wv.evaluateJavascript("onJmqCallback('${id}','${result}','${encodeStr}')") {
            }
        }
    }

    /**
     * Time of the last back press on the root login page, used for the double-press exit.
     */
    private var lastPressBackTime: Long = 0
    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // On home, the whole task goes to the background instead of finishing.
        if (this.pageCode == "home") {
            moveTaskToBack(true)
            return
        }
        when {
            this.isTaskRoot -> {
                Log.i("pageCode", this.pageCode)
                if (this.pageCode == "login") {
                    //确认退出
                    val cur = System.currentTimeMillis()
                    // Example: a press at t followed by one at t+1500 ms exits; one at t+2500 ms
                    // shows the toast again and restarts the window.
                    if (cur - lastPressBackTime > 2000) {
                        Toast.makeText(this, "再按一次退出程序", Toast.LENGTH_SHORT).show()
                        lastPressBackTime = cur
                    } else {
                        // Broadcasts app_exit to local receivers, finishes, waits one second, then
                        // ends the process.
                        LocalBroadcastManager.getInstance(this)
                            .sendBroadcast(Intent("app_exit"))
                        Log.i("send", "app_exit")
                        this.finish()
                        Thread.sleep(1000)
                        exitProcess(0)
                    }
                } else {
                    // Among other root pages, only chat_notification reacts to back, by opening
                    // home in a new WebPageActivity; the rest ignore the press.
                    if (pageCode == "chat_notification") {
                        val intent = Intent(this, WebPageActivity::class.java)
                        intent.putExtra("pageCode", "home")
                        intent.putExtra("option", "{}")
                        this.startActivity(intent)
                        this.finish()
                    }
                }
            }
            else -> {
                // When not the task root, finishing reveals the previous activity.
                this.finish()
            }
        }

    }

    override fun onDestroy() {
        super.onDestroy()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        super.onActivityResult(requestCode, resultCode, intent)
        // Request code 1 matches the chooser launched by WebChromeClientEx.
        if(requestCode==1){
            if(filePathCallback===null) return
            // A cancelled pick or missing data yields null, and an empty array is then delivered
            // so the page's file input still gets an answer.
            val result = if (intent === null || resultCode != Activity.RESULT_OK) null else intent.data
            if(result!==null){
                Log.i("path",result.toString())
                filePathCallback!!.onReceiveValue(arrayOf(result))
            }else{
                filePathCallback!!.onReceiveValue(arrayOf())
            }
            // Clearing the callback lets the next chooser request store a new one.
            filePathCallback = null
        }
    }
}
