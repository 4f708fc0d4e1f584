/*
 * Builds OkHttp requests to GlobalConfig.SERVER_URL plus a path, with the caller's token sent in a
 * "token" header. The Raw variants only create a Call, leaving execution and callbacks to the
 * caller. serverGet executes on the calling thread, which Android forbids on the main thread, and
 * returns the response body parsed as a JSONObject.
 */
package net.alvedor.jmq.mobileapp

import android.util.Log

import java.io.IOException

import okhttp3.Call
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

import org.json.JSONException
import org.json.JSONObject

object RequestClient {

    /**
     * Separate from GlobalConfig.client; none of the requests here use that one.
     */
    var client: OkHttpClient = OkHttpClient()

    // json mediaType
    val jsonMT = "application/json".toMediaType()

    /**
     * 带有token请求后台的get请求
     * 异步调用，调用方要自己处理异步回调问题
     */
    fun serverGetRaw(url: String, token: String): Call {
        val request: Request = Request.Builder()
            .url(GlobalConfig.SERVER_URL + url)
            .method("GET", null)
            .addHeader("token", token)
            .build()
        return client.newCall(request)
    }

    /**
     * 带token请求后台的get请求
     * 同步调用，调用方要自己处理异步回调问题
     */
    @Throws(IOException::class, JSONException::class)
    fun serverGet(url: String, token: String): JSONObject {
        val request: Request = Request.Builder()
            .url(GlobalConfig.SERVER_URL + url)
            .method("GET", null)
            .addHeader("token", token)
            .build()
        client.newCall(request).execute().use { response ->
            if(response.code != 200) {
                throw RuntimeException("请求错误")
            }
            Log.i("response", response.code.toString())
            val res = response.body!!.string()
            return JSONObject(res)
        }
    }

    /**
     * 带有token请求后台的post请求
     * 异步调用，调用方要自己处理异步回调问题
     */
    fun serverPostRaw(url: String, body: JSONObject, token: String): Call {
        val request: Request = Request.Builder()
            .url(GlobalConfig.SERVER_URL + url)
            .method("POST", body.toString().toRequestBody(jsonMT))
            .addHeader("token", token)
            .build()
        return client.newCall(request)
    }

}
