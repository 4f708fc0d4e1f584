/*
 * Exposes native operations to page script as a JavaScript bridge bound to an AppIndexView: exit,
 * token and app code, sound playback, barcode scanning, and HTTP GET, JSON POST and multipart
 * upload. Each bridge method parses a JSON config string. The asynchronous ones take an id and
 * answer through ctx.postCallback, with "E" on the failure paths and "S" with the response body or
 * scan payload. Sounds play only after initSoundPool has built ctx.soundManagerInstance.
 */
package net.alvedor.jmq.mobileapp.activity

import android.Manifest
import android.content.pm.PackageManager
import android.util.Base64
import android.util.Log
import android.webkit.JavascriptInterface
import com.journeyapps.barcodescanner.ScanOptions
import java.io.File
import java.io.IOException
import java.util.LinkedList
import java.util.concurrent.TimeUnit
import net.alvedor.jmq.mobileapp.GlobalConfig
import net.alvedor.jmq.mobileapp.R
import net.alvedor.jmq.mobileapp.manager.SoundManagerInstance
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONObject

/**
 * mJmq代理
 * 返回JMQ服务器接口
 * 还提供mjmq对象，用于完成JMQ相关操作
 */
class MJmqApi(private val ctx: AppIndexView) {

    //请求到服务器的contentType
    val jsonMT = "application/json".toMediaType()
    val multiMT = "multipart/form-data".toMediaType()
    /**
     * Every request method shares this client, so its 30-second connect, read and write timeouts
     * apply to GET, POST, upload and requestGet alike.
     */
    var client = OkHttpClient.Builder()
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .writeTimeout(30, TimeUnit.SECONDS)
        .build()


    @JavascriptInterface
    fun isDebug(): Boolean {
        return false
    }

    @JavascriptInterface
    fun showDevelopWindow() {
    }

    @JavascriptInterface
    fun exit() {
        ctx.finishAndRemoveTask() // 关闭自身 + 移除任务引用
        // The transition is set right after the finish call so that it applies to this activity's
        // exit.
        ctx.overridePendingTransition(
            R.anim.app_out,
            androidx.appcompat.R.anim.abc_slide_out_bottom
        )
    }

    @JavascriptInterface
    fun getToken(): String? {
        return ctx.appToken
    }

    @JavascriptInterface
    fun getAppBackendUrl(): String {
        // Joins the base URL and app code with one slash, so code "shop" gives APP_SERVER_URL +
        // "/shop". A null appCode makes !! throw.
        return GlobalConfig.APP_SERVER_URL + "/" + ctx.appCode!!
    }

    @JavascriptInterface
    fun getAppCode(): String {
        return ctx.appCode!!
    }

    @JavascriptInterface
    fun initSoundPool(config: String) {
        Thread {
            // Locking on ctx and checking for an existing instance means that only the first
            // config with a "files" array builds the manager. Later or concurrent calls leave it
            // unchanged. A config without "files" leaves it null, so a later call can still build
            // it.
            synchronized(ctx) {
                if (ctx.soundManagerInstance != null) {
                    return@Thread
                }
                val configJsonObject = JSONObject(config)
                if (!configJsonObject.has("files")) {
                    return@Thread
                }
                val soundFilesJSONArray = configJsonObject.getJSONArray("files")
                val soundFiles = LinkedList<String>()
                val soundFilesCount = soundFilesJSONArray.length()
                for (i in 0..<soundFilesCount) {
                    // Each entry is resolved against appAssetPath, e.g. "ding.mp3" becomes
                    // appAssetPath + "/ding.mp3". playSound builds its path the same way, so the
                    // names must match.
                    soundFiles.add(ctx.appAssetPath + File.separator + soundFilesJSONArray.getString(i))
                }
                ctx.soundManagerInstance = SoundManagerInstance(ctx, soundFiles)
            }
        }.start()
    }

    @JavascriptInterface
    fun playSound(config: String) {
        Thread {
            Log.i("playSound", ctx.soundManagerInstance.toString())
            // This check does not wait for initSoundPool's thread, so a sound requested before the
            // instance is assigned is dropped silently.
            if (ctx.soundManagerInstance == null) {
                return@Thread
            }

            val configJsonObject = JSONObject(config)
            if (!configJsonObject.has("file")) {
                return@Thread
            }

            val file = configJsonObject.getString("file")
            val soundFile = ctx.appAssetPath + File.separator + file
            ctx.soundManagerInstance!!.play(soundFile);
        }.start()
    }


    @JavascriptInterface
    fun httpGet(config: String, id: String) {
        // A missing or non-string "url" is reported with "E", and no request is sent.
        val configJsonObject = JSONObject(config)

        if (!configJsonObject.has("url")) {
            ctx.postCallback(id, "E", "config do not has url")
            return;
        }

        val url = configJsonObject.get("url")
        if (url !is String) {
            ctx.postCallback(id, "E", "url is not string")
            return;
        }

        Log.i("http_get:${id}", url)

        val request = Request.Builder()
            .url(url)
            .method("GET", null)

        // An absent or non-object "headers" sends no custom headers. Each value is read with
        // getString.
        val headers = configJsonObject.opt("headers")
        if (headers is JSONObject) {
            for (name in headers.keys()) {
                request.addHeader(name, headers.getString(name) ?: "")
            }
        }

        // enqueue returns at once, and the callbacks run on an OkHttp worker thread. Network
        // failures report the exception message.
        client.newCall(request.build())
            .enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    ctx.postCallback(id, "E", e.message.toString())
                }

                // Any HTTP status, 4xx and 5xx included, is reported as "S" with the raw body
                // text. use closes the response after it is read.
                override fun onResponse(call: Call, response: Response) {
                    response.use {
                        val content = response.body!!.string()
                        ctx.postCallback(id, "S", content)
                    }
                }
            })
    }

    @JavascriptInterface
    fun startFinish() {
        // Forwards the launch parameter to the page as a "navigate" event. An empty appParam sends
        // nothing.
        if (ctx.appParam != "") {
            ctx.postJmqEvent("navigate", ctx.appParam!!)
        }
    }

    @JavascriptInterface
    fun scan(config: String, callbackId: String) {
        // Without camera permission the scanner never opens. The callback still receives "S", but
        // with a payload whose code is 2 and whose result is empty.
        if (
            ctx.checkSelfPermission(Manifest.permission.CAMERA)
            !=
            PackageManager.PERMISSION_GRANTED
        ) {
            ctx.runOnUiThread {
                ctx.postCallback(
                    callbackId,
                    "S",
                    "{\"code\":2,\"result\":\"\",\"message\":\"has no permission!\"}"
                )
            }
            return
        }

        ctx.runOnUiThread {
            val configJsonObject = JSONObject(config)
            val options = ScanOptions()

            val formatStr =
                if (configJsonObject.has("format")) configJsonObject.getString("format") else "QR_CODE"
            options.setDesiredBarcodeFormats(formatStr)

            // Only an orientation of exactly "landscape" keeps the library's default capture
            // activity. A missing orientation or any other value selects ScanPortraitActivity.
            if (configJsonObject.has("orientation")) {
                if (configJsonObject.getString("orientation") != "landscape") {
                    options.setCaptureActivity(ScanPortraitActivity::class.java)
                }
            } else {
                options.setCaptureActivity(ScanPortraitActivity::class.java)
            }

            if (configJsonObject.has("tip")) {
                options.setPrompt(configJsonObject.getString("tip"))
            }

            // ctx holds a single pending scan id. A second scan launched before the first one
            // returns replaces it.
            ctx.curScanCallbackId = callbackId

            ctx.barcodeLauncher.launch(options)
        }
    }

    @JavascriptInterface
    fun httpPost(config: String, id: String) {
        val configJsonObject = JSONObject(config)

        Log.i("http_post:${id}", configJsonObject.toString())

        if (!configJsonObject.has("url")) {
            ctx.postCallback(id, "E", "config do not has url")
            return;
        }

        val url = configJsonObject.get("url")
        if (url !is String) {
            ctx.postCallback(id, "E", "url is not string")
            return;
        }
        Log.i("request", url)

        // opt yields null for a missing key, so an absent body fails here. A JSON object body also
        // fails and must be sent pre-serialized. The string is sent as application/json whatever
        // it contains.
        val body = configJsonObject.opt("body")
        if (body !is String) {
            ctx.postCallback(id, "E", "body is not string")
            return;
        }

        val requestBuilder = Request.Builder()
            .url(url)
            .method(
                "POST", body.toRequestBody(
                    jsonMT
                )
            )

        val headers = configJsonObject.opt("headers")
        if (headers is JSONObject) {
            for (name in headers.keys()) {

                requestBuilder.addHeader(name, headers.getString(name) ?: "")

            }
        }

        client.newCall(requestBuilder.build())
            .enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    ctx.postCallback(id, "E", e.message.toString())
                }

                override fun onResponse(call: Call, response: Response) {
                    response.use {
                        ctx.postCallback(id, "S", response.body!!.string())
                    }
                }
            })
    }

    @JavascriptInterface
    fun uploadFile(config: String, id: String) {
        val configJsonObject = JSONObject(config)

        Log.i("http_upload:${id}", configJsonObject.toString())

        if (!configJsonObject.has("url")) {
            ctx.postCallback(id, "E", "config do not has url")
            return;
        }

        val url = configJsonObject.get("url")
        if (url !is String) {
            ctx.postCallback(id, "E", "url is not string")
            return;
        }

        if (!configJsonObject.has("data")) {
            ctx.postCallback(id, "E", "config do not has data")
            return;
        }

        val fileDataStr = configJsonObject.getString("data")
        // The Base64 data is decoded before name and filename are checked, so a config missing
        // those fields is still decoded first.
        val fileData = Base64.decode(fileDataStr, Base64.DEFAULT)

        if (!configJsonObject.has("name")) {
            ctx.postCallback(id, "E", "config do not has name")
            return;
        }
        val fieldName = configJsonObject.get("name")
        if (fieldName !is String) {
            ctx.postCallback(id, "E", "url is not string")
            return;
        }

        if (!configJsonObject.has("filename")) {
            ctx.postCallback(id, "E", "config do not has filename")
            return;
        }
        val filename = configJsonObject.get("filename")
        if (filename !is String) {
            ctx.postCallback(id, "E", "filename is not string")
            return;
        }

        // The decoded bytes form one file part under the "name" field with the given filename.
        // String fields from "extra" follow it as plain form parts.
        val requestBodyBuilder = MultipartBody.Builder().setType(MultipartBody.FORM)
            .addFormDataPart(
                fieldName,
                filename,
                fileData.toRequestBody(multiMT)
            )

        val extra = configJsonObject.opt("extra")
        if (extra is JSONObject) {
            for (name in extra.keys()) {
                requestBodyBuilder.addFormDataPart(name, extra.getString(name) ?: "")
            }
        }



        val requestBuilder = Request.Builder()
            .url(url)
            .method(
                "POST", requestBodyBuilder.build()
            )

        val headers = configJsonObject.opt("headers")
        if (headers is JSONObject) {
            for (name in headers.keys()) {

                requestBuilder.addHeader(name, headers.getString(name) ?: "")

            }
        }

        client.newCall(requestBuilder.build())
            .enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    ctx.postCallback(id, "E", e.message.toString())
                }

                override fun onResponse(call: Call, response: Response) {
                    response.use {
                        ctx.postCallback(id, "S", response.body!!.string())
                    }
                }
            })
    }

    fun requestGet(url: String): JSONObject {
        val request = Request.Builder()
            .url(GlobalConfig.SERVER_URL + url)
            .method("GET", null)
            .addHeader("token", ctx.sp!!.getString("token", "")!!)

        client.newCall(request.build())
            .execute()
            .use {
                return JSONObject(it.body!!.string())
            }
    }
}
