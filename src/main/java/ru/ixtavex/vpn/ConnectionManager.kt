package ru.ixtavex.vpn

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Keeps the wanted tunnel up: tries the backend's candidates in order, checks the tunnel's health
 * while it runs and starts over when it fails or the network changes. Only one run exists at a
 * time; each new run waits until the previous one has finished.
 */
@Suppress("FINAL_UPPER_BOUND") // the service names its request type
class ConnectionManager<T : RuntimeRequest>(
    private val scope: CoroutineScope,
    private val backend: Backend,
    private val onPhase: (String, Int?) -> Unit,
) {
    interface Backend {
        /** Attempts each candidate gets before the next one is tried. */
        fun initialFailureLimit(request: RuntimeRequest): Int
        suspend fun candidates(request: RuntimeRequest): List<RuntimeRequest>
        fun connected(request: RuntimeRequest, ms: Int?)
        suspend fun start(request: RuntimeRequest, dnsAttempt: Int)
        fun quality(snapshot: QualitySnapshot)
        suspend fun health(): TunnelProbe.Health
        suspend fun stop()
        fun cancelProbe()
        fun networkAvailable(): Boolean
    }

    companion object {
        const val HEALTH_INTERVAL_MS = 15_000L
        const val RETRY_DELAY_MS = 3_000L
        // Failed health checks in a row after which a connected tunnel is rebuilt.
        const val HEALTH_FAILURE_LIMIT = 3
    }

    @Volatile var desired = false
        private set
    @Volatile private var request: T? = null
    private var job: Job? = null

    /** Replaces any run in progress with one for [request]. */
    fun connect(request: T) {
        desired = true
        this.request = request
        restart()
    }

    /** Starts the wanted run over on the current network. */
    fun networkChanged() {
        if (!desired) return
        // Ends any probe in flight before the run is replaced.
        backend.cancelProbe()
        restart()
    }

    /** Ends the run and the engine, then calls [onStopped], also when nothing ran. */
    fun stop(onStopped: () -> Unit): Unit = synchronized(this) {
        desired = false
        backend.cancelProbe()
        val previous = job
        job = scope.launch {
            // Waits for the old run to finish first, so the engine is never stopped while a start
            // or health check of that run is still going.
            previous?.cancelAndJoin()
            // A later connect() cancels this job while it waits on it, so stopping the engine, the
            // phase and the callback always complete.
            withContext(NonCancellable) {
                backend.stop()
                onPhase("disconnected", null)
                onStopped()
            }
        }
    }

    private fun restart(): Unit = synchronized(this) {
        // Before the first connect() there is no request, and nothing is started.
        val wanted = request ?: return
        val previous = job
        job = scope.launch {
            // Runs never overlap: the new one starts only after the old one has fully ended.
            previous?.cancelAndJoin()
            run(wanted)
        }
    }

    private suspend fun run(request: T) {
        onPhase("connecting", null)
        while (desired) {
            // networkChanged() starts a new run once a network is there.
            if (!backend.networkAvailable()) {
                onPhase("waiting_network", null)
                return
            }
            val connected = firstHealthy(request)
            if (connected != null) watch(connected)
            onPhase("reconnecting", null)
            // After a lost connection the candidates are asked again at once.
            if (connected == null) delay(RETRY_DELAY_MS)
        }
    }

    /** Each candidate in order, each attempt numbered for the DNS rotation; null when all fail. */
    private suspend fun firstHealthy(request: T): TunnelProbe.Health? {
        val candidates = attempt { backend.candidates(request) } ?: return null
        for (candidate in candidates) {
            // Attempts are numbered from 0; with a limit of 3 a candidate is started with 0, 1 and
            // 2.
            for (dnsAttempt in 0 until backend.initialFailureLimit(candidate)) {
                val health = attempt {
                    backend.start(candidate, dnsAttempt)
                    onPhase("checking", null)
                    backend.health()
                }
                if (health?.healthy == true) {
                    backend.connected(candidate, health.ms)
                    return health
                }
            }
        }
        return null
    }

    /** Health checks of a connected tunnel; returns when they have failed too often in a row. */
    private suspend fun watch(first: TunnelProbe.Health) {
        val quality = ConnectionQuality()
        var health = first
        // Counts failures in a row only: a healthy check resets it, so with a limit of 3 only the
        // third failure in a row ends the watch.
        var failures = 0
        while (true) {
            backend.quality(quality.record(health))
            if (health.healthy) {
                failures = 0
                onPhase("connected", health.ms)
            } else if (++failures >= HEALTH_FAILURE_LIMIT) {
                return
            }
            delay(HEALTH_INTERVAL_MS)
            // A health check that throws counts as an unhealthy one.
            health = attempt { backend.health() } ?: TunnelProbe.Health(false, false, null)
        }
    }

    /**
     * Cancellation is rethrown so that restart() and stop() end the run; any other exception turns
     * the step into a failed attempt.
     */
    private suspend fun <R> attempt(block: suspend () -> R): R? = try {
        block()
    } catch (cancelled: CancellationException) {
        throw cancelled
    } catch (_: Exception) {
        null
    }
}
