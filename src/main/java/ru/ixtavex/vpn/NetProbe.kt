/*
 * Times a TCP connect to fixed public hosts on port 443 and returns the first success in
 * milliseconds, trying each target in order.
 */
package ru.ixtavex.vpn

import java.net.InetSocketAddress
import java.net.Socket

object NetProbe {
    private val TARGETS = listOf("1.1.1.1" to 443, "8.8.8.8" to 443)
    fun tcpPing(timeoutMs: Int = 2000): Int? {
        for ((host, port) in TARGETS) {
            val t0 = System.nanoTime()
            try { val ms = Socket().use { s -> s.connect(InetSocketAddress(host, port), timeoutMs)
                    ((System.nanoTime() - t0) / 1_000_000).toInt() }
                return ms
            } catch (e: Exception) { /* try next */ }
        }
        // Null means every target failed or timed out.
        return null
    }
}
