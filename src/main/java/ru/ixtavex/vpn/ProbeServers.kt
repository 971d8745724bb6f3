/*
 * Probes every server of the request concurrently, up to the semaphore's permits. It writes each
 * latency to VpnState.serverChecks and returns once all probes finish.
 */
package ru.ixtavex.vpn

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

internal suspend fun probeServers(
    scope: CoroutineScope,
    request: RuntimeRequest,
    permits: Semaphore,
    available: Set<String>,
    active: TunnelProbe,
) = request.servers.map { server ->
    scope.async {
        permits.withPermit {
            val id = ServerSelection.id(server)
            // Servers missing from available are not tested.
            val latency = if (id in available) active.testServer(SingboxConfig.serverTag(server)) else null
            ensureActive()
            // Untested servers and failed probes are recorded as -1.
            VpnState.serverChecks[id] = latency ?: -1
        }
    }
}.awaitAll()
