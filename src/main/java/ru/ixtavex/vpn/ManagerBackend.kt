/*
 * Adapts IxtavexVpnService to ConnectionManager.Backend. For automatic requests it filters servers
 * to the region, probes them on a temporary engine, then ranks them into one request per server.
 * Start brings up a probe engine before the tunnel engine, and connected() stores the chosen
 * server per region. Both steps hold scanOwnership.
 */
package ru.ixtavex.vpn

import android.util.Log
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withLock
import kotlin.coroutines.coroutineContext

internal class ManagerBackend(
    private val service: IxtavexVpnService,
) : ConnectionManager.Backend {

    /**
     * Automatic requests allow one initial failure and manual requests allow three.
     */
    override fun initialFailureLimit(request: RuntimeRequest): Int =
        if (request.automatic) 1 else 3

    override suspend fun candidates(request: RuntimeRequest): List<RuntimeRequest> {
        if (!request.automatic) return listOf(request)
        val servers = request.servers.filter { RegionPolicy.id(it) == request.region }
        // Throws IllegalArgumentException when no server matches the region.
        require(servers.isNotEmpty())
        service.scanOwnership.withLock {
            try {
                service.startBox(request, tun = false)
                // If no probe exists after start, this throws, but the finally block still stops
                // the engine.
                val active = service.probe ?: throw IllegalStateException()
                // Allows at most three probes at once.
                val permits = Semaphore(3)
                // Measure every server of the region through the temporary engine
                coroutineScope { probeCandidates(servers, permits, active) }
            } finally {
                // Runs even on failure or cancellation, so no temporary engine is left behind.
                synchronized(service.engineLock) { service.stopBoxQuietly() }
            }
        }
        // Reads the value that connected() writes for this region.
        val remembered = service.sessionPrefs.getString("last_region_${request.region}", null)
        return RegionPolicy.rank(servers, VpnState.serverChecks, remembered)
            .map { request.copy(selectedId = ServerSelection.id(it)) }
    }

    override fun connected(request: RuntimeRequest, ms: Int?) {
        if (request.automatic) {
            // Stores the chosen server under the region's key, so the next candidates() call can
            // rank it.
            service.sessionPrefs.edit().putString("last_region_${request.region}", request.selectedId).apply()
        }
    }

    override suspend fun start(request: RuntimeRequest, dnsAttempt: Int) {
        service.scanOwnership.withLock {
            service.startBox(request, tun = false, dnsAttempt = dnsAttempt)
            // IPv6 is disabled under bypass or when no probe exists.
            val ipv6 = !request.bypass && service.probe?.ipv6Supported() == true
            // Stops a cancelled start before the tunnel engine is launched.
            coroutineContext.ensureActive()
            service.startBox(request, tun = true, dnsAttempt = dnsAttempt, ipv6Enabled = ipv6)
        }
    }

    override fun quality(snapshot: QualitySnapshot) {
        // Logs only on a quality change or the first sample.
        if (VpnState.quality.quality != snapshot.quality || snapshot.samples == 1) {
            Log.i("IxtavexVPN", "Quality=${snapshot.quality}; probe=${snapshot.probe}")
        }
        VpnState.quality = snapshot
    }

    /**
     * Without a probe, it reports an unhealthy state.
     */
    override suspend fun health(): TunnelProbe.Health =
        service.probe?.health() ?: TunnelProbe.Health(false, false, null)

    override suspend fun stop() {
        service.cancelScan()
        synchronized(service.engineLock) { service.stopBoxQuietly() }
    }

    override fun cancelProbe() {
        service.probe?.cancel()
    }

    override fun networkAvailable(): Boolean = service.underlyingNetwork != null
}
