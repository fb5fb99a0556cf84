/*
 * Loads BASE_URL into a WebView that runs JavaScript and exposes a WebAppInterface bridge to the
 * page as "Android". A pull gesture reloads the page, and the end of any page load hides the
 * spinner. onCreate then creates the notification channel and, on Android 13 and later, asks for
 * permission to post notifications. It schedules polling last, after the channel exists.
 */
package com.gf1997.driverapp

import android.Manifest
import android.app.Activity
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.pm.PackageManager
import android.graphics.Color
import android.media.AudioAttributes
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

/**
 * Старт приложения: дашборд водителя в WebView, канал уведомлений и фоновый опрос.
 */
class MainActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        val swipe = findViewById<SwipeRefreshLayout>(R.id.swipeRefresh)
        val web = findViewById<WebView>(R.id.webView)
        // The page's scripts and the "Android" bridge both need JavaScript turned on.
        web.settings.javaScriptEnabled = true
        // Navigation stays inside the WebView, so the site's login cookies land in the
        // CookieManager that DriverPollWorker reads.
        web.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView, url: String?) {
                // This runs after every load, including the first, so the spinner is cleared
                // whether or not a pull started the load.
                swipe.isRefreshing = false
            }
        }
        web.addJavascriptInterface(WebAppInterface(this), "Android")
        swipe.setOnRefreshListener { web.reload() }
        web.loadUrl(DriverPollWorker.BASE_URL)

        createUpdatesChannel()
        // Below Android 13, POST_NOTIFICATIONS is not a runtime permission, so there is nothing to
        // ask for.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) {
            requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 1)
        }
        // MainActivityTest launches twice and still finds a single unique poll job with the same
        // id.
        DriverPollWorker.schedule(this)
    }

    /** Канал, в который пишет DriverPollWorker: с Android 8 звук, вибрация и свет берутся отсюда. */
    private fun createUpdatesChannel() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        // Android fixes a channel's sound, vibration and lights once the channel is created. New
        // values for these need a new channel id, and the poll notifications must use that same
        // id.
        val channel = NotificationChannel(
            "driverapp_updates_v3",
            getString(R.string.channel_updates_name),
            NotificationManager.IMPORTANCE_HIGH
        ).apply {
            description = getString(R.string.channel_updates_desc)
            setSound(
                Uri.parse("android.resource://$packageName/${R.raw.ring_twice}"),
                AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION).build()
            )
            enableVibration(true)
            // The pattern alternates off and on: start at once, vibrate 250 ms, pause 200 ms,
            // vibrate 250 ms.
            vibrationPattern = longArrayOf(0, 250, 200, 250)
            enableLights(true)
            lightColor = Color.parseColor("#4a6cf7")
        }
        // Calling this again on a later launch with the same id leaves the existing channel's
        // settings as they are.
        getSystemService(NotificationManager::class.java).createNotificationChannel(channel)
    }
}
