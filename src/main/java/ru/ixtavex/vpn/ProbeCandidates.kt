/*
 * Starts one async probe per candidate, lets the shared semaphore cap how many run at once, and
 * suspends until every probe finishes.
 */
package ru.ixtavex.vpn

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

/** Probes candidates bounded by [permits], publishing results into [VpnState.serverChecks] (-1 on failure). */
suspend fun CoroutineScope.probeCandidates(
    candidates: List<VlessServer>, permits: Semaphore, tester: TunnelProbe,
) = candidates.map { server ->
    async {
        // The permit covers both the probe and the write, and is released even if the probe
        // throws.
        permits.withPermit {
            val tag = SingboxConfig.serverTag(server)
            val delay = tester.testServer(tag)
            // Throws if this coroutine was cancelled during the probe, so no result is recorded
            // for it.
            ensureActive()
            VpnState.serverChecks[ServerSelection.id(server)] = delay ?: -1
        }
    }
}.awaitAll()
