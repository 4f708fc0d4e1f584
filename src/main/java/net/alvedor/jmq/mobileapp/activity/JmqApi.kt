/*
 * Gives web pages in a WebPageActivity a JavaScript bridge for logging in, storing settings,
 * moving between activities, making HTTP calls, downloading and unpacking app packages, and
 * starting payments. Asynchronous results go back through ctx.postCallback with the caller's id, a
 * status of "S" or "E", and a payload string. State is shared through ctx.sp preferences (login
 * flag, token, organization, per-app version/name/icon) and through GlobalConfig fields that
 * loginInit fills from the server. Any HTTP 401 goes through gotoLogin. Downloads and payment run
 * on new threads, and httpGet and httpPost hand their calls to OkHttp's enqueue.
 */
package net.alvedor.jmq.mobileapp.activity

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.Settings
import android.util.Log
import android.webkit.JavascriptInterface
import android.widget.Toast

import androidx.appcompat.R

import com.journeyapps.barcodescanner.ScanOptions

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream

import net.alvedor.jmq.mobileapp.GlobalConfig
import net.alvedor.jmq.mobileapp.RequestClient
import net.alvedor.jmq.mobileapp.api.PayOrder
import net.alvedor.jmq.mobileapp.manager.MessageManager

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

import okio.BufferedSink
import okio.Sink
import okio.buffer
import okio.sink

import org.json.JSONArray
import org.json.JSONObject

/**
 * ctx is the hosting activity and supplies the preferences (sp), postCallback, the barcode
 * launcher and the page option that these methods use.
 */
class JmqApi(private val ctx: WebPageActivity) {
    /**
     * Set by the first gotoLogin and never cleared in this class, so later 401 responses in the
     * same bridge open no further login screens or toasts.
     */
    private var isGotoLogin = false
    private var isOpening = false

    /**
     * Fetches server info with the token, copies apiServerUrl and the message server host and port
     * into GlobalConfig, then connects MessageManager with those values. The GlobalConfig fields
     * must be set before connect, because connect is passed them. Any failure, such as a network
     * error or a missing JSON key, is logged and rethrown as a RuntimeException for login to
     * catch.
     */
    private fun loginInit(token: String) {
        try {
            val serverInfo = RequestClient.serverGet("/api/server/server_info", token).getJSONObject("data")
            GlobalConfig.APP_SERVER_URL = serverInfo.getString("apiServerUrl")
            val messageServer = serverInfo.getJSONObject("messageServer")
            GlobalConfig.MESSAGE_SERVER_HOST = messageServer.getString("host")
            GlobalConfig.MESSAGE_SERVER_PORT = messageServer.getInt("port")

            MessageManager.connect(ctx, GlobalConfig.MESSAGE_SERVER_HOST, GlobalConfig.MESSAGE_SERVER_PORT, token)
        } catch (e: Exception) {
            Log.e("login error", e.toString())
            throw RuntimeException("服务器错误")
        }
    }

    /**
     * Reports MessageManager's current connection state to the page.
     */
    @JavascriptInterface
    fun isConnected(): Boolean {
        return MessageManager.isConnected()
    }

    /**
     * Saves is_login and the token before calling loginInit. It posts "S" only if loginInit
     * returns, and otherwise reverts the flag and posts "E" with an empty payload.
     */
    @JavascriptInterface
    fun login(token: String, callbackId: String) {
        try {
            val editor = ctx.sp.edit()
            editor.putBoolean("is_login", true)
            editor.putString("token", token)
            editor.apply()
            loginInit(token)
            ctx.postCallback(callbackId, "S", "{}")
        } catch (e: Exception) {
            Log.e("login error", e.toString())
            // Only the flag is reverted; the token written above stays stored.
            ctx.sp.edit().putBoolean("is_login", false).apply()
            // JavascriptInterface methods run on a WebView background thread, so the toast is
            // posted to the UI thread.
            ctx.runOnUiThread {
                Toast.makeText(
                    ctx,
                    "登录失败,服务器配置错误", Toast.LENGTH_SHORT
                ).show()
            }
            ctx.postCallback(callbackId, "E", "")
        }


    }

    /**
     * Clears only the login flag; the stored token is kept.
     */
    @JavascriptInterface
    fun logout(callbackId: String) {
        val editor = ctx.sp.edit()
        editor.putBoolean("is_login", false)
        editor.apply()
        ctx.postCallback(callbackId, "S", "{}")
    }

    @JavascriptInterface
    fun showPrivacyPolicy(): String {
        return GlobalConfig.showPrivacyPolicy
    }

    @JavascriptInterface
    fun getPrivacyPolicyUrl(): String {
        return GlobalConfig.privacyPolicyUrl
    }

    @JavascriptInterface
    fun getContactPhone(): String {
        return GlobalConfig.contactPhone
    }

    /**
     * ACTION_DIAL opens the dialer with the number filled in, so no call permission is needed.
     */
    @JavascriptInterface
    fun callPhone(phone: String) {
        val intent = Intent()
        intent.action = Intent.ACTION_DIAL
        intent.data = Uri.parse("tel:$phone")
        ctx.startActivity(intent)
    }

    /**
     * Ends the whole process, not just this activity.
     */
    @JavascriptInterface
    fun exit() {
        System.exit(0)
    }


    /**
     * Without camera permission, it still reports status "S" but sends JSON with code 2 and an
     * empty result, so the page must check the code. Otherwise it parses the config on the UI
     * thread, defaults the format to QR_CODE and launches the scanner.
     */
    @JavascriptInterface
    fun scan(config: String, callbackId: String) {
        if (ctx.checkSelfPermission(android.Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ctx.runOnUiThread{
                ctx.postCallback(callbackId, "S", "{\"code\":2,\"result\":\"\",\"message\":\"has no permission!\"}")
            }
            return
        }
        ctx.runOnUiThread {
            val json = JSONObject(config)
            var format = "QR_CODE"
            if (json.has("format")) {
                format = json.getString("format")
            }
            val options = ScanOptions()
            options.setDesiredBarcodeFormats(format)
            // Only one pending scan id is kept on the activity, so a second scan started before
            // the first returns replaces it.
            ctx.curScanCallbackId = callbackId
            ctx.barcodeLauncher.launch(options)
        }
    }

    /**
     * Writes to the same preference store that holds the token, is_login and the app-* keys.
     */
    @JavascriptInterface
    fun setConfigItem(key: String, value: String) {
        val editor = ctx.sp.edit()
        editor.putString(key, value)
        editor.apply()
    }

    /**
     * Returns defaultValue when the key is absent.
     */
    @JavascriptInterface
    fun getConfigItem(key: String, defaultValue: String): String? {
        return ctx.sp.getString(key, defaultValue)
    }

    @JavascriptInterface
    fun getEnabledNotification(): Boolean {
        val notificationManager: NotificationManager = ctx.getSystemService(
            Context.NOTIFICATION_SERVICE
        ) as NotificationManager
        return notificationManager.areNotificationsEnabled()
    }

    /**
     * Opens this app's notification settings page; FLAG_ACTIVITY_NEW_TASK starts it as its own
     * task.
     */
    @JavascriptInterface
    fun gotoNotificationSetting() {
        val intent = Intent()
        intent.action = Settings.ACTION_APP_NOTIFICATION_SETTINGS
        intent.putExtra(Settings.EXTRA_APP_PACKAGE, ctx.packageName)
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        ctx.startActivity(intent)
    }

    /**
     * "chat_notification" opens ChatNotificationActivity, and every other code opens a new
     * WebPageActivity. The current activity stays on the back stack, and both extras are passed
     * either way.
     */
    @JavascriptInterface
    fun navTo(pageCode: String, option: String) {
        var intent = Intent(ctx, WebPageActivity::class.java)
        if(pageCode == "chat_notification"){
            intent = Intent(ctx, ChatNotificationActivity::class.java)
        }
        intent.putExtra("pageCode", pageCode)
        intent.putExtra("option", option)
        ctx.startActivity(intent)
    }

    @JavascriptInterface
    fun navBack() {
        ctx.finish()
    }

    /**
     * Starting the new page and then finishing this one makes the new page replace the current one
     * in back navigation.
     */
    @JavascriptInterface
    fun navReplace(pageCode: String, option: String) {
        val intent = Intent(ctx, WebPageActivity::class.java)
        intent.putExtra("pageCode", pageCode)
        intent.putExtra("option", option)
        ctx.startActivity(intent)
        ctx.finish()
    }

    /**
     * Returns whatever ctx holds as the page option, which may be null.
     */
    @JavascriptInterface
    fun getPageOption(): String? {
        return ctx.pageOption
    }

    @JavascriptInterface
    fun getServerUrl(): String {
        return GlobalConfig.SERVER_URL
    }


    /**
     * Expects config like {"url":"...","headers":{...}}. A missing or non-string url is reported
     * as "E", for example {"url":5} gives "url is not string". Any non-401 response body is posted
     * as "S" whatever its status code, so a 500 error body still arrives as "S".
     */
    @JavascriptInterface
    fun httpGet(config: String, id: String) {
        val json = JSONObject(config)
        if(!json.has("url")){
            ctx.postCallback(id, "E", "config do not has url")
            return
        }
        val url = json.get("url")
        if(url !is String){
            ctx.postCallback(id, "E", "url is not string")
            return
        }
        Log.i("web request Get", url)
        val request = Request.Builder().url(url).method("GET", null)
        val headers = json.opt("headers")
        if(headers is JSONObject){
            val keys = headers.keys()
            for(key in keys){
                var value = headers.getString(key)
                if(value == null){
                    value = ""
                }
                request.addHeader(key, value)
            }

        }
        // enqueue returns at once and runs the callbacks on an OkHttp worker thread.
        GlobalConfig.client.newCall(request.build()).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                ctx.postCallback(id,"E",e.message.toString())
            }

            override fun onResponse(call: Call, response: Response) {
                // use closes the response after the body has been read or the 401 branch returns.
                response.use{
                    // On 401 no callback is posted for this id, so the page's pending call never
                    // resolves.
                    if(it.code == 401){
                        Log.i("401", url)
                        gotoLogin()
                        return
                    }
                    val s = response.body!!.string()
                    ctx.postCallback(id, "S", s)
                }
            }
        })

    }

    /**
     * Same flow as httpGet, except that body must be a JSON string, which is sent with
     * GlobalConfig.jsonMT. A body given as a nested object, such as {"body":{"a":1}}, is rejected
     * as "body is not string".
     */
    @JavascriptInterface
    fun httpPost(config: String, id: String) {
        val json = JSONObject(config)
        Log.i("post", json.toString())
        if(!json.has("url")){
            ctx.postCallback(id, "E", "config do not has url")
            return
        }
        val url = json.get("url")
        if(url !is String){
            ctx.postCallback(id, "E", "url is not string")
            return
        }
        Log.i("web request post", url)
        val body = json.opt("body")
        if(body !is String){
            ctx.postCallback(id, "E", "body is not string")
            return
        }
        val request = Request
            .Builder()
            .url(url)
            .method("POST", body.toRequestBody(GlobalConfig.jsonMT))
        val headers = json.opt("headers")
        if(headers is JSONObject){
            val keys = headers.keys()
            for(key in keys){
                var value = headers.getString(key)
                if(value == null){
                    value = ""
                }
                request.addHeader(key, value)
            }

        }
        GlobalConfig.client.newCall(request.build()).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                ctx.postCallback(id,"E",e.message.toString())
            }

            override fun onResponse(call: Call, response: Response) {
                response.use{
                    if(it.code == 401){
                        Log.i("401", url)
                        gotoLogin()
                        return
                    }
                    val s = response.body!!.string()
                    ctx.postCallback(id, "S", s)
                }
            }
        })
    }

    /**
     * Performs a blocking GET on SERVER_URL plus path, sending the stored token as a header, so it
     * must not run on the main thread. A 401 starts gotoLogin and returns an empty JSONObject. Any
     * other status has its body parsed as JSON, and a body that is not JSON throws.
     */
    private fun requestGet(url: String): JSONObject {
        val token = ctx.sp.getString("token", "")
        val request = Request
            .Builder()
            .url(GlobalConfig.SERVER_URL + url)
            .method("GET", null)
            .addHeader("token", token!!)
        GlobalConfig.client.newCall(request.build()).execute().use { response ->
            if (response.code == 401) {
                Log.i("401", url)
                gotoLogin()
                return JSONObject()
            }
            Log.i("response", response.code.toString())
            val res = response.body!!.string()
            return JSONObject(res)
        }
    }

    /**
     * Builds each output path by joining location and the entry name as strings, so location must
     * end with a separator (downloadApp passes a trailing "/"). Entries that resolve outside
     * location are skipped, and existing files are overwritten. Any exception is logged and
     * rethrown to the caller.
     */
    @Throws(IOException::class)
    fun unzip(zipFile: String, location: String) {
        try {
            val f = File(location)
            if (!f.isDirectory) {
                f.mkdirs()
            }
            val baseDir = f.canonicalFile
            ZipInputStream(FileInputStream(zipFile)).use { zin ->
                var ze: ZipEntry? = null
                // Assigns the next entry to ze and stops when it is null.
                while (zin.nextEntry.also { ze = it } != null) {
                    val path = location + ze!!.name
                    if (!isWithinDir(baseDir, File(path))) {
                        Log.w("Unzip skip entry", ze!!.name)
                        continue
                    }
                    // Creates the parent folders first. For example, the entry "a/b/c.js" under
                    // "/x/" builds endDir "/x/a/b/" from every segment but the last.
                    if (ze!!.name.indexOf("/") != -1) {
                        val dirs = ze!!.name.split("/")
                        var endDir = location
                        for (i in dirs.indices) {
                            if (i != dirs.size - 1) {
                                val str = dirs[i]
                                endDir += "$str/"
                            }
                        }
                        val subFile = File(endDir)

                        // 如果不存在就创建文件夹，否则解压文件的时候会出错
                        if (!subFile.exists()) {
                            subFile.mkdirs()
                        }
                    }
                    if (ze!!.isDirectory) {
                        val unzipFile = File(path)
                        if (!unzipFile.isDirectory) {
                            unzipFile.mkdirs()
                        }
                    } else {
                        // Copies the entry in 4096-byte chunks until read returns -1 at the end of
                        // the entry.
                        FileOutputStream(path, false).use { fout ->
                            val buffer = ByteArray(4096)
                            var len = 0
                            while (zin.read(buffer, 0, buffer.size).also { len = it } != -1) {
                                fout.write(buffer, 0, len)
                            }
                            zin.closeEntry()
                        }
                    }
                }
            }
        } catch (e: Exception) {
            Log.e("Unzip exception", e.toString())
            throw e
        }
    }

    /**
     * Canonicalizes the target, which resolves ".." and symlinks, and accepts it only if it equals
     * baseDir or starts with baseDir plus a separator. Because of the separator, a base of /d/app
     * rejects /d/app2/x.
     */
    private fun isWithinDir(baseDir: File, target: File): Boolean {
        val canonicalTarget = target.canonicalFile
        return canonicalTarget == baseDir ||
            canonicalTarget.path.startsWith(baseDir.path + File.separator)
    }

    /**
     * Performs a blocking download with the token header. A 401 starts gotoLogin and throws
     * IOException("401"), and any other non-2xx status throws an IOException with the code.
     * Callers map all of these failures to "E".
     */
    private fun downloadFile(url: String, token: String, filePath: String) {
        val request = Request.Builder().url(url).method("GET", null).addHeader("token", token)
        GlobalConfig.client.newCall(request.build()).execute().use { response ->
            if (response.code == 401) {
                Log.i("401", url)
                gotoLogin()
                throw IOException("401")
            }
            if (!response.isSuccessful) throw IOException(response.code.toString())
            val f = File(filePath)
            f.deleteOnExit()
            val fileOutputStream = FileOutputStream(f)
            val sink: Sink = fileOutputStream.sink()
            val bufferedSink: BufferedSink = sink.buffer()
            // Streams the whole response body into the file, and use closes the buffered sink once
            // the copy finishes.
            bufferedSink.use { it.writeAll(response.body!!.source()) }
            sink.close()
            fileOutputStream.close()
        }
    }

    /**
     * The flag makes this run once per bridge. The new login page is started with
     * FLAG_ACTIVITY_CLEAR_TOP, which clears the activities above an existing WebPageActivity in
     * the task.
     */
    private fun gotoLogin() {
        if (isGotoLogin) {
            return
        }
        isGotoLogin = true
        ctx.runOnUiThread {
            Toast.makeText(
                ctx,
                "账号在其它地方登录!", Toast.LENGTH_SHORT
            ).show()
        }
        val intent = Intent(ctx, WebPageActivity::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
        intent.putExtra("pageCode", "login")
        intent.putExtra("option", "{}")
        ctx.startActivity(intent)
    }

    /**
     * Fetches the session, posts the user's name, phone, code, icon, token and permissions to the
     * app server's /<appCode>/api/session, and then opens AppIndexView. Both requests block, so it
     * must run off the main thread.
     */
    private fun gotoApp(appCode: String, permission: JSONArray, appParam: String) {
        val sessionInfo = requestGet("/api/session")
        Log.i("sessionInfo", sessionInfo.toString())
        val data = sessionInfo.getJSONObject("data")
        val bodyObj = JSONObject()
        bodyObj.put("appCode", appCode)
        // data[...] calls JSONObject.get, which throws if a key is missing from the session data.
        bodyObj.put("name", data["name"])
        bodyObj.put("phone", data["phone"])
        bodyObj.put("code", data["code"])
        bodyObj.put("icon", data["icon"])
        bodyObj.put("token", ctx.sp.getString("token", ""))
        bodyObj.put("orgCode", "")
        bodyObj.put("permission", permission)
        Request
            .Builder()
            .url("${GlobalConfig.APP_SERVER_URL}/${appCode}/api/session")
            .method("POST", bodyObj.toString().toRequestBody(GlobalConfig.jsonMT))
            .build().also {
                GlobalConfig.client.newCall(it).execute()
            }
        val intent = Intent(ctx, AppIndexView::class.java)
        intent.putExtra("appCode", appCode)
        intent.putExtra("appParam", appParam)
        ctx.startActivity(intent)
        ctx.overridePendingTransition(R.anim.abc_slide_in_bottom, net.alvedor.jmq.mobileapp.R.anim.app_out)
    }

    /**
     * Updates both the saved preference and the in-memory GlobalConfig value, so
     * getCurrentOrganization returns the new code at once.
     */
    @JavascriptInterface
    fun setCurrentOrganization(orgCode: String) {
        val editor = ctx.sp.edit()
        editor.putString("currentOrganization", orgCode)
        editor.apply()
        GlobalConfig.CURRENT_ORGANIZATION = orgCode
    }

    @JavascriptInterface
    fun getCurrentOrganization(): String {
        return GlobalConfig.CURRENT_ORGANIZATION
    }

    /**
     * Reads the keys that updateAppInfo writes, for example code "crm" reads "app-crm-version" and
     * "app-crm-icon". Missing keys give empty strings, and the stored name is not returned.
     */
    @JavascriptInterface
    fun getAppInfo(code: String): String {
        val version = ctx.sp.getString("app-$code-version", "")!!
        val icon = ctx.sp.getString("app-$code-icon", "")!!
        val json = JSONObject()
        json.put("version", version)
        json.put("icon", icon)
        return json.toString()
    }

    /**
     * Saves the icon from SERVER_URL/icon/<icon> as filesDir/<icon> on a new thread. Any failure,
     * including a 401, is posted as "E".
     */
    @JavascriptInterface
    fun downloadAppIcon(icon: String, id: String) {
        // run in thread
        Thread {
            val token = ctx.sp.getString("token", "")!!
            val filedir = ctx.filesDir
            try{
                downloadFile(
                    "${GlobalConfig.SERVER_URL}/icon/${icon}",
                    token,
                    "${filedir}/${icon}"
                )
                ctx.postCallback(id, "S", "{}")
            }catch(e: Exception){
                ctx.postCallback(id, "E", "下载失败")
            }

        }.start()
    }

    /**
     * Downloads the zip to filesDir/<appCode>.zip and unpacks it into
     * filesDir/app_file/<appCode>/, for example "demo" goes to app_file/demo/. "S" is posted only
     * after both steps succeed.
     */
    @JavascriptInterface
    fun downloadApp(appCode: String, id: String) {
        // run in thread
        Thread {
            val token = ctx.sp.getString("token", "")!!
            val filedir = ctx.filesDir
            try{
                downloadFile(
                    "${GlobalConfig.SERVER_URL}/api/application/${appCode}/app_file?type=zip",
                    token,
                    "${filedir}/${appCode}.zip"
                )
                unzip("${filedir}/${appCode}.zip", "${filedir}/app_file/${appCode}/")
                ctx.postCallback(id, "S", "{}")
            }catch(e: Exception){
                ctx.postCallback(id, "E", "下载失败")
            }
        }.start()
    }

    /**
     * All four fields are read before any write, so a missing field throws JSONException and
     * nothing is stored.
     */
    @JavascriptInterface
    fun updateAppInfo(appInfoStr: String) {
        val json = JSONObject(appInfoStr)
        val code = json.getString("code")
        val version = json.getString("version")
        val name = json.getString("name")
        val icon = json.getString("icon")
        val editor = ctx.sp.edit()
        editor
            .putString("app-$code-version", version)
            .putString("app-$code-name", name)
            .putString("app-$code-icon", icon)
            .apply()

    }

    /**
     * Unlike gotoApp, this passes the caller's token to AppIndexView as appToken and makes no
     * network request.
     */
    @JavascriptInterface
    fun openApp(appCode: String, appParam: String, token: String) {
        val intent = Intent(ctx, AppIndexView::class.java)
        intent.putExtra("appCode", appCode)
        intent.putExtra("appParam", appParam)
        intent.putExtra("appToken", token)
        ctx.startActivity(intent)
        ctx.overridePendingTransition(R.anim.abc_slide_in_bottom, net.alvedor.jmq.mobileapp.R.anim.app_out)
    }

    /**
     * Parses the seven order fields on a new thread. A missing field throws there and posts no
     * callback, and a null payInstance posts "E". "S" is posted as soon as pay returns; this code
     * does not wait for a payment result.
     */
    @JavascriptInterface
    fun requestPay(optionStr: String, id: String) {
        Thread {
            val json = JSONObject(optionStr)
            val packageStr = json.getString("package")
            val partnerId = json.getString("partnerId")
            val prepayId = json.getString("prepayId")
            val sign = json.getString("sign")
            val timestamp = json.getString("timestamp")
            val nonceStr = json.getString("nonceStr")
            val appId = json.getString("appId")
            Log.i("pay", json.toString())
            Log.i("prepayId", prepayId)
            if (GlobalConfig.payInstance == null) {
                ctx.postCallback(id, "E", "支付失败")
                return@Thread
            }
            val order = PayOrder()
            order.prepayId = prepayId
            order.partnerId = partnerId
            order.sign = sign
            order.packageStr = packageStr
            order.timestamp = timestamp
            order.nonceStr = nonceStr
            order.appId = appId
            GlobalConfig.payInstance!!.pay(order)
            ctx.postCallback(id, "S", "{}")
        }.start()
    }
}
