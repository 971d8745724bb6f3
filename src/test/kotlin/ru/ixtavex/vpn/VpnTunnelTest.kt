/*
 * Drives the app end to end on loopback through AppHarness. Each test signs in against the stub
 * API, whose data is rewritten to list two servers. It then starts a server scan or a connect and
 * polls bridge calls until the expected state shows. The connect test also stands up an HTTPS
 * server that answers /generate_204 with 204, plus a UDP DNS server, both on loopback. It points
 * the tunnel's DNS through the ixtavex.tun.dns property and checks the tun that ShadowVpnBuilder
 * recorded.
 */
package ru.ixtavex.vpn

import android.app.Notification
import android.app.NotificationManager
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.security.KeyStore
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import kotlin.concurrent.thread
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The tunnel jobs through the bridge, the service and the engine, as the start command joins them. */
@RunWith(RobolectricTestRunner::class)
class VpnTunnelTest {
    private val loopback = InetAddress.getByName("127.0.0.1")
    /**
     * Never accepted from, but the OS completes TCP handshakes into its backlog, so a connect to
     * the DE server succeeds.
     */
    private val listener = ServerSocket(0, 50, loopback)
    /**
     * Binds a free port and closes it at once, leaving a port with no listener so the NL server's
     * connect fails.
     */
    private val closedPort = ServerSocket(0, 1, loopback).use { it.localPort }

    /** The stub's data with two servers: DE with a listener, NL without. */
    private fun signedIn(): AppHarness {
        val data = JSONObject(File("stubs/api-data.json").readText()).put("servers", JSONArray(listOf(
            "vless://0b5e2f4c-7a1d-4c1e-9f3a-2d6b8e4a1c01@localhost:${listener.localPort}?security=none#DE_Frankfurt",
            "vless://0b5e2f4c-7a1d-4c1e-9f3a-2d6b8e4a1c01@127.0.0.1:$closedPort?security=none#NL_Amsterdam")))
        // Deleted when the JVM exits.
        val file = File.createTempFile("api-data", ".json").apply { writeText(data.toString()); deleteOnExit() }
        return AppHarness(file).apply {
            // A subscription is needed before servers can be fetched: the stub API answers
            // /api/vpn/config with 403 while a user's time has run out.
            call("register", """["tunnel@b.example","secret"]""")
            call("activate_key", """["IXT-30-DAYS"]""")
        }
    }

    @Test fun scanGivesEachServersDelayOrFailureAndRegionAvailability() = signedIn().use { app ->
        assertTrue(app.call("ping_servers").getBoolean("running"))
        var checks = JSONObject()
        // Polls until both servers are checked and the scan has finished, keeping the last
        // response for the asserts below.
        assertTrue(app.waitFor { app.call("get_server_checks").also { checks = it }.getInt("checked") == 2 && !checks.getBoolean("running") })
        val servers = checks.getJSONArray("servers")
        assertTrue(servers.getJSONObject(0).getInt("ms") >= 0)
        assertTrue(servers.getJSONObject(0).getBoolean("available"))
        assertFalse(servers.getJSONObject(1).getBoolean("available"))
        val regions = checks.getJSONArray("regions")
        // Region ids match the name prefixes of the two links; NL is unavailable because its only
        // server failed.
        assertEquals(listOf("DE" to true, "NL" to false), (0 until regions.length()).map {
            regions.getJSONObject(it).let { r -> r.getString("id") to r.getBoolean("available") }
        })
        // The scan's engine is gone and the service has stopped itself.
        assertTrue(app.waitFor(10) { app.service == null })
    }

    @Test fun connectReachesConnectedAndDisconnectStopsTheService() = signedIn().use { app ->
        val keys = KeyStore.getInstance("PKCS12").apply {
            File("src/test/resources/probe-tls.p12").inputStream().use { load(it, "changeit".toCharArray()) }
        }
        val tls = SSLContext.getInstance("TLS").apply {
            init(KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
                .apply { init(keys, "changeit".toCharArray()) }.keyManagers, null, null)
        }
        val https = HttpsServer.create(InetSocketAddress(loopback, 443), 8).apply {
            httpsConfigurator = HttpsConfigurator(tls)
            createContext("/generate_204") { it.sendResponseHeaders(204, -1); it.close() }
            start()
        }
        // The tun's DNS answers NXDOMAIN to every query.
        val dns = DatagramSocket(53, loopback)
        // A daemon thread, so it can't keep the JVM alive. Closing the socket in finally makes
        // receive throw, which ends the loop.
        thread(isDaemon = true) {
            val buffer = ByteArray(512)
            while (true) {
                val packet = DatagramPacket(buffer, buffer.size)
                try { dns.receive(packet) } catch (_: Exception) { break }
                // Echoes the query back with the response bit set in the first flags byte and
                // rcode 3. A query with flags 0x01 thus becomes 0x81 with NXDOMAIN, a reply
                // TunnelProbe.validDns accepts.
                buffer[2] = (buffer[2].toInt() or 0x80).toByte(); buffer[3] = 3
                dns.send(DatagramPacket(buffer, packet.length, packet.socketAddress))
            }
        }
        // Set before connect and cleared in finally, so other tests don't inherit it.
        System.setProperty("ixtavex.tun.dns", "127.0.0.1")
        try {
            assertTrue(app.call("connect").getBoolean("desired"))
            var ping = JSONObject()
            assertTrue(app.waitFor { app.call("get_ping").also { ping = it }.getString("phase") == "connected" })
            assertTrue(ping.getBoolean("connected"))
            assertTrue(ping.getInt("ms") > 0)
            assertEquals(1, ping.getInt("quality_samples"))
            assertEquals("www.gstatic.com", ping.getJSONObject("probe").getString("target"))
            val tun = ShadowVpnBuilder.established!!
            assertEquals(listOf(SingboxConfig.TUN_ADDRESS, "fdfe:dcba:9876::1/126"), tun.addresses)
            // The stub engine derives this as the tun's first IPv4 address with its last byte plus
            // one, because the tun inbound asks for auto_route.
            assertEquals(listOf("172.19.0.2"), tun.dnsServers)
            assertEquals(listOf("0.0.0.0/0", "::/0"), tun.routes)
            val notifications = shadowOf(app.activity.getSystemService(NotificationManager::class.java))
            assertTrue(app.waitFor(5) { notifications.allNotifications.last().extras.getString(Notification.EXTRA_TEXT) == "VPN подключён" })

            assertFalse(app.call("disconnect").getBoolean("desired"))
            // Waits for both the disconnected phase and the service being gone, so the state
            // checked next is final.
            assertTrue(app.waitFor { app.call("get_ping").getString("phase") == "disconnected" && app.service == null })
            assertNull(VpnState.activeServerId)
        } finally {
            // stop(0) shuts the HTTPS server down without waiting for open exchanges.
            https.stop(0); dns.close(); System.clearProperty("ixtavex.tun.dns")
        }
    }
}
