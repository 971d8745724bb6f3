/*
 * Keeps a sliding window of the last five tunnel probe results and sums them into a quality
 * snapshot. The state is taken first from the newest sample (unavailable or slow) and then from
 * the whole window (unstable). It also reports the median and maximum latency of the healthy
 * samples.
 */
package ru.ixtavex.vpn

import java.util.ArrayDeque
import kotlin.math.round

/** Rolling quality estimate over the last tunnel probe results. */
class ConnectionQuality {
    private val samples = ArrayDeque<TunnelProbe.Health>()

    fun record(health: TunnelProbe.Health): QualitySnapshot {
        samples.addLast(health)
        if (samples.size > 5) samples.removeFirst()
        val successful = samples.filter { it.healthy }.mapNotNull { it.ms }.sorted()
        // Example: healthy ms values 120, 80, 200 and 150 sort to 80, 120, 150, 200. The count is
        // even, so the median is round((120+150)/2.0) = 135.
        val median = when {
            successful.isEmpty() -> null
            successful.size % 2 == 1 -> successful[successful.size / 2]
            else ->
                round((successful[successful.size / 2 - 1] + successful[successful.size / 2]) / 2.0).toInt()
        }
        // A sample makes the window unstable if it failed, needed more than one attempt or took at
        // least 1500 ms in total. It keeps doing so until five newer samples push it out.
        val unstable = samples.any {
            !it.healthy ||
                (it.probe?.attempts ?: 1) > 1 ||
                (it.probe?.totalMs ?: it.ms ?: 0) >= 1500
        }
        val state = when {
            !health.healthy -> "unavailable"
            (health.ms ?: 0) >= 1500 -> "slow"
            unstable -> "unstable"
            successful.isNotEmpty() -> "good"
            else -> "unknown"
        }
        return QualitySnapshot(state, median, successful.maxOrNull(), samples.size, health.probe)
    }
}
