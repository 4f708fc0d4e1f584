package net.alvedor.jmq.mobileapp

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.util.Base64
import com.tencent.smtt.sdk.WebView
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowWebView

val app get() = RuntimeEnvironment.getApplication()

fun idle() = shadowOf(Looper.getMainLooper()).idle()

/** Runs the main looper until cond holds, as the device would while other threads work. */
fun waitFor(what: String, millis: Long = 10000, cond: () -> Boolean) {
    val end = System.currentTimeMillis() + millis
    while (true) {
        idle()
        if (cond()) return
        assertTrue("timed out waiting for $what", System.currentTimeMillis() < end)
        Thread.sleep(20)
    }
}

/** Starts an activity the way the system does for the intent the app sent. */
fun <T : Activity> start(cls: Class<T>, intent: Intent = Intent(app, cls)): T =
    Robolectric.buildActivity(cls, intent.setClass(app, cls)).setup().get()

fun page(pageCode: String, option: String = "{}") =
    Intent().putExtra("pageCode", pageCode).putExtra("option", option)

fun bridge(activity: Activity): Any = webView(activity).getJavascriptInterface("_jmq")

fun webView(activity: Activity): ShadowWebView =
    shadowOf(activity.findViewById<WebView>(R.id.x5_view).view as android.webkit.WebView)

fun nextStarted(): Intent {
    var intent: Intent? = null
    waitFor("an activity to start") { shadowOf(app).nextStartedActivity.also { intent = it } != null }
    return intent!!
}

/** Waits for onJmqCallback(id, ...) and returns its result and decoded message. */
fun callback(activity: Activity, id: String): Pair<String, String> {
    val found = Regex("onJmqCallback\\('${Regex.escape(id)}','(\\w)','([^']*)'\\)")
    var match: MatchResult? = null
    waitFor("callback $id") { webView(activity).lastEvaluatedJavascript?.let { found.find(it) }.also { match = it } != null }
    return match!!.groupValues[1] to String(Base64.decode(match!!.groupValues[2], Base64.DEFAULT))
}

/** Runs block, which ends the process: returns the status it exits with, keeping the process. */
@Suppress("DEPRECATION", "removal")
fun exitStatus(block: () -> Unit): Int {
    var status: Int? = null
    System.setSecurityManager(object : SecurityManager() {
        override fun checkPermission(perm: java.security.Permission) {}
        override fun checkExit(code: Int) {
            status = code
            throw SecurityException("exit $code")
        }
    })
    try {
        block()
    } catch (e: SecurityException) {
    } finally {
        System.setSecurityManager(null)
    }
    return status!!
}
