/*
 * Supplies a WebView client for the imported smtt WebView whose single override cancels any page
 * load that reports an SSL error.
 */
package net.alvedor.jmq.mobileapp.activity

import com.tencent.smtt.export.external.interfaces.SslError
import com.tencent.smtt.export.external.interfaces.SslErrorHandler
import com.tencent.smtt.sdk.WebView
import com.tencent.smtt.sdk.WebViewClient

class WebViewClientEx : WebViewClient() {

    override fun onReceivedSslError(view: WebView?, handler: SslErrorHandler?, error: SslError?) {
        handler?.cancel()
    }
}
