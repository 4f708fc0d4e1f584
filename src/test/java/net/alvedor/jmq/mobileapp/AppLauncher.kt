package net.alvedor.jmq.mobileapp

import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import com.tencent.smtt.sdk.WebView
import net.alvedor.jmq.mobileapp.activity.JmqApi
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

/**
 * The app's start here: Robolectric is the host, and this plays the host's part. It starts the
 * activity that the manifest names MAIN/LAUNCHER with the real Application, runs the main looper and
 * starts each activity and service that the app asks for, printing each (class, extras, the URL a
 * page loads, the script it runs, the notifications posted) until nothing more comes for
 * -Dquiet seconds (10), five minutes at most. Left out of the test run; README: how to start.
 * -Dlogin=<token>: on the login page, calls _jmq.login(token) the way the page's script would.
 */
@RunWith(RobolectricTestRunner::class)
class AppLauncher {
    /**
     * Holds the URL and script last printed for each activity, so only changes get printed.
     */
    private val pages = mutableMapOf<Activity, Pair<String?, String?>>()
    private val services = mutableMapOf<String, ServiceController<Service>>()
    /**
     * Time of the last printed line. The quiet period counts from here, and so does the
     * five-minute cap set at the start of run().
     */
    private var last = System.currentTimeMillis()

    private fun say(line: String) {
        println("[app] $line")
        last = System.currentTimeMillis()
    }

    private fun describe(intent: Intent) =
        "${intent.component?.className ?: ""} ${intent.action ?: ""} ${intent.data ?: ""} " +
            (intent.extras?.keySet()?.associateWith { intent.extras!!.get(it) } ?: "{}")

    private fun startActivity(intent: Intent) {
        say("activity ${describe(intent)}")
        // Intents without a component are printed but not started.
        val cls = intent.component?.let { Class.forName(it.className) } ?: return
        @Suppress("UNCHECKED_CAST")
        val activity = Robolectric.buildActivity(cls as Class<Activity>, intent).setup().get()
        val login = System.getProperty("login")
        if (login != null && intent.getStringExtra("pageCode") == "login") {
            // Throws if a login page has no x5_view or no "_jmq" interface.
            val bridge = web(activity)!!.getJavascriptInterface("_jmq") as JmqApi
            // Runs on its own thread, not the main looper, which is where a JavaScript bridge call
            // arrives.
            Thread { bridge.login(login, "launcher-login") }.start()
        }
        // Starts as nothing seen, so the next pass prints the page's first URL and script.
        pages[activity] = null to null
    }

    /**
     * This is the system WebView behind the X5 view; its shadow records URLs and scripts. It is
     * null for activities without x5_view, and those are skipped.
     */
    private fun web(activity: Activity) = activity.findViewById<WebView>(R.id.x5_view)
        ?.let { shadowOf(it.view as android.webkit.WebView) }

    @Test
    fun run() {
        val quiet = System.getProperty("quiet", "10").toLong() * 1000
        val end = last + 300_000
        val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName)
        // Takes the first MAIN/LAUNCHER activity of this package. first() throws if there is none.
        val main = app.packageManager.queryIntentActivities(launcher, 0).first().activityInfo
        say("application ${app.javaClass.name} package ${app.packageName}")
        startActivity(launcher.setClassName(app, main.name))
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        val shown = mutableSetOf<Notification>()
        var id = 0
        // Stops after quiet ms without a printed line, or five minutes after start, whichever
        // comes first.
        while (System.currentTimeMillis() - last < quiet && System.currentTimeMillis() < end) {
            idle()
            shadowOf(app).nextStartedActivity?.let { startActivity(it) }
            shadowOf(app).nextStartedService?.let {
                say("service ${describe(it)}")
                // a running service gets the command itself, as on a device
                @Suppress("UNCHECKED_CAST")
                val service = services.getOrPut(it.component!!.className) {
                    Robolectric.buildService(Class.forName(it.component!!.className) as Class<Service>, it).create()
                }
                // One controller per service class, created once. Each command gets a fresh start
                // id, starting at 1.
                service.withIntent(it).startCommand(0, ++id)
            }
            for ((activity, seen) in pages) {
                val web = web(activity) ?: continue
                val (url, script) = seen
                if (web.lastLoadedUrl != url) say("page ${activity.javaClass.simpleName} loads ${web.lastLoadedUrl}")
                if (web.lastEvaluatedJavascript != script) say("script ${web.lastEvaluatedJavascript}")
                pages[activity] = web.lastLoadedUrl to web.lastEvaluatedJavascript
            }
            // Set.add is false for notifications already printed, so each one prints once.
            notifications.allNotifications.filter { shown.add(it) }.forEach {
                say("notification ${it.channelId} ${it.extras.getCharSequence(Notification.EXTRA_TEXT)} ${it.contentIntent?.let { i -> describe(shadowOf(i).savedIntent) }}")
            }
            // Gives socket and network threads time to work between looper runs.
            Thread.sleep(50)
        }
        say("nothing more for ${quiet / 1000} s: stop")
    }
}
