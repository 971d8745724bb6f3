/*
 * Holds probe timing totals and per-phase durations; unset phases default to zero.
 */
package ru.ixtavex.vpn

data class ProbeReport(
    val totalMs: Int,
    val attempts: Int,
    val target: String,
    val dnsMs: Int = 0,
    val tcpMs: Int = 0,
    val tlsMs: Int = 0,
    val httpMs: Int = 0,
    val extraDnsMs: Int = 0
)
