/*
 * Lets the page's file input open the system chooser: the intent built from the chooser params is
 * started with request code 1. The page's callback is stored on AppIndexView, whose
 * onActivityResult answers it and then clears it; without params, false is returned.
 */
package net.alvedor.jmq.mobileapp.activity

import android.net.Uri
import android.util.Log

import androidx.core.app.ActivityCompat

import com.tencent.smtt.sdk.ValueCallback
import com.tencent.smtt.sdk.WebChromeClient
import com.tencent.smtt.sdk.WebView

class AppWebChromeClientEx(private val activity:AppIndexView): WebChromeClient() {
    override fun onShowFileChooser(webView: WebView?, filePathCallback: ValueCallback<Array<Uri>>?, fileChooserParams: FileChooserParams?): Boolean {
        Log.i("event","open file chooser")
        return if(fileChooserParams == null) false
        else{
            activity.filePathCallback = filePathCallback
            ActivityCompat.startActivityForResult(activity,fileChooserParams.createIntent(), 1, null)
            true
        }
    }
}
