/*
 * Drives the page-side JavaScript bridge, JmqApi, of a WebPageActivity under Robolectric, with a
 * MockWebServer standing in for the backend. Each test calls bridge methods directly with a
 * callback id. It then reads the answer for that id through callback as a pair of status letter
 * and body: S for success, E for error. open starts a fresh home page before every test, and stop
 * shuts the server down after it. serve must run before any call that reaches the network, because
 * it queues the responses and points GlobalConfig.SERVER_URL at the server.
 */
package net.alvedor.jmq.mobileapp

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import com.google.zxing.client.android.Intents
import com.ixmelix.plus.Pay
import com.ixmelix.plus.wxapi.WXPayEntryActivity
import com.journeyapps.barcodescanner.CaptureActivity
import com.tencent.mm.opensdk.modelpay.PayResp
import com.tencent.smtt.sdk.ValueCallback
import com.tencent.smtt.sdk.WebChromeClient
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import net.alvedor.jmq.mobileapp.activity.AppIndexView
import net.alvedor.jmq.mobileapp.activity.ChatNotificationActivity
import net.alvedor.jmq.mobileapp.activity.JmqApi
import net.alvedor.jmq.mobileapp.activity.WebChromeClientEx
import net.alvedor.jmq.mobileapp.activity.WebPageActivity
import net.alvedor.jmq.mobileapp.service.ImServiceAction
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okio.Buffer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class JmqApiTest {
    /**
     * JUnit makes a new instance for each test, so each test gets its own server and its own
     * response queue.
     */
    private val server = MockWebServer()
    private lateinit var page: WebPageActivity
    private lateinit var api: JmqApi
    /**
     * A getter, so each use fetches the preferences file named config, where login state, the
     * token and the current organization are checked.
     */
    private val prefs get() = app.getSharedPreferences("config", 0)

    @Before
    fun open() {
        // Every test starts from a home page whose option is {"k":1}; navigation reads it back
        // through getPageOption.
        page = start(WebPageActivity::class.java, page("home", """{"k":1}"""))
        api = bridge(page) as JmqApi
    }

    @After
    fun stop() = server.shutdown()

    /**
     * Responses are handed out in queue order, one per request, so tests enqueue them in the order
     * their calls will be made.
     */
    private fun serve(vararg responses: MockResponse) {
        responses.forEach { server.enqueue(it) }
        // server.url("") ends in a slash; trimming it keeps appended paths such as /icon/demo.png
        // to a single slash.
        GlobalConfig.SERVER_URL = server.url("").toString().trimEnd('/')
    }

    /**
     * Parses the callback body as JSON and takes its numeric code: scan answers 2 when camera
     * permission is missing and 1 when the scan is cancelled.
     */
    private fun code(id: String) = JSONObject(callback(page, id).second).getInt("code")

    @Test
    fun loginThenLogout() {
        // The login response carries an API server URL and the message server's host and port.
        serve(MockResponse().setBody("""{"data":{"apiServerUrl":"http://a","messageServer":{"host":"127.0.0.1","port":9002}}}"""))
        api.login("tok", "in")
        assertEquals("S" to "{}", callback(page, "in"))
        assertTrue(prefs.getBoolean("is_login", false))
        assertEquals("tok", prefs.getString("token", null))
        // The token goes out in a header named token on the login request.
        assertEquals("tok", server.takeRequest().getHeader("token"))
        // A successful login also starts the push service with the create-connection command and
        // stores the token in the provider under TOKEN.
        assertEquals(ImServiceAction.ACTION_CREATE_CIM_CONNECTION, shadowOf(app).nextStartedService.action)
        assertEquals("tok", ProviderUtils.getString(app, "TOKEN"))
        api.logout("out")
        assertEquals("S" to "{}", callback(page, "out"))
        assertFalse(prefs.getBoolean("is_login", true))
    }

    @Test
    fun loginRejectedByServerAnswersE() {
        serve(MockResponse().setResponseCode(401))
        api.login("bad", "in")
        // A 401 on login answers E with an empty body, shows a toast and leaves is_login false.
        assertEquals("E" to "", callback(page, "in"))
        assertEquals("登录失败,服务器配置错误", ShadowToast.getTextOfLatestToast())
        assertFalse(prefs.getBoolean("is_login", true))
    }

    @Test
    fun settings() {
        api.setConfigItem("k", "v")
        assertEquals("v", api.getConfigItem("k", "d"))
        // A key that was never set falls back to the default passed in.
        assertEquals("d", api.getConfigItem("none", "d"))
        // These four getters answer straight from string resources.
        assertEquals(app.getString(R.string.show_privacy_policy), api.showPrivacyPolicy())
        assertEquals(app.getString(R.string.privacy_policy_url), api.getPrivacyPolicyUrl())
        assertEquals(app.getString(R.string.contact_phone), api.getContactPhone())
        assertEquals(app.getString(R.string.online_url), api.getServerUrl())
        api.setCurrentOrganization("org1")
        assertEquals("org1", api.getCurrentOrganization())
        // The current organization is also persisted in the config preferences.
        assertEquals("org1", prefs.getString("currentOrganization", null))
    }

    @Test
    fun navigation() {
        assertEquals("""{"k":1}""", api.getPageOption())
        // navTo starts a WebPageActivity that carries pageCode and option as extras, while the
        // chat_notification code opens ChatNotificationActivity instead.
        api.navTo("detail", """{"id":2}""")
        val detail = nextStarted()
        assertEquals(WebPageActivity::class.java.name, detail.component!!.className)
        assertEquals("detail", detail.getStringExtra("pageCode"))
        assertEquals("""{"id":2}""", detail.getStringExtra("option"))
        api.navTo("chat_notification", "{}")
        assertEquals(ChatNotificationActivity::class.java.name, nextStarted().component!!.className)
        val other = start(WebPageActivity::class.java, page("other"))
        (bridge(other) as JmqApi).navBack()
        // navBack finishes the page whose bridge it was called on, here the second page.
        assertTrue(other.isFinishing)
        // navReplace starts the new page and also finishes the current one.
        api.navReplace("list", "{}")
        assertEquals("list", nextStarted().getStringExtra("pageCode"))
        assertTrue(page.isFinishing)
    }

    @Test
    fun backKeyRules() {
        // On the home page, back moves the task to the back and keeps the activity alive.
        page.onBackPressed()
        assertTrue(shadowOf(page).isTaskMovedToBack)
        assertFalse(page.isFinishing)

        val login = start(WebPageActivity::class.java, page("login"))
        login.onBackPressed()
        // On the login page, the first back press only shows a toast.
        assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast())
        assertFalse(login.isFinishing)
        val miniApp = start(AppIndexView::class.java, Intent().putExtra("appCode", "demo"))
        // The second press exits with status 0 and finishes the page. An open mini-app view is
        // closed as well.
        assertEquals(0, exitStatus { login.onBackPressed() })
        assertTrue(login.isFinishing)
        waitFor("app_exit to close the mini-app") { miniApp.isFinishing }

        val chat = start(ChatNotificationActivity::class.java, page("chat_notification"))
        // Back on the chat notification page starts a home page and finishes itself.
        chat.onBackPressed()
        assertEquals("home", nextStarted().getStringExtra("pageCode"))
        assertTrue(chat.isFinishing)

        val inner = start(WebPageActivity::class.java, page("detail"))
        // Once the page is no longer the task root, back simply finishes it.
        shadowOf(inner).setIsTaskRoot(false)
        inner.onBackPressed()
        assertTrue(inner.isFinishing)
    }

    @Test
    fun httpGetAndPostSendHeadersAndAnswerTheBody() {
        // Four responses, used in order by the successful calls g, p, g2 and p2. The failing calls
        // send no request, which is why g2 still gets got2.
        serve(MockResponse().setBody("got"), MockResponse().setBody("posted"), MockResponse().setBody("got2"), MockResponse().setBody("posted2"))
        val url = server.url("/data")
        api.httpGet("""{"url":"$url","headers":{"X-A":"1"}}""", "g")
        assertEquals("S" to "got", callback(page, "g"))
        assertEquals("1", server.takeRequest().getHeader("X-A"))
        api.httpPost("""{"url":"$url","body":"{\"a\":1}","headers":{"X-B":"2"}}""", "p")
        assertEquals("S" to "posted", callback(page, "p"))
        val post = server.takeRequest()
        assertEquals("2", post.getHeader("X-B"))
        // The body string is sent as given, without being encoded again.
        assertEquals("""{"a":1}""", post.body.readUtf8())
        // A body that is not a string, or is absent, answers E before any request goes out.
        api.httpPost("""{"url":"$url","body":1}""", "b")
        assertEquals("E" to "body is not string", callback(page, "b"))
        api.httpPost("""{"url":"$url"}""", "b2")
        assertEquals("E" to "body is not string", callback(page, "b2"))
        // headers may be left out
        api.httpGet("""{"url":"$url"}""", "g2")
        assertEquals("S" to "got2", callback(page, "g2"))
        // An empty string counts as a valid body.
        api.httpPost("""{"url":"$url","body":""}""", "p2")
        assertEquals("S" to "posted2", callback(page, "p2"))
        // Without url, the call answers E naming the missing key.
        api.httpGet("{}", "u")
        assertEquals("E" to "config do not has url", callback(page, "u"))
    }

    @Test
    fun unauthorizedOpensTheLoginPageOnce() {
        // Two 401s: the first call opens the login page, and the second reaches the server but
        // must not open another one.
        serve(MockResponse().setResponseCode(401), MockResponse().setResponseCode(401))
        val url = server.url("/data")
        api.httpGet("""{"url":"$url","headers":{}}""", "a")
        assertEquals("login", nextStarted().getStringExtra("pageCode"))
        api.httpPost("""{"url":"$url","body":"","headers":{}}""", "b")
        // Waiting for both requests and then pausing briefly gives the second 401 time to be
        // handled before the check that no second login page was started.
        server.takeRequest()
        server.takeRequest()
        Thread.sleep(300)
        idle()
        assertNull(shadowOf(app).nextStartedActivity)
    }

    @Test
    fun miniAppsAreSavedDownloadedAndOpened() {
        // updateAppInfo stores the mini-app by its code; getAppInfo returns only version and icon,
        // as JSON.
        api.updateAppInfo("""{"code":"demo","version":"1.0","name":"Demo","icon":"demo.png"}""")
        assertEquals("""{"version":"1.0","icon":"demo.png"}""", api.getAppInfo("demo"))

        val zip = ByteArrayOutputStream()
        ZipOutputStream(zip).use {
            // The third entry points two folders up. Unpacked under app_file/demo, it would land
            // at files/evil.txt, which must not happen.
            for ((name, text) in listOf("index.html" to "<html>", "js/app.js" to "x", "../../evil.txt" to "bad")) {
                it.putNextEntry(ZipEntry(name))
                it.write(text.toByteArray())
            }
        }
        // The icon is served first and the zip second, matching the order of the two downloads
        // below.
        serve(MockResponse().setBody("PNG"), MockResponse().setBody(Buffer().write(zip.toByteArray())))
        api.downloadAppIcon("demo.png", "i")
        assertEquals("S" to "{}", callback(page, "i"))
        // Icons are fetched from /icon/<name> and saved under filesDir with the same name.
        assertEquals("/icon/demo.png", server.takeRequest().path)
        assertEquals("PNG", File(app.filesDir, "demo.png").readText())
        api.downloadApp("demo", "d")
        assertEquals("S" to "{}", callback(page, "d"))
        // The zip comes from the application file endpoint and is unpacked into
        // files/app_file/<code>, keeping subfolders such as js/.
        assertEquals("/api/application/demo/app_file?type=zip", server.takeRequest().path)
        val dir = File(app.filesDir, "app_file/demo")
        assertEquals("<html>", File(dir, "index.html").readText())
        assertEquals("x", File(dir, "js/app.js").readText())
        assertFalse(File(app.filesDir, "evil.txt").exists())

        // openApp starts AppIndexView with code, parameter and token as extras; MiniAppTest starts
        // the view the same way.
        api.openApp("demo", "p=1", "tok")
        val open = nextStarted()
        assertEquals(AppIndexView::class.java.name, open.component!!.className)
        assertEquals(listOf("demo", "p=1", "tok"), listOf("appCode", "appParam", "appToken").map { open.getStringExtra(it) })
    }

    @Test
    fun failedDownloadsAnswerE() {
        val zip = ByteArrayOutputStream()
        ZipOutputStream(zip).use {
            it.putNextEntry(ZipEntry("index.html"))
            it.write(ByteArray(4096) { i -> i.toByte() })
        }
        // Responses in order: a 500 for d1, a zip cut to 200 bytes for d2, and a 401 for the icon.
        serve(MockResponse().setResponseCode(500), MockResponse().setBody(Buffer().write(zip.toByteArray().copyOf(200))),
            MockResponse().setResponseCode(401))
        api.downloadApp("demo", "d1")
        assertEquals("E" to "下载失败", callback(page, "d1"))
        // A failed download leaves no demo.zip behind in filesDir.
        assertFalse(File(app.filesDir, "demo.zip").exists())
        api.downloadApp("demo", "d2")
        // The truncated archive also ends in E, so a broken zip is reported like a failed request.
        assertEquals("E" to "下载失败", callback(page, "d2"))
        api.downloadAppIcon("demo.png", "i")
        assertEquals("E" to "下载失败", callback(page, "i"))
        // A 401 on the icon download opens the login page too.
        assertEquals("login", nextStarted().getStringExtra("pageCode"))
    }

    @Test
    fun scanAnswersByPermissionAndResult() {
        // Without camera permission, scan answers at once with code 2.
        api.scan("{}", "s0")
        assertEquals(2, code("s0"))
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        // With permission, scan starts the zxing CaptureActivity, and the scanned text comes back
        // in the result field.
        api.scan("""{"format":"QR_CODE"}""", "s1")
        val scan = nextStarted()
        assertEquals(CaptureActivity::class.java.name, scan.component!!.className)
        shadowOf(page).receiveResult(scan, Activity.RESULT_OK, Intent().putExtra(Intents.Scan.RESULT, "hello"))
        assertEquals("hello", JSONObject(callback(page, "s1").second).getString("result"))
        api.scan("{}", "s2")
        // A cancelled scan answers with code 1.
        shadowOf(page).receiveResult(nextStarted(), Activity.RESULT_CANCELED, null)
        assertEquals(1, code("s2"))
    }

    @Test
    fun deviceIntents() {
        // callPhone opens the dialer with a tel: URI; it does not place the call.
        api.callPhone("123")
        val dial = nextStarted()
        assertEquals(Intent.ACTION_DIAL, dial.action)
        assertEquals("tel:123", dial.dataString)
        api.gotoNotificationSetting()
        val settings = nextStarted()
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, settings.action)
        assertEquals(app.packageName, settings.getStringExtra(Settings.EXTRA_APP_PACKAGE))
        assertTrue(api.getEnabledNotification())
        // exit on the page bridge ends the process with status 0.
        assertEquals(0, exitStatus { api.exit() })
    }

    @Test
    fun fileChooserHandsThePickBack() {
        val picked = mutableListOf<List<Uri>>()
        // Fixed chooser parameters; createIntent supplies the picker intent that the chooser
        // starts.
        val params = object : WebChromeClient.FileChooserParams() {
            override fun getMode() = MODE_OPEN
            override fun getAcceptTypes() = arrayOf("*/*")
            override fun isCaptureEnabled() = false
            override fun getTitle() = null
            override fun getFilenameHint() = null
            override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT)
        }
        // Runs twice: once with a picked URI, and once with no data, which must deliver an empty
        // array to the callback.
        for (result in listOf(Intent().setData(Uri.parse("content://x/1")), null)) {
            // onShowFileChooser returns true to take over the request, then feeds the chosen URIs
            // to the callback when the result arrives.
            assertTrue(WebChromeClientEx(page).onShowFileChooser(null, ValueCallback { picked += it.toList() }, params))
            shadowOf(page).receiveResult(nextStarted(), Activity.RESULT_OK, result)
        }
        assertEquals(listOf(listOf(Uri.parse("content://x/1")), listOf()), picked)
    }

    @Test
    fun payAnswersEWithoutPayInstanceAndWeChatResultsOpenPayResult() {
        // Without a pay instance, a pay request answers E at once.
        GlobalConfig.payInstance = null
        api.requestPay("""{"package":"p","partnerId":"p","prepayId":"p","sign":"s","timestamp":"1","nonceStr":"n","appId":"wx"}""", "pay")
        assertEquals("E" to "支付失败", callback(page, "pay"))

        GlobalConfig.payInstance = Pay().apply { init(app) }
        // WeChat's errCode values for success, error and user cancel (0, -1 and -2) map to codes
        // 0, 1 and 2.
        for ((errCode, code) in listOf(0 to 0, -1 to 1, -2 to 2)) {
            val entry = start(WXPayEntryActivity::class.java)
            entry.onResp(PayResp().apply { this.errCode = errCode })
            // The code travels in the entry activity's pageOption JSON, and the entry loads the
            // bundled pay_result.html.
            assertEquals(code, JSONObject(entry.pageOption).getInt("code"))
            assertEquals("file:///android_asset/pay_result.html", webView(entry).lastLoadedUrl)
        }
    }
}
