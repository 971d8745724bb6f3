/*
 * Connection quality summary whose defaults describe an unmeasured state with zero samples.
 */
package ru.ixtavex.vpn

data class QualitySnapshot(
    val quality: String = "unknown",
    val typicalMs: Int? = null,
    val peakMs: Int? = null,
    val samples: Int = 0,
    val probe: ProbeReport? = null
)
