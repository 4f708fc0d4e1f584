/*
 * Answers web file-input requests. It stores the page's callback on WebPageActivity and launches
 * the chooser intent with request code 1. WebPageActivity.onActivityResult then delivers the
 * chosen file and clears the stored callback.
 */
package net.alvedor.jmq.mobileapp.activity

import android.net.Uri
import android.util.Log
import androidx.core.app.ActivityCompat
import com.tencent.smtt.sdk.ValueCallback
import com.tencent.smtt.sdk.WebChromeClient
import com.tencent.smtt.sdk.WebView

class WebChromeClientEx(private val activity: WebPageActivity) : WebChromeClient(){
    override fun onShowFileChooser(
        webView: WebView?,
        filePathCallback: ValueCallback<Array<Uri>>?,
        fileChooserParams: FileChooserParams?,
    ): Boolean {
        Log.i("event", "open file chooser")
        // Returning false without params tells the WebView the request was not handled.
        if (fileChooserParams == null) {
            return false
        }
        activity.filePathCallback = filePathCallback
        ActivityCompat.startActivityForResult(
            activity,
            fileChooserParams.createIntent(),
            1,
            null
        )
        return true
    }
}
