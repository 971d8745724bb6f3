/*
 * Runs the app and the service through AppHarness. It checks that the service stops itself when
 * VPN permission is revoked, when the session token is removed, and when the server refuses the
 * token. It also checks how the service chooses among announced networks. After each stop, the
 * shared VpnState must read disconnected with desired false.
 */
package ru.ixtavex.vpn

import android.net.NetworkCapabilities
import java.net.HttpURLConnection
import java.net.URL
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** What stops the tunnel from the service's side, and the choice of the underlying network. */
@RunWith(RobolectricTestRunner::class)
class ServiceSideTest {
    /**
     * Registers and activates only when not logged in, so it can be called again after a stop. It
     * then connects and waits until the harness has created the service.
     */
    private fun AppHarness.connected(): IxtavexVpnService {
        if (!call("get_state").getBoolean("authenticated")) {
            call("register", """["svc@b.example","secret"]""")
            call("activate_key", """["IXT-30-DAYS"]""")
        }
        assertTrue(call("connect").getBoolean("ok"))
        assertTrue(waitFor(10) { service != null })
        return service!!.get()
    }

    private fun AppHarness.stopsItself() {
        assertTrue(waitFor { service == null })
        assertEquals("disconnected", VpnState.phase)
        assertFalse(VpnState.desired)
    }

    @Test fun revokedVpnRemovedTokenOrFailedHeartbeatStopsTheTunnel() = AppHarness().use { app ->
        app.connected().onRevoke()
        app.stopsItself()

        // Removing session_token from the service's own preferences makes it stop.
        app.connected().sessionPrefs.edit().remove("session_token").apply()
        app.stopsItself()

        // The token is gone, so a new login is needed before connecting again.
        app.call("login", """["svc@b.example","secret"]""")
        val service = app.connected()
        // The server forgets the session; the next heartbeat, at the repeated START, is refused.
        (URL("${app.api.url}/api/auth/logout").openConnection() as HttpURLConnection).run {
            requestMethod = "POST"
            setRequestProperty("Authorization", "Bearer ${service.sessionPrefs.getString("session_token", null)}")
            setRequestProperty("X-Client-Version", "1.3.7")
            assertEquals(200, responseCode)
        }
        // Delivers the last START intent again; the harness passes it to the same service
        // instance.
        app.activity.startForegroundService(app.delivered.last())
        app.stopsItself()
    }

    /**
     * A second Wi-Fi network with the same capabilities leaves the underlying network as it is,
     * while an Ethernet one replaces it.
     */
    @Test fun aTieKeepsTheCurrentNetworkAndABetterOneIsTaken() = AppHarness().use { app ->
        val service = app.connected()
        assertTrue(app.waitFor(10) { service.underlyingNetwork != null })
        val first = service.underlyingNetwork
        app.announceNetwork(101)
        // 1.5 s of real time gives the service a chance to switch before the check that it did
        // not.
        app.wait(1.5)
        assertEquals(first, service.underlyingNetwork)
        val ethernet = app.announceNetwork(102, NetworkCapabilities.TRANSPORT_ETHERNET)
        assertTrue(app.waitFor(10) { service.underlyingNetwork == ethernet })
        app.call("disconnect")
        app.stopsItself()
    }
}
