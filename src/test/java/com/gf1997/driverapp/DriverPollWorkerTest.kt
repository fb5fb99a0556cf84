/*
 * Runs DriverPollWorker one tick at a time against DriversServer, with the login cookie placed in
 * CookieManager for BASE_URL. Each tick clears the posted notifications, builds the worker with
 * TestListenableWorkerBuilder, and blocks on its result. So the list a tick returns holds only
 * that tick's notifications. The first tick after login only sets the dashboard that later ticks
 * compare against. Each test starts by running one tick to set that baseline, then changes the
 * server's dashboard, failure code or cookie.
 */
package com.gf1997.driverapp

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.provider.Settings
import android.webkit.CookieManager
import androidx.work.ListenableWorker.Result
import androidx.work.testing.TestListenableWorkerBuilder
import com.gf1997.driverapp.stubs.DriversServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DriverPollWorkerTest {
    private val app = RuntimeEnvironment.getApplication()
    private val notificationManager = app.getSystemService(NotificationManager::class.java)
    /**
     * JUnit makes a new instance for each test, so each test gets a new server with its own
     * sessions and dashboard. tearDown then clears the JVM proxy and trust-store properties that
     * the server set.
     */
    private val site = DriversServer()

    @After
    fun tearDown() = site.close()

    /** The WebView's login leaves the session cookie for BASE_URL. */
    private fun login(cookie: String = site.login()) =
        CookieManager.getInstance().setCookie(DriverPollWorker.BASE_URL, cookie)

    /** Runs one tick as WorkManager does: its result and the notifications that it posted. */
    private fun tick(): Pair<Result, List<Notification>> {
        // Without this, notifications from earlier ticks would still be in allNotifications.
        notificationManager.cancelAll()
        val result = TestListenableWorkerBuilder<DriverPollWorker>(app).build().startWork().get()
        return result to shadowOf(notificationManager).allNotifications
    }

    @Test
    fun changedDashboardPostsOneNotificationThatOpensTheApp() {
        val cookie = site.login()
        login(cookie)
        // The first tick has no earlier dashboard to compare against, and the second finds an
        // unchanged one, so neither notifies.
        assertEquals(Result.success() to emptyList<Notification>(), tick())
        assertEquals(Result.success() to emptyList<Notification>(), tick())

        // A new incoming item changes the dashboard, so the third tick posts exactly one
        // notification.
        site.dashboard.getJSONArray("incoming").put(JSONObject().put("id", 12).put("status", "new"))
        val (result, posted) = tick()
        assertEquals(Result.success(), result)
        val notification = posted.single()
        assertEquals("driverapp_updates_v3", notification.channelId)
        assertEquals(app.getString(R.string.notif_dashboard_changed),
            notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString())
        assertEquals(app.getString(R.string.notif_tap_to_open),
            notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        assertEquals(MainActivity::class.java.name,
            shadowOf(notification.contentIntent).savedIntent.component!!.className)

        // The server also records the CONNECT requests that open its tunnel, so this skips ahead
        // to the first GET, which comes from the first tick.
        val request = generateSequence { site.server.takeRequest() }.first { it.method == "GET" }
        assertEquals(cookie, request.getHeader("Cookie"))
        assertEquals("application/json", request.getHeader("Accept"))
        assertEquals("DriverAppWorker", request.getHeader("X-Requested-With"))
    }

    @Test
    fun ticksWithoutADashboardToCompareEndQuietly() {
        // No cookie: no request reaches the server.
        assertEquals(Result.success() to emptyList<Notification>(), tick())
        // With no cookie, the worker does not connect at all, not even for a CONNECT.
        assertEquals(0, site.server.requestCount)

        // The logged-out page is not JSON: success, and a change behind it notifies nothing.
        login()
        tick()
        // An unknown session id gets the HTML login page instead of JSON.
        login("PHPSESSID=expired")
        site.dashboard.put("workday_confirmed_today", 1)
        assertEquals(Result.success() to emptyList<Notification>(), tick())

        // JSON errors: an expired session ends quietly, a server error retries; neither notifies
        // nor replaces the last dashboard.
        login()
        // This tick stores a dashboard with workday_confirmed_today at 1.
        tick()
        site.failure = 401
        assertEquals(Result.success() to emptyList<Notification>(), tick())
        site.failure = 503
        assertEquals(Result.retry() to emptyList<Notification>(), tick())
        site.failure = 0
        // After the failures, the dashboard matches the one stored at the earlier tick. An empty
        // result shows that neither the 401 nor the 503 body replaced that stored dashboard.
        assertTrue(tick().second.isEmpty())

        // A server that can't be reached: retry.
        site.server.shutdown()
        assertEquals(Result.retry(), tick().first)
    }

    @Test
    fun onlyTheSignatureFieldsNotify() {
        val stop = JSONObject().put("client_id", 5).put("task_check", false)
        site.dashboard.getJSONObject("active_route").getJSONArray("stops").put(stop)
        login()
        tick()

        // A change to address or balance alone posts nothing.
        stop.put("address", "ул. Ленина, 1")
        site.dashboard.put("balance", 120)
        assertTrue(tick().second.isEmpty())

        // Flipping a stop's task_check is enough to notify, and so is changing
        // workday_confirmed_today on the next tick.
        stop.put("task_check", true)
        assertEquals(1, tick().second.size)
        site.dashboard.put("workday_confirmed_today", 1)
        assertEquals(1, tick().second.size)
    }

    @Test
    fun settingsActionOpensTheAppsSystemSettings() {
        login()
        tick()
        site.dashboard.put("workday_confirmed_today", 1)
        val action = tick().second.single().actions.single()
        assertEquals(app.getString(R.string.action_open_settings), action.title.toString())
        action.actionIntent.send()
        // Idling the main looper lets the PendingIntent's target run before the test checks which
        // activity was started.
        shadowOf(Looper.getMainLooper()).idle()
        val started = shadowOf(app).nextStartedActivity
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, started.action)
        assertEquals(Uri.parse("package:com.gf1997.driverapp"), started.data)
        // An activity started from a non-Activity context needs FLAG_ACTIVITY_NEW_TASK.
        assertTrue(started.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)

        // The receiver starts nothing for an action it does not handle.
        NotificationActionReceiver().onReceive(app, Intent("com.gf1997.driverapp.ACTION_OTHER"))
        assertNull(shadowOf(app).nextStartedActivity)
    }
}
