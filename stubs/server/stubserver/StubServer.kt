// Stand-in for the app's https hosts (weather-api, weather-station, weather-app and
// weather-service .example), which can't be had here. It listens on 127.0.0.1:443; the build's
// hosts file (-Djdk.net.hosts.file) maps the four names there and its trust store
// (-Djavax.net.ssl.trustStore) trusts the certificate that build/test-tls.sh makes.
//   GET  .../<name>[.php]                  -> <data folder>/<name>.json, 404 when missing
//   POST .../register_subscriber.php       -> keeps the subscriber by subscriber_uuid
// The data folder is the setting stub.data (default stubs/data, the sample set).
package stubserver

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetSocketAddress
import java.security.KeyStore
import java.util.concurrent.ConcurrentHashMap
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import org.json.JSONObject

open class StubServer(
    val dataDir: File = configuredData,
    keyStore: File = File("target/tls/server.p12")
) {
    /** Registered subscribers by subscriber_uuid. */
    val subscribers = ConcurrentHashMap<String, JSONObject>()

    private val server = HttpsServer.create(InetSocketAddress("127.0.0.1", 443), 0)

    init {
        val pass = "changeit".toCharArray()
        val keys = KeyStore.getInstance("PKCS12").apply { keyStore.inputStream().use { load(it, pass) } }
        val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keys, pass) }
        server.httpsConfigurator = HttpsConfigurator(SSLContext.getInstance("TLS").apply { init(kmf.keyManagers, null, null) })
        server.createContext("/") { exchange ->
            exchange.use {
                val name = it.requestURI.path.substringAfterLast('/').removeSuffix(".php")
                when {
                    it.requestMethod == "POST" && name == "register_subscriber" ->
                        register(JSONObject(it.requestBody.readBytes().toString(Charsets.UTF_8)), it)
                    it.requestMethod == "GET" && File(dataDir, "$name.json").isFile ->
                        reply(it, 200, File(dataDir, "$name.json").readText())
                    else -> reply(it, 404, "{\"ok\":false,\"message\":\"not found\"}")
                }
            }
        }
    }

    fun start() = apply { server.start() }

    fun stop() = server.stop(0)

    companion object {
        /** The data folder that the setting stub.data names, else the sample set. */
        val configuredData = File(System.getProperty("stub.data") ?: "stubs/data")
    }

    open fun register(body: JSONObject, exchange: HttpExchange) {
        val uuid = body.optString("subscriber_uuid", "")
        if (uuid.isBlank()) {
            reply(exchange, 400, JSONObject().put("ok", false).put("message", "subscriber_uuid mancante").toString())
            return
        }
        val subscriber = subscribers.getOrPut(uuid) {
            JSONObject().put("subscriber_uuid", uuid).put("is_active", true).put(
                "preferences", JSONObject()
                    .put("bulletin_mode", "both").put("forecast_days", 3).put("detail_mode", "daily")
                    .put("alerts_enabled", true).put("alert_info_enabled", true).put("alert_yellow_enabled", true)
                    .put("alert_orange_enabled", true).put("alert_red_enabled", true)
            )
        }
        subscriber.put("push_token", body.opt("push_token") ?: JSONObject.NULL)
            .put("app_version", body.optString("app_version", ""))
        reply(exchange, 200, JSONObject().put("ok", true).put("subscriber", subscriber).toString())
    }

    protected fun reply(exchange: HttpExchange, code: Int, body: String) {
        val bytes = body.toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        exchange.sendResponseHeaders(code, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }
}
