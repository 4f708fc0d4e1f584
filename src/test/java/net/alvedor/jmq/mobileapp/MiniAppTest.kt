/*
 * Tests the mini-app host AppIndexView and its bridge MJmqApi, started the way JmqApi.openApp
 * starts them. Before each test, a mini-app named Demo with an index.html is written into
 * files/app_file/demo. The tests cover serving pages from that folder, bridge answers and events
 * pushed into the page, HTTP calls and multipart uploads against a MockWebServer, sounds,
 * scanning, plugin broadcasts, back handling and file downloads. Events reach the page as a call
 * to onJmqEventCallback with the event name and a Base64 message, which event decodes. Answers to
 * calls that carry an id are read through callback.
 */
package net.alvedor.jmq.mobileapp

import android.Manifest
import android.app.Activity
import android.app.ActivityManager
import android.content.Intent
import android.media.SoundPool
import android.net.Uri
import android.os.Environment
import android.util.Base64
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.google.zxing.client.android.Intents
import com.journeyapps.barcodescanner.CaptureActivity
import com.tencent.smtt.export.external.interfaces.WebResourceRequest
import com.tencent.smtt.sdk.WebView
import java.io.File
import net.alvedor.jmq.mobileapp.activity.AppDownloadListener
import net.alvedor.jmq.mobileapp.activity.AppIndexView
import net.alvedor.jmq.mobileapp.activity.MJmqApi
import net.alvedor.jmq.mobileapp.activity.ScanPortraitActivity
import net.alvedor.jmq.mobileapp.broadcast.APP_PLUGIN_EVENT_BROADCAST_NAME
import net.alvedor.jmq.mobileapp.manager.SoundManagerInstance
import net.alvedor.jmq.mobileapp.util.SoundUtils
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MiniAppTest {
    private val server = MockWebServer()
    /**
     * A getter, so each use resolves against the current filesDir; this is the folder where
     * downloadApp unpacks the demo app.
     */
    private val dir get() = File(app.filesDir, "app_file/demo")
    private lateinit var view: AppIndexView
    private lateinit var api: MJmqApi

    @Before
    fun open() {
        // The name stored under app-demo-name becomes the task label. commit writes synchronously,
        // so the name is there before the view starts.
        app.getSharedPreferences("config", 0).edit().putString("app-demo-name", "Demo").commit()
        dir.mkdirs()
        File(dir, "index.html").writeText("<html>")
        // Opened with appParam p=1, which startFinish later sends as the navigate event.
        view = openApp("p=1")
        api = bridge(view) as MJmqApi
    }

    @After
    fun stop() = server.shutdown()

    /** As JmqApi.openApp starts it. */
    private fun openApp(appParam: String) = start(AppIndexView::class.java,
        Intent().putExtra("appCode", "demo").putExtra("appParam", appParam).putExtra("appToken", "tok"))

    /** Waits for onJmqEventCallback(event, ...) and returns its decoded message. */
    private fun event(activity: Activity, name: String): String {
        var js: String? = null
        // Polls the last evaluated script until it starts with a call for this event, keeping the
        // matching script.
        waitFor("event $name") { webView(activity).lastEvaluatedJavascript?.also { js = it }?.startsWith("onJmqEventCallback('$name'") == true }
        // Takes the text between the first ,' and the next quote as Base64. For example,
        // onJmqEventCallback('navigate','cD0x') decodes to p=1.
        return String(Base64.decode(js!!.substringAfter(",'").substringBefore("'"), Base64.DEFAULT))
    }

    @Test
    fun opensAndServesTheMiniAppFromFilesDir() {
        // The mini-app loads from the appassets.androidplatform.net host, under
        // assets/app_file/<code>.
        assertEquals("https://appassets.androidplatform.net/assets/app_file/demo/index.html", webView(view).lastLoadedUrl)
        // The label is read from Activity's private mTaskDescription field, where
        // setTaskDescription leaves it.
        val task = Activity::class.java.getDeclaredField("mTaskDescription").apply { isAccessible = true }
        assertEquals("Demo", (task.get(view) as ActivityManager.TaskDescription).label)

        File(dir, "app.js").writeText("js()")
        File(dir, "app.css").writeText("p{}")
        val client = view.findViewById<WebView>(R.id.x5_view).webViewClient
        // Builds a minimal GET request for a path on the asset host and hands it to the view's
        // client.
        fun load(path: String) = client.shouldInterceptRequest(null, object : WebResourceRequest {
            override fun getUrl() = Uri.parse("https://appassets.androidplatform.net/$path")
            override fun isForMainFrame() = false
            override fun isRedirect() = false
            override fun hasGesture() = false
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = mapOf<String, String>()
        })
        // Files are served with a MIME type chosen by extension: js, css and html.
        assertEquals("text/javascript", load("assets/app_file/demo/app.js").mimeType)
        val css = load("assets/app_file/demo/app.css")
        assertEquals("text/css" to "p{}", css.mimeType to css.data.reader().readText())
        assertEquals("text/html", load("assets/app_file/demo/index.html").mimeType)
        // A path outside assets/ is not intercepted, and the client returns null.
        assertNull(load("other/app.js"))
    }

    @Test
    fun bridgeAnswersAndEvents() {
        assertEquals("tok", api.getToken())
        assertEquals("demo", api.getAppCode())
        GlobalConfig.APP_SERVER_URL = "http://a/app"
        // The backend URL is APP_SERVER_URL with a slash and the app code appended.
        assertEquals("http://a/app/demo", api.getAppBackendUrl())
        assertFalse(api.isDebug())
        // startFinish sends the appParam to the page as the navigate event.
        api.startFinish()
        assertEquals("p=1", event(view, "navigate"))

        val plain = openApp("")
        (bridge(plain) as MJmqApi).startFinish()
        idle()
        // With an empty appParam, startFinish sends no navigate event, so nothing is evaluated.
        assertNull(webView(plain).lastEvaluatedJavascript)
        (bridge(plain) as MJmqApi).exit()
        // exit on the mini-app bridge finishes its view.
        assertTrue(plain.isFinishing)
    }

    @Test
    fun httpAndUpload() {
        // Six responses, one for each successful call in order; the failing calls send no request.
        repeat(6) { server.enqueue(MockResponse().setBody("ok$it")) }
        val url = server.url("/api")
        api.httpGet("""{"url":"$url","headers":{"X-A":"1"}}""", "g")
        assertEquals("S" to "ok0", callback(view, "g"))
        assertEquals("1", server.takeRequest().getHeader("X-A"))
        api.httpPost("""{"url":"$url","body":"{}","headers":{}}""", "p")
        assertEquals("S" to "ok1", callback(view, "p"))
        assertEquals("{}", server.takeRequest().body.readUtf8())

        // The upload data is Base64 text, decoded to the file bytes before sending.
        val data = Base64.encodeToString("file-bytes".toByteArray(), Base64.NO_WRAP)
        // Sends a multipart form with the file under name and filename, each extra entry as a text
        // part, and the headers on the request.
        api.uploadFile("""{"url":"$url","data":"$data","name":"file","filename":"a.txt","extra":{"k":"v"},"headers":{"X-C":"3"}}""", "u")
        assertEquals("S" to "ok2", callback(view, "u"))
        val upload = server.takeRequest()
        assertEquals("3", upload.getHeader("X-C"))
        assertTrue(upload.getHeader("Content-Type")!!.startsWith("multipart/form-data"))
        val body = upload.body.readUtf8()
        assertTrue(body, body.contains("name=\"file\"; filename=\"a.txt\"") && body.contains("file-bytes"))
        // Each extra value is its own part; for v, that part carries Content-Length 1.
        assertTrue(body, body.contains("name=\"k\"\r\nContent-Length: 1\r\n\r\nv"))

        // headers and extra fields may be left out
        api.httpGet("""{"url":"$url"}""", "g2")
        assertEquals("S" to "ok3", callback(view, "g2"))
        api.httpPost("""{"url":"$url","body":"{}"}""", "p2")
        assertEquals("S" to "ok4", callback(view, "p2"))
        api.uploadFile("""{"url":"$url","data":"$data","name":"file","filename":"a.txt"}""", "u2")
        assertEquals("S" to "ok5", callback(view, "u2"))
        api.httpPost("""{"url":"$url"}""", "p3")
        // A post without a body answers E, as on the page bridge.
        assertEquals("E" to "body is not string", callback(view, "p3"))

        // Uploads check url, data, name and filename in that order and answer E naming the first
        // missing one. An empty data string counts as present.
        for ((i, case) in listOf(
            """{"data":""}""" to "config do not has url",
            """{"url":"$url"}""" to "config do not has data",
            """{"url":"$url","data":""}""" to "config do not has name",
            """{"url":"$url","data":"","name":"f"}""" to "config do not has filename").withIndex()) {
            api.uploadFile(case.first, "e$i")
            assertEquals("E" to case.second, callback(view, "e$i"))
        }
    }

    @Test
    fun soundsPlayOnlyWhenPreloaded() {
        api.initSoundPool("""{"files":["a.mp3"]}""")
        // The sound manager appears asynchronously, hence the wait.
        waitFor("the sound pool") { view.soundManagerInstance != null }
        // Reads the private soundPool field to reach its Robolectric shadow.
        val field = SoundManagerInstance::class.java.getDeclaredField("soundPool").apply { isAccessible = true }
        val pool = shadowOf(field.get(view.soundManagerInstance) as SoundPool)
        // b.mp3 was never preloaded, so playing it is skipped; a.mp3 plays from the app's asset
        // path.
        api.playSound("""{"file":"b.mp3"}""")
        api.playSound("""{"file":"a.mp3"}""")
        waitFor("a.mp3") { pool.wasPathPlayed("${view.appAssetPath}/a.mp3") }
        assertFalse(pool.wasPathPlayed("${view.appAssetPath}/b.mp3"))

        SoundUtils.init(app)
        // SoundUtils.init logs under the tag load init.
        assertTrue(ShadowLog.getLogsForTag("load init").isNotEmpty())
    }

    @Test
    fun scanWithOrientationAndTip() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        // Without an orientation, scan uses the portrait scanner and shows the tip as its prompt
        // message.
        api.scan("""{"tip":"Aim"}""", "s1")
        val scan = nextStarted()
        assertEquals(ScanPortraitActivity::class.java.name, scan.component!!.className)
        assertEquals("Aim", scan.getStringExtra(Intents.Scan.PROMPT_MESSAGE))
        shadowOf(view).receiveResult(scan, Activity.RESULT_OK, Intent().putExtra(Intents.Scan.RESULT, "c1"))
        assertEquals("c1", JSONObject(callback(view, "s1").second).getString("result"))
        // Landscape orientation uses the stock CaptureActivity instead.
        api.scan("""{"orientation":"landscape"}""", "s2")
        assertEquals(CaptureActivity::class.java.name, nextStarted().component!!.className)
    }

    @Test
    fun pluginEventsBackKeyAndAppExit() {
        val plugin = Intent(APP_PLUGIN_EVENT_BROADCAST_NAME).putExtra("plugin", "p").putExtra("event", "e")
        // A copy without value is sent first: a plugin broadcast that lacks value is ignored, and
        // the page evaluates nothing.
        app.sendBroadcast(Intent(plugin))
        idle()
        assertNull(webView(view).lastEvaluatedJavascript)
        app.sendBroadcast(plugin.putExtra("value", "v"))
        // With a value present, the page gets a plugin_event whose message is plugin, event and
        // value as JSON.
        assertEquals("""{"plugin":"p","event":"e","value":"v"}""", event(view, "plugin_event"))
        // EventBroadcastReceiver, registered in the manifest, logs it
        assertEquals("e", ShadowLog.getLogsForTag("event").last().msg)

        view.onBackPressed()
        // The first back press tells the page through on_back_button_click, shows a toast and
        // keeps the view open.
        assertEquals("", event(view, "on_back_button_click"))
        assertEquals("再按一次退出应用", ShadowToast.getTextOfLatestToast())
        assertFalse(view.isFinishing)
        view.onBackPressed()
        // A second press finishes the view.
        assertTrue(view.isFinishing)

        val other = openApp("")
        // A local app_exit broadcast closes an open mini-app view.
        LocalBroadcastManager.getInstance(app).sendBroadcast(Intent("app_exit"))
        waitFor("app_exit to close it") { other.isFinishing }
    }

    @Test
    fun downloadsLandInThePublicDownloadsFolder() {
        server.enqueue(MockResponse().setBody("report"))
        // mkdirs makes sure the public Downloads folder exists before the download writes into it.
        val downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).apply { mkdirs() }
        // The saved name is the last URL segment, percent-decoded, so my%20report.txt is saved as
        // my report.txt.
        AppDownloadListener(view).onDownloadStart(server.url("/files/my%20report.txt").toString(), "", "", "text/plain", 6)
        waitFor("the download") { ShadowToast.getTextOfLatestToast() == "下载完成,已保存到下载目录。" }
        assertEquals("report", File(downloads, "my report.txt").readText())

        // This name decodes to ../../x.txt and is refused with a failure toast before any request;
        // the server still counts just one.
        AppDownloadListener(view).onDownloadStart(server.url("/files/..%2F..%2Fx.txt").toString(), "", "", "text/plain", 1)
        assertEquals("下载失败", ShadowToast.getTextOfLatestToast())
        assertEquals(1, server.requestCount)

        // no connection: a failure toast, and the app goes on
        ShadowToast.reset()
        // Shutting the server down makes the next download's connection fail.
        server.shutdown()
        AppDownloadListener(view).onDownloadStart(server.url("/files/b.txt").toString(), "", "", "text/plain", 1)
        // The toast comes from the failed request, so the test waits for it.
        waitFor("the failure") { ShadowToast.getTextOfLatestToast() == "下载失败" }
    }
}
