/*
 * Checks subscriber registration. Each install keeps one uuid across launches, and a failed call
 * reports not ok. When the server is down or answers with an error page, a stored earlier answer
 * is returned instead.
 */
package it.zenlador.meteogesualdo

import com.sun.net.httpserver.HttpExchange
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import stubserver.StubServer

/** Subscriber registration: one persistent uuid, and the stored answer on failure. */
class RegistrationTest : AppTestBase() {
    private fun register() = runBlocking { SubscriberManager.registerSubscriber(app, null) }

    @Test
    fun theInstallRegistersWithOneUuidAndKeepsTheAnswer() {
        // With the server down, the first call fails but already uses the uuid that
        // getOrCreateSubscriberUuid returns.
        server.stop()
        val local = register()
        val uuid = SubscriberManager.getOrCreateSubscriberUuid(app)
        assertFalse(local.ok)
        assertEquals(uuid, local.subscriberUuid)

        server = StubServer(server.dataDir).start()
        launchHome()
        // Launching registers in the background, so the test waits for the stored timestamp.
        compose.waitUntil(30_000) { SubscriberManager.getLastRegisteredAt(app) > 0 }
        val first = SubscriberManager.getLastRegisteredAt(app)
        assertEquals(setOf(uuid), server.subscribers.keys)
        assertEquals("1.1.0", server.subscribers.getValue(uuid).getString("app_version"))

        // A second launch registers again with the same uuid.
        launchHome()
        compose.waitUntil(30_000) { SubscriberManager.getLastRegisteredAt(app) > first }
        assertEquals(setOf(uuid), server.subscribers.keys)

        // Once an answer is stored, a failed call returns it: ok, active, with default
        // preferences.
        server.stop()
        val stored = register()
        assertTrue(stored.ok)
        assertTrue(stored.isActive)
        assertEquals(uuid, stored.subscriberUuid)
        assertEquals(SubscriberPreferencesUi(), stored.preferences)
    }

    @Test
    fun anErrorPageKeepsTheStoredAnswer() {
        assertTrue(register().ok)
        server.stop()
        // The overridden register replies 502 with an HTML body.
        server = object : StubServer(server.dataDir) {
            override fun register(body: JSONObject, exchange: HttpExchange) = reply(exchange, 502, "<html>Bad Gateway</html>")
        }.start()
        assertTrue(register().ok)
    }
}
