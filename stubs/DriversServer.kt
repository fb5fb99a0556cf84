// Stand-in for the drivers' web server (DriverPollWorker.BASE_URL), which can't be had here. It
// serves what the app calls, GET /public/dashboard_state.php, from the dashboard state that its
// caller changes, through okhttp's MockWebServer as an HTTPS tunnel proxy. The JVM reaches it by
// settings (https.proxyHost/https.proxyPort and a trust store holding its own CA), so BASE_URL
// stays as it is. close() takes the settings back.
package com.gf1997.driverapp.stubs

import java.io.Closeable
import java.io.File
import java.security.KeyStore
import java.util.Collections
import java.util.UUID
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.mockwebserver.SocketPolicy
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import org.json.JSONArray
import org.json.JSONObject

class DriversServer : Closeable {
    /** The driver's dashboard as the site keeps it; callers change it between polls. */
    val dashboard: JSONObject = JSONObject()
        .put("active_route", JSONObject().put("stops", JSONArray()))
        .put("incoming", JSONArray())
        .put("sent", JSONArray())
        .put("workday_confirmed_today", 0)
    /** An HTTP status the site fails with, its body a JSON error; 0 while it works. */
    var failure = 0
    val server = MockWebServer()
    private val sessions = Collections.synchronizedSet(mutableSetOf<String>())
    private val trustStore = File.createTempFile("drivers-ca", ".p12")
    private val settings = mutableMapOf<String, String>()

    init {
        val ca = HeldCertificate.Builder().certificateAuthority(0).build()
        val site = HeldCertificate.Builder().addSubjectAlternativeName("drivers.example")
            .signedBy(ca).build()
        val tls = HandshakeCertificates.Builder().heldCertificate(site, ca.certificate).build()
        server.useHttps(tls.sslSocketFactory(), tunnelProxy = true)
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = answer(request)

            // Each connection opens with a CONNECT, after which the tunnel turns to TLS.
            override fun peek() = MockResponse().setSocketPolicy(SocketPolicy.UPGRADE_TO_SSL_AT_END)
        }
        server.start()
        KeyStore.getInstance("PKCS12").run {
            load(null, null)
            setCertificateEntry("drivers-ca", ca.certificate)
            trustStore.outputStream().use { store(it, PASSWORD.toCharArray()) }
        }
        settings["https.proxyHost"] = server.hostName
        settings["https.proxyPort"] = server.port.toString()
        settings["javax.net.ssl.trustStore"] = trustStore.path
        settings["javax.net.ssl.trustStoreType"] = "PKCS12"
        settings["javax.net.ssl.trustStorePassword"] = PASSWORD
        settings.forEach { (k, v) -> System.setProperty(k, v) }
    }

    /** Logs the driver in: the session cookie that the site sets, as CookieManager keeps it. */
    fun login(): String = "$COOKIE=" + UUID.randomUUID().toString().also { sessions += it }

    private fun answer(request: RecordedRequest): MockResponse {
        if (request.method == "CONNECT") {
            return MockResponse().setSocketPolicy(SocketPolicy.UPGRADE_TO_SSL_AT_END)
        }
        if (request.method != "GET" || request.path?.substringBefore('?') != PATH) {
            return MockResponse().setResponseCode(404)
        }
        if (failure != 0) {
            return MockResponse().setResponseCode(failure).setHeader("Content-Type", "application/json")
                .setBody(JSONObject().put("error", "HTTP $failure").toString())
        }
        val session = request.getHeader("Cookie").orEmpty().split(';').map { it.trim() }
            .firstOrNull { it.startsWith("$COOKIE=") }?.substringAfter('=')
        if (session == null || session !in sessions) {
            // Logged out: the site shows its login page.
            return MockResponse().setHeader("Content-Type", "text/html; charset=utf-8")
                .setBody("<html><body><form method=\"post\" action=\"/login.php\"></form></body></html>")
        }
        return MockResponse().setHeader("Content-Type", "application/json")
            .setBody(dashboard.toString())
    }

    override fun close() {
        server.shutdown()
        settings.keys.forEach { System.clearProperty(it) }
        trustStore.delete()
    }

    private companion object {
        const val PATH = "/public/dashboard_state.php"
        const val COOKIE = "PHPSESSID"
        const val PASSWORD = "drivers"
    }
}
