/*
 * Checks whether traffic gets through a local proxy or tunnel and reports timings. health()
 * fetches a no-content URL through one of two HTTP clients, with a Timing listener attached as a
 * request tag to split the time into phases. It then sends a raw DNS query over UDP and validates
 * the reply. testServer() asks a local control API for a named proxy's delay, and ipv6Supported()
 * checks two IPv6 literal endpoints in parallel. All HTTP calls go through execute(), which
 * bridges OkHttp callbacks to coroutines; cancel() aborts calls on all three clients and closes
 * the socket dns() publishes while waiting.
 */
package ru.ixtavex.vpn

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Proxy
import java.security.SecureRandom
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.io.use
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.suspendCancellableCoroutine
import okhttp3.Authenticator
import okhttp3.Call
import okhttp3.Callback
import okhttp3.ConnectionPool
import okhttp3.Credentials
import okhttp3.EventListener
import okhttp3.Handshake
import okhttp3.HttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import org.json.JSONObject

class TunnelProbe(
    private val access: ProbeAccess,
    private val nativeTun: Boolean = false
) {
    /**
     * Set by dns() only while a query is in flight, so cancel(), possibly on another thread, can
     * close it and unblock the receive.
     */
    @Volatile private var dnsSocket: DatagramSocket? = null

    /**
     * Routes through the local HTTP proxy. The authenticator adds basic credentials once and
     * returns null if the rejected request already carried them, which stops OkHttp from retrying
     * forever. The pool keeps no idle connections, so probes normally open fresh connections and
     * Timing phases are not zeroed by reuse.
     */
    private val http = OkHttpClient.Builder()
        .proxy(Proxy(Proxy.Type.HTTP, InetSocketAddress("127.0.0.1", access.proxyPort)))
        .proxyAuthenticator { _, response ->
            if (response.request.header("Proxy-Authorization") != null) null
            else response.request.newBuilder()
                .header("Proxy-Authorization", Credentials.basic("probe", access.secret)).build()
        }
        .callTimeout(8, TimeUnit.SECONDS).connectTimeout(6, TimeUnit.SECONDS).readTimeout(6, TimeUnit.SECONDS)
        .eventListenerFactory { call -> call.request().tag(Timing::class.java) ?: EventListener.NONE }
        .connectionPool(ConnectionPool(0, 1, TimeUnit.SECONDS))
        .retryOnConnectionFailure(false)
        .followRedirects(false).build()

    // Probe with the application's normal OS route instead of any HTTP proxy.
    private val nativeHttp = http.newBuilder()
        .proxy(Proxy.NO_PROXY)
        .proxyAuthenticator(Authenticator.NONE)
        .build()

    /**
     * Talks directly to the local control API, bypassing the proxy, with its own timeout.
     */
    private val control = OkHttpClient.Builder()
        .proxy(Proxy.NO_PROXY)
        .callTimeout(9, TimeUnit.SECONDS)
        .retryOnConnectionFailure(false)
        .build()

    /**
     * Stops dispatched calls on every client; an in-flight execute() then resumes with an
     * IOException and the probe reports failure.
     */
    fun cancel() {
        http.dispatcher.cancelAll()
        nativeHttp.dispatcher.cancelAll()
        control.dispatcher.cancelAll()
        dnsSocket?.close()
    }

    /**
     * Suspends until the enqueued call finishes, so no thread blocks on the network; the caller
     * owns and must close the returned Response.
     */
    private suspend fun execute(client: OkHttpClient, request: Request): Response =
        suspendCancellableCoroutine { continuation ->
            val call = client.newCall(request)
            // Cancelling the coroutine also aborts the network call.
            continuation.invokeOnCancellation { call.cancel() }
            call.enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    continuation.resumeWithException(e)
                }

                override fun onResponse(call: Call, response: Response) {
                    // If the coroutine was cancelled before this resume lands, the response is
                    // closed here instead of leaking.
                    continuation.resume(response) { _, value, _ -> value.close() }
                }
            })
        }

    /**
     * True when every IPv6 literal endpoint answers successfully.
     */
    suspend fun ipv6Supported(): Boolean = coroutineScope {
        val results = listOf(
            "https://[2606:4700:4700::1111]/cdn-cgi/trace",
            "https://[2001:4860:4860::8888]/resolve?name=example.com&type=A"
        ).map { url ->
            async {
                try {
                    // Runs through the proxy client even when nativeTun is set.
                    execute(http, Request.Builder().url(url).build()).use { it.isSuccessful }
                } catch (cancelled: CancellationException) {
                    // Rethrown so cancellation is not swallowed by the catch-all below and
                    // reported as false.
                    throw cancelled
                } catch (_: Exception) {
                    false
                }
            }
        }
        // A single failed or unsuccessful endpoint makes the result false.
        results.awaitAll().all { it }
    }

    // Converts exact EventListener callbacks into stable request phases.
    // A connection-pool reuse omits DNS and TCP callbacks and therefore
    // measures that reused phase as zero.
    private class Timing : EventListener() {
        /**
         * Start marks are nanoTime stamps; the millisecond fields accumulate in case a phase
         * repeats within one call.
         */
        var dnsStart = 0L
        var connectStart = 0L
        var tlsStart = 0L
        var dnsMs = 0
        var tcpMs = 0
        var tlsMs = 0

        /**
         * A zero start means the phase never began, for example on a reused connection, so it
         * counts as 0 ms.
         */
        private fun elapsed(start: Long): Int =
            if (start == 0L) 0 else ((System.nanoTime() - start) / 1_000_000).toInt()

        override fun dnsStart(call: Call, domainName: String) { dnsStart = System.nanoTime() }
        override fun dnsEnd(call: Call, domainName: String, inetAddressList: List<InetAddress>) {
            dnsMs += elapsed(dnsStart)
        }
        override fun connectStart(call: Call, inetSocketAddress: InetSocketAddress, proxy: Proxy) {
            connectStart = System.nanoTime()
        }
        override fun secureConnectStart(call: Call) {
            // The TCP phase is measured from connect start until TLS begins, so it is recorded
            // only for TLS connections.
            tcpMs += elapsed(connectStart)
            tlsStart = System.nanoTime()
        }
        override fun secureConnectEnd(call: Call, handshake: Handshake?) {
            tlsMs += elapsed(tlsStart)
        }
    }

    data class Health(val httpsOk: Boolean, val dnsOk: Boolean, val ms: Int?, val probe: ProbeReport? = null) {
        /**
         * Requires both HTTPS and DNS; the timings in probe do not affect it.
         */
        val healthy get() = httpsOk && dnsOk
    }

    suspend fun health(): Health {
        val t = System.nanoTime()
        var ok = false
        // Under nativeTun the request travels the device route, so the tunnel is exercised without
        // the local proxy.
        val client = if (nativeTun) nativeHttp else http
        // The second endpoint is tried when the first one fails.
        var attempts = 0
        // Holds the Timing of the last attempted endpoint, which is the one reported.
        var lastPhase = Timing()
        var endpoint = ""
        var lastAttemptNs = 0L
        var ms: Int? = null
        for (url in listOf("https://www.gstatic.com/generate_204", "https://cp.cloudflare.com/generate_204")) {
            attempts++
            lastAttemptNs = System.nanoTime()
            val timing = Timing()
            lastPhase = timing
            val request = Request.Builder()
                .url(url)
                .header("Cache-Control", "no-cache")
                .tag(Timing::class.java, timing)
                .build()
            endpoint = request.url.host
            try {
                // Success needs status 204 and no body bytes; a 204 that carries content counts as
                // a failure.
                execute(client, request).use { response ->
                    ok = response.code == 204 && response.body?.source()?.exhausted() != false
                }
            } catch (c: CancellationException) {
                throw c
            } catch (_: Exception) {
                continue
            }
            if (ok) {
                // Measured from the start of the successful attempt only, with a minimum of 1 ms
                // so a success never reports 0.
                ms = ((System.nanoTime() - lastAttemptNs) / 1_000_000).toInt().coerceAtLeast(1)
                break
            }
        }
        val dnsStartNs = System.nanoTime()
        val dns = dns()
        // A cancel() that closed the DNS socket makes dns() return false, so this rethrows
        // cancellation instead of reporting a DNS failure.
        currentCoroutineContext().ensureActive()
        val dnsMs = ((System.nanoTime() - dnsStartNs) / 1_000_000).toInt()
        val totalMs = ((System.nanoTime() - t) / 1_000_000).toInt()
        // Server time is what remains of ms after the phases. For example, 120 ms with DNS 10, TCP
        // 30 and TLS 40 leaves 40 ms; with no success ms counts as 0 and the result clamps to 0.
        return Health(
            ok, dns, ms,
            ProbeReport(
                totalMs,
                attempts,
                endpoint,
                lastPhase.dnsMs,
                lastPhase.tcpMs,
                lastPhase.tlsMs,
                ((ms ?: 0) - lastPhase.dnsMs - lastPhase.tcpMs - lastPhase.tlsMs).coerceAtLeast(0),
                dnsMs
            )
        )
    }

    private fun dns(): Boolean {
        // A random transaction id and a random subdomain make the reply unlikely to come from a
        // cache and let validDns match it to this query.
        val id = SecureRandom().nextInt(65_536)
        val name = UUID.randomUUID().toString().replace("-", "") + ".example.com"
        val query = dnsQuery(id, name)
        return try {
            DatagramSocket().use { socket ->
                dnsSocket = socket
                // Give each query one bounded attempt.
                socket.soTimeout = 5_000
                // connect() makes the socket accept replies only from that resolver address and
                // port.
                socket.connect(
                    InetAddress.getByName(if (nativeTun) System.getProperty("ixtavex.tun.dns", "172.19.0.2") else "127.0.0.1"),
                    if (nativeTun) 53 else access.dnsPort
                )
                socket.send(DatagramPacket(query, query.size))
                val buffer = ByteArray(4_096)
                val packet = DatagramPacket(buffer, buffer.size)
                socket.receive(packet)
                // Only the received bytes are checked, not the whole 4096-byte buffer.
                validDns(buffer.copyOf(packet.length), id)
            }
        } catch (_: Exception) {
            false
        } finally {
            dnsSocket = null
        }
    }

    /** Delay of the given proxy as reported by the local Clash API. */
    suspend fun testServer(tag: String): Int? {
        for (url in listOf("https://www.gstatic.com/generate_204", "https://cp.cloudflare.com/generate_204")) {
            try {
                val request = Request.Builder()
                    .url(HttpUrl.Builder().scheme("http").host("127.0.0.1").port(access.apiPort)
                        .addPathSegment("proxies").addPathSegment(tag).addPathSegment("delay")
                        .addQueryParameter("timeout", "7000").addQueryParameter("url", url).build())
                    .header("Authorization", "Bearer ${access.secret}").build()
                execute(control, request).use { response ->
                    if (!response.isSuccessful) return@use
                    val delay = JSONObject(response.body?.string().orEmpty()).optInt("delay", -1)
                    // Returns from testServer itself; a missing or negative delay yields null
                    // without trying the next URL.
                    return delay.takeIf { it >= 0 }
                }
            } catch (c: CancellationException) {
                throw c
            } catch (_: Exception) {
                // Try a different endpoint before treating the server as down.
            }
        }
        return null
    }

    companion object {
        fun dnsQuery(id: Int, domain: String = "example.com"): ByteArray {
            val out = ByteArrayOutputStream()
            // DNS header: the id as two big-endian bytes (0x1234 gives 0x12, 0x34), the
            // recursion-desired flag and one question.
            out.write(byteArrayOf((id shr 8).toByte(), id.toByte(), 0x01, 0, 0, 1, 0, 0, 0, 0, 0, 0))
            domain.split('.').forEach { label ->
                val bytes = label.toByteArray(Charsets.US_ASCII)
                // Each label is written as its length followed by its bytes, for example 7 and
                // then "example".
                out.write(bytes.size); out.write(bytes)
            }
            // A zero length ends the name, followed by type A and class IN.
            out.write(byteArrayOf(0, 0, 1, 0, 1))
            return out.toByteArray()
        }

        /**
         * Accepts a reply only if it echoes the id, is a response and is not truncated.
         */
        fun validDns(data: ByteArray, id: Int): Boolean {
            if (data.size < 12 || ((data[0].toInt() and 0xff) shl 8) or
                (data[1].toInt() and 0xff) != id
            ) {
                return false
            }
            if (data[2].toInt() and 0x80 == 0 || data[2].toInt() and 0x02 != 0) {
                return false
            }
            val rcode = data[3].toInt() and 0x0f
            // Name-not-found is expected for the random subdomain and still proves the resolver
            // answered.
            if (rcode == 3) return true
            if (rcode != 0) return false
            val answers = ((data[6].toInt() and 0xff) shl 8) or (data[7].toInt() and 0xff)
            val authority = ((data[8].toInt() and 0xff) shl 8) or (data[9].toInt() and 0xff)
            // A no-error reply must carry at least one answer or authority record.
            return answers > 0 || authority > 0
        }
    }
}
