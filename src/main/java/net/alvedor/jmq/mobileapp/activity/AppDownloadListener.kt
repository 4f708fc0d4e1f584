/*
 * Saves files that the web page asks to download into the public Downloads folder, named after the
 * URL's last path segment once it is URL-decoded. The target path is checked on the calling
 * thread. The HTTP GET through the shared client and the file write then run on a new background
 * thread. Each outcome is reported by a toast posted back to the activity's UI thread.
 */
package net.alvedor.jmq.mobileapp.activity

import android.os.Environment
import android.widget.Toast

import androidx.activity.ComponentActivity

import com.tencent.smtt.sdk.DownloadListener

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.URLDecoder

import net.alvedor.jmq.mobileapp.GlobalConfig

import okhttp3.Request

import okio.buffer
import okio.sink

class AppDownloadListener(val ctx: ComponentActivity) : DownloadListener {
    override fun onDownloadStart(
        url: String?,
        userAgent: String?,
        contentDisposition: String?,
        mimetype: String?,
        contentLength: Long
    ) {
        if (url == null) return
        // This takes everything after the last '/', so .../a%20b.pdf gives a%20b.pdf, which
        // decodes to "a b.pdf"; with no '/' at all, lastIndexOf returns -1 and the whole URL is
        // used.
        val filenameEncoded = url.substring(url.lastIndexOf('/') + 1)
        val filename = URLDecoder.decode(filenameEncoded)
        val fileFolder = Environment.getExternalStoragePublicDirectory(
            Environment.DIRECTORY_DOWNLOADS
        ).toString()
        val target = File(fileFolder, filename)
        // Canonical paths resolve "..", so a decoded name like ../x fails this prefix check; the
        // trailing separator also rejects an empty name, which resolves to the folder itself.
        if (!target.canonicalPath.startsWith(File(fileFolder).canonicalPath + File.separator)) {
            ctx.runOnUiThread {
                Toast.makeText(this.ctx, "下载失败", Toast.LENGTH_SHORT).show()
            }
            return
        }
        val filepath = target.path
        val req = Request.Builder()
            .url(url)
            .method("GET",null)
        Thread(){
            try {
                val resp = GlobalConfig.client.newCall(req.build()).execute()
                resp.use {
                    // Any status other than 200 is turned into an IOException, so the catch below
                    // shows the failure toast.
                    if (it.code != 200) throw IOException(it.code.toString())
                    val sink = File(filepath)
                    sink.deleteOnExit()
                    val s = FileOutputStream(sink)
                    val fileSink = s.sink()
                    val bufferedSink = fileSink.buffer()
                    // writeAll copies the response body until it is exhausted, and use closes the
                    // buffered sink afterwards.
                    bufferedSink.use { it.writeAll(resp.body!!.source()) }
                    fileSink.close()
                    s.close()
                    ctx.runOnUiThread {
                        Toast.makeText(this.ctx, "下载完成,已保存到下载目录。", Toast.LENGTH_SHORT).show()
                    }
                }
            } catch (e: IOException) {
                ctx.runOnUiThread {
                    Toast.makeText(this.ctx, "下载失败", Toast.LENGTH_SHORT).show()
                }
            }
        }.start()
    }
}
