package net.alvedor.jmq.mobileapp

import android.app.NotificationManager
import android.content.Intent
import android.net.Uri
import com.ixmelix.plus.Pay
import net.alvedor.jmq.mobileapp.activity.JmqApi
import net.alvedor.jmq.mobileapp.activity.MainActivity
import net.alvedor.jmq.mobileapp.activity.RouteActivity
import net.alvedor.jmq.mobileapp.activity.WebPageActivity
import net.alvedor.jmq.mobileapp.service.ImMessageService
import net.alvedor.jmq.mobileapp.service.ImServiceAction
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class StartTest {
    private val server = MockWebServer()

    @After
    fun stop() = server.shutdown()

    private fun login(token: String) {
        app.getSharedPreferences("config", 0).edit().putBoolean("is_login", true).putString("token", token).commit()
        GlobalConfig.SERVER_URL = server.url("").toString().trimEnd('/')
    }

    @Test
    fun launchWithoutLoginOpensLoginPageAndLoadsPay() {
        assertTrue(app.getSystemService(NotificationManager::class.java).getNotificationChannel("NEW_MESSAGE_NOTIFICATION") != null)
        start(MainActivity::class.java)
        val intent = nextStarted()
        assertEquals(WebPageActivity::class.java.name, intent.component!!.className)
        assertEquals("login", intent.getStringExtra("pageCode"))
        assertEquals("{}", intent.getStringExtra("option"))
        val page = start(WebPageActivity::class.java, intent)
        assertEquals("file:///android_asset/login.html", webView(page).lastLoadedUrl)
        val bridge = webView(page).getJavascriptInterface("_jmq") as JmqApi

        // pay through the Pay that MainActivity loaded; WeChat itself is absent, nothing is paid
        assertTrue(GlobalConfig.payInstance is Pay)
        bridge.requestPay("""{"package":"Sign=WXPay","partnerId":"p","prepayId":"pp","sign":"s",
            "timestamp":"1","nonceStr":"n","appId":"wx1"}""", "pay")
        assertEquals("S" to "{}", callback(page, "pay"))
        assertEquals("wx1", GlobalConfig.payInstance!!.payAppId)
    }

    @Test
    fun savedLoginOpensHomeAndConnects() {
        server.enqueue(MockResponse().setBody("""{"data":{"name":"A"}}"""))
        server.enqueue(MockResponse().setBody(
            """{"data":{"apiServerUrl":"http://a/app","messageServer":{"host":"127.0.0.1","port":9001}}}"""))
        login("tok")
        start(MainActivity::class.java)
        assertEquals("home", nextStarted().getStringExtra("pageCode"))
        assertEquals("/api/session", server.takeRequest().path)
        val info = server.takeRequest()
        assertEquals("/api/server/server_info?type=wan", info.path)
        assertEquals("tok", info.getHeader("token"))
        assertEquals("http://a/app", GlobalConfig.APP_SERVER_URL)
        val service = shadowOf(app).nextStartedService
        assertEquals(ImMessageService::class.java.name, service.component!!.className)
        assertEquals(ImServiceAction.ACTION_CREATE_CIM_CONNECTION, service.action)
        assertEquals(9001, ProviderUtils.getInt(app, "PORT"))
    }

    @Test
    fun rejectedTokenOpensLoginWithToast() {
        server.enqueue(MockResponse().setResponseCode(401))
        login("old")
        start(MainActivity::class.java)
        assertEquals("login", nextStarted().getStringExtra("pageCode"))
        assertEquals("登录已失效,请重新登录!", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun unreachableServerOrFailedServerInfoOpensLogin() {
        server.enqueue(MockResponse().setBody("{}"))
        server.enqueue(MockResponse().setResponseCode(500))
        login("tok")
        start(MainActivity::class.java)
        assertEquals("login", nextStarted().getStringExtra("pageCode"))

        server.shutdown()
        start(MainActivity::class.java)
        assertEquals("login", nextStarted().getStringExtra("pageCode"))
    }

    @Test
    fun deepLinkReachesThePageOption() {
        val link = Uri.parse("${app.getString(R.string.url_scheme)}://x/mapp?appId=a1&appParam=p")
        start(RouteActivity::class.java, Intent(Intent.ACTION_VIEW, link))
        val restart = nextStarted()
        assertEquals(MainActivity::class.java.name, restart.component!!.className)
        start(MainActivity::class.java, restart)
        val option = JSONObject(nextStarted().getStringExtra("option")!!)
        assertEquals("""{"action":"openApp","appCode":"a1","appParam":"p"}""", option.toString())
    }
}
