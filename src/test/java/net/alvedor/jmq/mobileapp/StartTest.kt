package net.alvedor.jmq.mobileapp

import org.robolectric.RobolectricTestRunner
import net.alvedor.jmq.mobileapp.activity.JmqApi
import net.alvedor.jmq.mobileapp.activity.MainActivity
import net.alvedor.jmq.mobileapp.activity.WebPageActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(RobolectricTestRunner::class)
class StartTest {

    @Test
    fun launchWithoutLoginOpensLoginPage() {
        start(MainActivity::class.java)
        val intent = nextStarted()
        assertEquals(WebPageActivity::class.java.name, intent.component!!.className)
        assertEquals("login", intent.getStringExtra("pageCode"))
        assertEquals("{}", intent.getStringExtra("option"))
        val page = start(WebPageActivity::class.java, intent)
        assertEquals("file:///android_asset/login.html", webView(page).lastLoadedUrl)
        assertTrue(webView(page).getJavascriptInterface("_jmq") is JmqApi)
    }
}
