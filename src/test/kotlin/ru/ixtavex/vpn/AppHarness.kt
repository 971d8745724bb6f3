package ru.ixtavex.vpn

import android.content.Intent
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.os.Looper
import android.webkit.WebView
import java.io.File
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowVpnService
import ru.ixtavex.vpn.stub.StubApiServer

/**
 * Plays Android's part around the app, as the start command and the tests use it: VPN consent,
 * service intents delivered to one IxtavexVpnService, one validated network (which the service has
 * picked before its first intent), the stub API server.
 */
class AppHarness(data: File = File("stubs/api-data.json")) : AutoCloseable {
    val api = StubApiServer(data).start()
    init {
        // This must be set before the activity is built, so that the app talks to the stub server.
        System.setProperty("ixtavex.api.base", api.url)
        // A null prepare result means VPN consent is already given.
        ShadowVpnService.setPrepareResult(null)
    }
    val activity: MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    /**
     * The page's WebView is the first child of the content view.
     */
    val webView = activity.findViewById<android.view.ViewGroup>(android.R.id.content)!!.getChildAt(0) as WebView
    var service: ServiceController<IxtavexVpnService>? = null
        private set
    /** Every intent delivered to the service, in order. */
    val delivered = mutableListOf<Intent>()
    private var nextId = 0
    private var startId = 0

    /** Calls the bridge as the page does and returns what comes back through window.__resolve. */
    fun call(method: String, argsJson: String = "[]"): JSONObject {
        val id = ++nextId
        val bridge = shadowOf(webView).getJavascriptInterface("Native") as MainActivity.Bridge
        bridge.call(id, method, argsJson)
        // The call id is part of the prefix, so an earlier call's answer is never taken for this
        // one.
        val prefix = "window.__resolve($id, "
        val deadline = System.currentTimeMillis() + 60_000
        while (System.currentTimeMillis() < deadline) {
            idle()
            val script = shadowOf(webView).lastEvaluatedJavascript
            if (script != null && script.startsWith(prefix)) return JSONObject(script.removePrefix(prefix).removeSuffix(")"))
            Thread.sleep(5)
        }
        throw AssertionError("$method: no answer")
    }

    /** Lets background work go on for [seconds], the main looper idled meanwhile. */
    fun wait(seconds: Double) {
        val deadline = System.currentTimeMillis() + (seconds * 1000).toLong()
        while (System.currentTimeMillis() < deadline) { idle(); Thread.sleep(10) }
    }

    /** Waits up to [seconds] for [done]. */
    fun waitFor(seconds: Int = 60, done: () -> Boolean): Boolean {
        val deadline = System.currentTimeMillis() + seconds * 1000L
        while (!done()) { if (System.currentTimeMillis() > deadline) return false; wait(0.05) }
        return true
    }

    private fun idle() {
        shadowOf(Looper.getMainLooper()).idle()
        val app = activity.application
        while (true) {
            val intent = shadowOf(app).nextStartedService ?: break
            // The first intent creates the service. The network is announced, then up to 300 × 10
            // ms = 3 s pass for it to pick an underlying network before its first command.
            val controller = service ?: Robolectric.buildService(IxtavexVpnService::class.java, intent).create()
                .also { service = it; announceNetwork(); repeat(300) { _ -> if (it.get().underlyingNetwork == null) Thread.sleep(10) } }
            delivered += intent
            // Each delivery gets the next start id.
            controller.withIntent(intent).startCommand(0, ++startId)
        }
        // Runs the main-thread work that the commands posted before checking for stopSelf.
        shadowOf(Looper.getMainLooper()).idle()
        // A service that stopped itself is destroyed and dropped, so the next intent builds a
        // fresh one.
        service?.let { if (shadowOf(it.get()).isStoppedBySelf) { it.destroy(); service = null } }
    }

    /** Tells the registered callbacks of a validated, not metered network with internet. */
    fun announceNetwork(netId: Int = 100, transport: Int = NetworkCapabilities.TRANSPORT_WIFI): Network {
        val connectivity = activity.getSystemService(ConnectivityManager::class.java)
        val network = ShadowNetwork.newInstance(netId)
        val capabilities = ShadowNetworkCapabilities.newInstance()
        with(shadowOf(capabilities)) {
            addTransportType(transport)
            listOf(NetworkCapabilities.NET_CAPABILITY_INTERNET, NetworkCapabilities.NET_CAPABILITY_NOT_VPN,
                NetworkCapabilities.NET_CAPABILITY_VALIDATED, NetworkCapabilities.NET_CAPABILITY_NOT_METERED)
                .forEach { addCapability(it) }
        }
        shadowOf(connectivity).setNetworkCapabilities(network, capabilities)
        // Each callback sees onAvailable and then onCapabilitiesChanged, the order the platform
        // uses.
        shadowOf(connectivity).networkCallbacks.forEach {
            it.onAvailable(network)
            it.onCapabilitiesChanged(network, capabilities)
        }
        return network
    }

    override fun close() {
        service?.destroy()
        api.close()
    }
}
