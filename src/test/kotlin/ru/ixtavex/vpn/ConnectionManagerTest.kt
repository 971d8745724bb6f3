/*
 * Checks ConnectionManager's attempts, candidate order, health watching and stop on virtual time,
 * using a fake backend that records every call. runTest's scheduler lets runCurrent run everything
 * due now, and advanceTimeBy steps across RETRY_DELAY_MS and HEALTH_INTERVAL_MS without real
 * waiting. The manager is built on backgroundScope, so its endless loops are cancelled when the
 * test ends instead of keeping runTest from finishing. Phases come from the onPhase callback and
 * are compared in order.
 */
package ru.ixtavex.vpn

import kotlinx.coroutines.test.TestScope
import kotlinx.coroutines.test.advanceTimeBy
import kotlinx.coroutines.test.runCurrent
import kotlinx.coroutines.test.runTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class ConnectionManagerTest {
    /**
     * The tests set the fake's answers through lambdas and flags. Starts, connected ids, quality
     * names, stops and probe cancels are recorded for the assertions.
     */
    private class FakeBackend : ConnectionManager.Backend {
        val starts = mutableListOf<Pair<String, Int>>()
        val connected = mutableListOf<String>()
        val qualities = mutableListOf<String>()
        var healthy: (String, Int) -> Boolean = { _, _ -> false }
        var candidates: (RuntimeRequest) -> List<RuntimeRequest> = { listOf(it) }
        var network = true
        var stops = 0
        var probeCancels = 0
        /**
         * Counts health() calls over the whole test, starting at 0. It is not reset by a new
         * start.
         */
        private var checks = 0

        /**
         * Automatic requests get one attempt per candidate and manual ones get three; the manager
         * turns this into DNS attempts 0 until the limit.
         */
        override fun initialFailureLimit(request: RuntimeRequest) = if (request.automatic) 1 else 3
        override suspend fun candidates(request: RuntimeRequest) = candidates.invoke(request)
        override fun connected(request: RuntimeRequest, ms: Int?) { connected += request.selectedId }
        override suspend fun start(request: RuntimeRequest, dnsAttempt: Int) { starts += request.selectedId to dnsAttempt }
        override fun quality(snapshot: QualitySnapshot) { qualities += snapshot.quality }
        /**
         * Healthy answers carry 42 ms, which the connected phase then reports. starts.last()
         * throws if health() is called before any start.
         */
        override suspend fun health() =
            if (healthy(starts.last().first, checks++)) TunnelProbe.Health(true, true, 42) else TunnelProbe.Health(false, true, null)
        override suspend fun stop() { stops++ }
        override fun cancelProbe() { probeCancels++ }
        override fun networkAvailable() = network
    }

    private val backend = FakeBackend()
    private val phases = mutableListOf<Pair<String, Int?>>()
    /**
     * The requests hold no servers, since the fake never reads them. id becomes selectedId, and
     * the region is always DE.
     */
    private fun request(id: String, automatic: Boolean = false) = RuntimeRequest(emptyList(), id, false, "DE", automatic)
    private fun TestScope.manager() =
        ConnectionManager<RuntimeRequest>(backgroundScope, backend) { phase, ms -> phases += phase to ms }

    /**
     * A manual request that is never healthy gets three starts with DNS attempts 0, 1 and 2, then
     * the reconnecting phase. After the 3 s pause a second round adds three more starts, six in
     * all.
     */
    @Test fun manualRequestGetsThreeAttemptsThenRetriesAfterAPause() = runTest {
        manager().connect(request("a"))
        runCurrent()
        assertEquals(listOf("a" to 0, "a" to 1, "a" to 2), backend.starts)
        // There is only one connecting phase, since run emits it once on entry. Each attempt emits
        // checking between start and the health check.
        assertEquals(listOf("connecting", "checking", "checking", "checking", "reconnecting"), phases.map { it.first })
        advanceTimeBy(ConnectionManager.RETRY_DELAY_MS + 1)
        assertEquals(6, backend.starts.size)
    }

    /**
     * The automatic candidates are x, y and z, with one attempt each. x fails and y passes, so z
     * is never started, and the first quality snapshot is good.
     */
    @Test fun automaticCandidatesAreTriedOnceEachInOrder() = runTest {
        backend.candidates = { listOf(request("x", true), request("y", true), request("z", true)) }
        backend.healthy = { id, _ -> id == "y" }
        manager().connect(request("region", true))
        runCurrent()
        assertEquals(listOf("x" to 0, "y" to 0), backend.starts)
        assertEquals(listOf("y"), backend.connected)
        assertEquals("connected" to 42, phases.last())
        assertEquals(listOf("good"), backend.qualities)
    }

    /**
     * When candidates() throws, attempt turns the exception into null. run shows reconnecting and
     * waits the retry delay, and after it the repaired backend connects.
     */
    @Test fun failingCandidatesIsAFailedAttemptNotACrash() = runTest {
        backend.candidates = { throw IllegalArgumentException() }
        manager().connect(request("a", true))
        runCurrent()
        assertEquals("reconnecting" to null, phases.last())
        backend.candidates = { listOf(it) }
        backend.healthy = { _, _ -> true }
        advanceTimeBy(ConnectionManager.RETRY_DELAY_MS + 1)
        assertEquals("connected" to 42, phases.last())
    }

    @Test fun failingHealthWhileConnectedLeadsToReconnectingAndANewStart() = runTest {
        // Check 0 passes, checks 1 to 3 fail, and from check 4 on they pass. Traced: connected at
        // 0 s, then failures at 15, 30 and 45 s reach the limit of 3, so watch returns. After
        // reconnecting a new start runs at once, with no retry pause, and its check 4 passes.
        // Advancing 45 s plus 1 ms covers all of this.
        backend.healthy = { _, check -> check == 0 || check >= 4 }
        manager().connect(request("a"))
        runCurrent()
        assertEquals("connected" to 42, phases.last())
        advanceTimeBy(ConnectionManager.HEALTH_INTERVAL_MS * ConnectionManager.HEALTH_FAILURE_LIMIT + 1)
        // The new connection starts a fresh quality estimate: good again, not unstable.
        assertEquals(listOf("good", "unavailable", "unavailable", "unavailable", "good"), backend.qualities)
        assertTrue(phases.indexOf("reconnecting" to null) > phases.indexOf("connected" to 42))
        // Both starts use DNS attempt 0, because the rebuild begins again with the first attempt
        // of the first candidate.
        assertEquals(listOf("a" to 0, "a" to 0), backend.starts)
        assertEquals("connected" to 42, phases.last())
    }

    /**
     * Without a network, run reports waiting_network and returns before any start. networkChanged
     * cancels the probe once and starts a new run, which connects.
     */
    @Test fun withoutNetworkItWaitsThenConnectsOnNetworkChanged() = runTest {
        backend.network = false
        backend.healthy = { _, _ -> true }
        val manager = manager()
        manager.connect(request("a"))
        runCurrent()
        assertEquals("waiting_network" to null, phases.last())
        assertTrue(backend.starts.isEmpty())
        backend.network = true
        manager.networkChanged()
        runCurrent()
        assertEquals(1, backend.probeCancels)
        assertEquals("connected" to 42, phases.last())
    }

    /**
     * A stop with nothing running still stops the backend and calls back. After a connect, a
     * second stop cancels the run, stops the backend again and ends in disconnected.
     */
    @Test fun stopEndsInDisconnectedAndCallsBack() = runTest {
        backend.healthy = { _, _ -> true }
        val manager = manager()
        var stopped = 0
        manager.stop { stopped++ }
        runCurrent()
        assertEquals(1, stopped)
        manager.connect(request("a"))
        runCurrent()
        manager.stop { stopped++ }
        runCurrent()
        assertFalse(manager.desired)
        assertEquals(2, stopped)
        assertEquals(2, backend.stops)
        assertEquals("disconnected" to null, phases.last())
        // The run is gone: no further health checks or starts.
        advanceTimeBy(ConnectionManager.HEALTH_INTERVAL_MS * 5)
        // There is one start and one quality entry: the health loop was cancelled after the first
        // connected check, so 75 s of virtual time add nothing.
        assertEquals(1, backend.starts.size)
        assertEquals(1, backend.qualities.size)
    }
}
