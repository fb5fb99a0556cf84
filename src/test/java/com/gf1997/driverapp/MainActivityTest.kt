/*
 * Starts MainActivity the way the launcher does, under Robolectric, with WorkManager replaced by
 * its test version on a SynchronousExecutor. It checks that start-up loads the dashboard URL,
 * installs the bridge, creates the high-importance channel, asks for the notification permission,
 * and enqueues a single poll job. It also checks pull-to-refresh and the clipboard bridge. The
 * test database is closed after each test, so each test sees only the work it enqueued itself.
 */
package com.gf1997.driverapp

import android.Manifest
import android.app.NotificationManager
import android.content.ClipData
import android.content.ClipboardManager
import android.webkit.WebView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.work.Configuration
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        // The test WorkManager lets DriverPollWorker.schedule enqueue work here. The synchronous
        // executor lets the test read that work's state right away.
        WorkManagerTestInitHelper.initializeTestWorkManager(
            app, Configuration.Builder().setExecutor(SynchronousExecutor()).build()
        )
    }

    @After
    fun tearDown() = WorkManagerTestInitHelper.closeWorkDatabase()

    /** Starts MainActivity as the launcher does. */
    private fun launch(): MainActivity {
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        // This also shows that the manifest's launcher entry resolves to MainActivity.
        assertEquals(MainActivity::class.java.name, intent.component!!.className)
        // setup() takes the activity through onCreate, onStart and onResume.
        return Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
    }

    private fun pollWork() =
        WorkManager.getInstance(app).getWorkInfosForUniqueWork("driver-poll-fallback").get()

    @Test
    fun startShowsDashboardCreatesChannelAndSchedulesPollOnce() {
        val activity = launch()
        val web = shadowOf(activity.findViewById<WebView>(R.id.webView))
        assertEquals(DriverPollWorker.BASE_URL, web.lastLoadedUrl)
        assertTrue(web.getJavascriptInterface("Android") is WebAppInterface)
        val channel = app.getSystemService(NotificationManager::class.java)
            .getNotificationChannel("driverapp_updates_v3")
        assertEquals(NotificationManager.IMPORTANCE_HIGH, channel.importance)
        // This holds only when the test SDK is 33 or higher, because onCreate asks for the
        // permission only from that level.
        assertArrayEquals(
            arrayOf(Manifest.permission.POST_NOTIFICATIONS),
            shadowOf(activity).lastRequestedPermission.requestedPermissions
        )
        val poll = pollWork().single()
        assertEquals(WorkInfo.State.ENQUEUED, poll.state)

        launch()
        // A second launch leaves the same job in place instead of adding or replacing one.
        assertEquals(poll.id, pollWork().single().id)
    }

    @Test
    fun pullingDownReloadsAndTheLoadedPageStopsTheSpinner() {
        val activity = launch()
        val swipe = activity.findViewById<SwipeRefreshLayout>(R.id.swipeRefresh)
        val web = activity.findViewById<WebView>(R.id.webView)
        // Robolectric draws no frames, so the spinner's animation never ends and calls the refresh
        // listener: the test calls it as that end does.
        swipe.isRefreshing = true
        // This reads the listener from SwipeRefreshLayout's private field mListener, so the test
        // depends on that internal name.
        val listener = SwipeRefreshLayout::class.java.getDeclaredField("mListener")
            .apply { isAccessible = true }.get(swipe) as SwipeRefreshLayout.OnRefreshListener
        listener.onRefresh()
        assertEquals(1, shadowOf(web).reloadInvocations)
        shadowOf(web).webViewClient.onPageFinished(web, DriverPollWorker.BASE_URL)
        // The spinner turned on above is turned off by onPageFinished, not by the reload call
        // itself.
        assertFalse(swipe.isRefreshing)
    }

    @Test
    fun pageReadsClipboardThroughTheBridge() {
        val web = launch().findViewById<WebView>(R.id.webView)
        val bridge = shadowOf(web).getJavascriptInterface("Android") as WebAppInterface
        // With nothing on the clipboard, the bridge returns an empty string.
        assertEquals("", bridge.getClipboardText())
        app.getSystemService(ClipboardManager::class.java)
            .setPrimaryClip(ClipData.newPlainText("route", "Маршрут 42"))
        assertEquals("Маршрут 42", bridge.getClipboardText())
    }
}
