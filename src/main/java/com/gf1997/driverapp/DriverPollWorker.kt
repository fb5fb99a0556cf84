/*
 * Polls the dashboard state endpoint in the background with the WebView's session cookies, and
 * posts one generic notification whenever a hash of selected fields differs from the hash saved on
 * the previous poll. schedule enqueues the periodic job, and WorkManager then calls doWork on each
 * tick. doWork fetches and parses the JSON, signature reduces it to an MD5 hex string through
 * appendStops and appendIds, and notifyChange builds the alert. The last hash is kept in
 * SharedPreferences between ticks, so the first parsed response only sets a baseline.
 * NotificationActionReceiver handles the notification's settings action.
 */
package com.gf1997.driverapp

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.util.Log
import android.webkit.CookieManager
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ListenableWorker.Result
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import java.security.MessageDigest
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject

/**
 * WorkManager-фоллбек уведомлений об изменениях на дашборде.
 *
 * Стратегия:
 *  – Cookies нет или пустые: пропуск тика (return success).
 *  – Сеть недоступна: WorkManager сам отложит (Constraints).
 *  – Ошибка запроса: retry.
 *  – Ответ не JSON: success без retry.
 *  – Изменения нет (signature совпал): success.
 *  – Изменение (signature отличается): нотификация.
 *  Последняя signature сохраняется при каждом успешном разборе ответа.
 *
 * Signature строится по активному рейсу, входящим, отправленным и
 * workday_confirmed_today.
 */
class DriverPollWorker(
    appContext: Context,
    params: WorkerParameters
) : CoroutineWorker(appContext, params) {

    companion object {
        const val BASE_URL = "https://drivers.example"
        private const val WORK_NAME = "driver-poll-fallback"
        private const val PREF = "driverapp_worker"
        private const val KEY_SIG = "last_sig"
        private const val NOTIF_ID_BASE = 3000
        private const val TAG = "DriverPollWorker"

        /**
         * Расписание периодической проверки раз в 15 минут (минимум WorkManager),
         * только при наличии сети.
         */
        fun schedule(ctx: Context) {
            val c = Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build()
            val req = PeriodicWorkRequestBuilder<DriverPollWorker>(15, TimeUnit.MINUTES)
                .setConstraints(c)
                .build()
            // KEEP leaves an already enqueued job under the same unique name untouched, so calling
            // schedule on every app start does not restart the 15-minute period.
            WorkManager.getInstance(ctx)
                .enqueueUniquePeriodicWork(WORK_NAME, ExistingPeriodicWorkPolicy.KEEP, req)
        }
    }

    /**
     * The connect and read timeouts each bound one phase, and callTimeout caps the whole request
     * at 25 seconds. A timeout throws, and runCatching below turns that into retry.
     */
    private val http = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .callTimeout(25, TimeUnit.SECONDS)
        .build()

    override suspend fun doWork(): Result = withContext(Dispatchers.IO) {
        val cookies = CookieManager.getInstance().getCookie(BASE_URL)
            ?: return@withContext Result.success()  // не авторизован — тихий skip
        if (cookies.isBlank()) return@withContext Result.success()

        val req = Request.Builder()
            .url("$BASE_URL/public/dashboard_state.php")
            .header("Cookie", cookies)
            .header("Accept", "application/json")
            .header("X-Requested-With", "DriverAppWorker")
            .build()

        // An exception (network error, timeout), a missing body and a server error (5xx) lead to
        // retry. Any other failure status (an expired session) ends the tick quietly, and its error
        // body never becomes the signature. A non-JSON page ends at the success branch below.
        val body: String = runCatching {
            // use closes the response on every path, including the early returns out of
            // withContext.
            http.newCall(req).execute().use { resp ->
                if (resp.code >= 500) return@withContext Result.retry()
                if (!resp.isSuccessful) return@withContext Result.success()
                resp.body?.string()
            }
        }.getOrNull() ?: return@withContext Result.retry()

        // Text that is not a JSON object, such as HTML or a top-level array, fails to parse here.
        val json = runCatching { JSONObject(body) }.getOrNull()
            ?: return@withContext Result.success()  // не JSON — не ретраим

        val sig = signature(json)
        val prefs = applicationContext.getSharedPreferences(PREF, Context.MODE_PRIVATE)
        val prev = prefs.getString(KEY_SIG, null)
        // The new hash is written before the comparison, so one change produces one notification
        // and the next tick compares against the changed state.
        prefs.edit().putString(KEY_SIG, sig).apply()

        // Первый успешный poll — не шлём уведомление, пишем baseline.
        if (prev == null) return@withContext Result.success()
        if (prev == sig) return@withContext Result.success()

        // Сигнатура поменялась — общее уведомление без разбора, что именно изменилось.
        val title = applicationContext.getString(R.string.notif_dashboard_changed)
        notifyChange(title)
        Log.i(TAG, "WorkManager fallback fired notification")
        return@withContext Result.success()
    }

    private fun notifyChange(title: String) {
        val openIntent = Intent(applicationContext, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
        }
        // Request code 0 with FLAG_UPDATE_CURRENT makes every notification share one PendingIntent
        // for opening MainActivity. The flags above bring an existing MainActivity to the front
        // instead of stacking a new copy.
        val contentPI = PendingIntent.getActivity(
            applicationContext, 0, openIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        // Explicit broadcast to NotificationActionReceiver, whose ACTION_SETTINGS branch opens the
        // app's system settings page.
        val settingsPI = PendingIntent.getBroadcast(
            applicationContext, 0,
            Intent(applicationContext, NotificationActionReceiver::class.java)
                .setAction(NotificationActionReceiver.ACTION_SETTINGS),
            PendingIntent.FLAG_IMMUTABLE
        )
        val soundUri = Uri.parse(
            "android.resource://${applicationContext.packageName}/${R.raw.ring_twice}"
        )
        // From Android 8 on, sound, vibration, lights and importance come from the
        // driverapp_updates_v3 channel, and these builder values act only on older versions.
        val notif = NotificationCompat.Builder(applicationContext, "driverapp_updates_v3")
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(title)
            .setContentText(applicationContext.getString(R.string.notif_tap_to_open))
            .setStyle(NotificationCompat.BigTextStyle().bigText(
                "$title\n${applicationContext.getString(R.string.notif_tap_to_open)}"
            ))
            .setCategory(NotificationCompat.CATEGORY_MESSAGE)
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setLights(Color.parseColor("#4a6cf7"), 1000, 1000)
            .setSound(soundUri)
            .setVibrate(longArrayOf(0, 250, 200, 250))
            .setAutoCancel(true)
            .setContentIntent(contentPI)
            .addAction(0, applicationContext.getString(R.string.action_open_settings), settingsPI)
            .build()
        // The low 16 bits of the clock give ids from 3000 to 68535, so successive alerts usually
        // stack rather than replace each other. For example, millis ending in 0x1234 give 3000 +
        // 4660 = 7660.
        val id = NOTIF_ID_BASE + ((System.currentTimeMillis() and 0xFFFF).toInt())
        // Any exception from posting is swallowed, so doWork still reports success.
        runCatching { NotificationManagerCompat.from(applicationContext).notify(id, notif) }
    }

    private fun signature(o: JSONObject): String {
        val sb = StringBuilder()
        // The string depends on order. For example, one stop {client_id 7, task_check true,
        // task_pickup false}, one incoming {id 12, status "new"}, no sent key and workday 1 give
        // "|s=7:1:0,|i=12:new,|x=null|wd=1" before hashing.
        appendStops(sb, o.optJSONObject("active_route")?.optJSONArray("stops"))
        appendIds(sb, "i", o.optJSONArray("incoming"))
        appendIds(sb, "x", o.optJSONArray("sent"))
        sb.append("|wd=").append(o.optInt("workday_confirmed_today", 0))
        return md5(sb.toString())
    }

    /** Signature активного рейса из client_id + task_check + task_pickup. */
    private fun appendStops(sb: StringBuilder, stops: JSONArray?) {
        // A missing array writes "null", while an empty one writes nothing after "s=", so these
        // two cases hash differently.
        if (stops == null) { sb.append("|s=null"); return }
        sb.append("|s=")
        for (i in 0 until stops.length()) {
            // Entries that are not objects are skipped, and missing fields fall back to 0 and
            // false.
            val s = stops.optJSONObject(i) ?: continue
            sb.append(s.optInt("client_id", 0)).append(':')
                .append(if (s.optBoolean("task_check")) '1' else '0').append(':')
                .append(if (s.optBoolean("task_pickup"))  '1' else '0').append(',')
        }
    }

    /**
     * The key letter keeps the incoming and sent lists apart, so moving an id from one list to the
     * other changes the hash.
     */
    private fun appendIds(sb: StringBuilder, key: String, arr: JSONArray?) {
        if (arr == null) { sb.append("|").append(key).append("=null"); return }
        sb.append("|").append(key).append("=")
        for (i in 0 until arr.length()) {
            // Entries that are not objects are skipped; a missing id becomes 0 and a missing
            // status an empty string.
            val r = arr.optJSONObject(i) ?: continue
            sb.append(r.optInt("id", 0)).append(':')
                .append(r.optString("status", "")).append(',')
        }
    }

    private fun md5(s: String): String {
        val md = MessageDigest.getInstance("MD5")
        // Each byte, negative ones included, is printed as two lowercase hex digits, giving a
        // 32-character string.
        return md.digest(s.toByteArray(Charsets.UTF_8)).joinToString("") { b ->
            "%02x".format(b)
        }
    }
}
