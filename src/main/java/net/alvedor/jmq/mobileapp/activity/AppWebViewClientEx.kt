/*
 * Serves local asset URLs to a Tencent SDK WebView through an androidx WebViewAssetLoader, and
 * cancels any load that hits an SSL certificate error. Each request goes to the asset loader
 * first. A hit gets a fixed MIME type for .js and .css paths and is rewrapped. A miss falls
 * through to the default client handling.
 */
package net.alvedor.jmq.mobileapp.activity

import android.util.Log
import androidx.webkit.WebViewAssetLoader
import com.tencent.smtt.export.external.interfaces.SslError
import com.tencent.smtt.export.external.interfaces.SslErrorHandler
import com.tencent.smtt.export.external.interfaces.WebResourceRequest
import com.tencent.smtt.export.external.interfaces.WebResourceResponse
import com.tencent.smtt.sdk.WebView
import com.tencent.smtt.sdk.WebViewClient

class AppWebViewClientEx(val assetLoader: WebViewAssetLoader) : WebViewClient() {

    override fun onReceivedSslError(view: WebView?, handler: SslErrorHandler?, error: SslError?) {
        handler?.cancel() // 证书错误时取消加载
    }

    override fun shouldInterceptRequest(
        view: WebView?,
        request: WebResourceRequest,
    ): WebResourceResponse? {
        val response = assetLoader.shouldInterceptRequest(request.url)

        if (response != null) {
            // Matching ignores case, so "/app/Main.JS" also becomes text/javascript.
            if (request.url?.path?.endsWith(
                    ".js",
                    ignoreCase = true
                ) == true
            ) {
                response.mimeType = "text/javascript"
            }

            if (request.url?.path?.endsWith(".css", ignoreCase = true) == true) {
                response.mimeType = "text/css"
            }
        }

        Log.i("load resource", request.url?.path.toString())
        if (response == null) {
            Log.i("load result", "null")
            return super.shouldInterceptRequest(view, request)
        } else {
            Log.i("load result", "found")
            // The loader returns the platform response type, so its fields are copied into the
            // Tencent SDK response type that this override must return.
            return WebResourceResponse(response.mimeType, response.encoding, response.data)
        }
    }

}
