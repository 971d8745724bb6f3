/*
 * Checks the JSON that SingboxConfig builds from three parsed links: a WebSocket TLS server given
 * by IP, a REALITY gRPC server given by host name, and a Hysteria2 server. It also checks the
 * bytes of the DNS query that TunnelProbe builds and which replies it accepts. Each test builds a
 * config and reads it back through small JSON helpers. It then asserts on the outbound fields, the
 * order of the DNS and route rules, the inbounds and the DoH rotation.
 */
package ru.ixtavex.vpn

import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Rules of the engine config and of the tunnel's DNS check. */
@RunWith(RobolectricTestRunner::class)
class SingboxConfigTest {
    /**
     * The link has an empty flow= and a host parameter; the test expects no flow key at all, and
     * host to become the WebSocket Host header.
     */
    private val ipServer = Vless.parseVlessUrl("vless://u@1.2.3.4:443?security=tls&type=ws&path=%2Fws&host=front.example&flow=#DE")
    /**
     * serviceName is the URL-encoded "/svc", and the outbound's service_name is expected without
     * the leading slash.
     */
    private val hostServer = Vless.parseVlessUrl("vless://u@de.example.net:443?security=reality&pbk=KEY&sid=ab&type=grpc&serviceName=%2Fsvc#DE")
    private val hy2 = Vless.parseVlessUrl("hysteria2://pw@hy.example.net:8443?obfs=salamander&obfs-password=ob#NL")
    private val access = ProbeAccess(1001, 1002, 1003, "s3cret")

    private fun JSONArray.objects() = (0 until length()).map { getJSONObject(it) }
    private fun JSONObject.rules(section: String) = getJSONObject(section).getJSONArray("rules").objects()
    /**
     * Both sides are compared as text, so has("ip_version", 6) matches the number 6 or the string
     * "6". A missing key gives null from opt and never matches.
     */
    private fun List<JSONObject>.has(key: String, value: Any) = any { it.opt(key)?.toString() == value.toString() }

    @Test fun outboundsPerProtocol() {
        val ws = SingboxConfig.buildOutbound(ipServer)
        assertFalse(ws.has("flow"))
        assertEquals("front.example", ws.getJSONObject("transport").getJSONObject("headers").getString("Host"))
        val grpc = SingboxConfig.buildOutbound(hostServer, "t")
        assertEquals("svc", grpc.getJSONObject("transport").getString("service_name"))
        assertEquals("KEY", grpc.getJSONObject("tls").getJSONObject("reality").getString("public_key"))
        // The utls fingerprint "chrome" is expected even though the link carries no fingerprint
        // parameter.
        assertEquals("chrome", grpc.getJSONObject("tls").getJSONObject("utls").getString("fingerprint"))
        val quic = SingboxConfig.buildOutbound(hy2)
        assertEquals(listOf("hysteria2", "8443", "pw", "salamander", "ob"), listOf(quic.getString("type"), quic.getString("server_port"),
            quic.getString("password"), quic.getJSONObject("obfs").getString("type"), quic.getJSONObject("obfs").getString("password")))
        // An empty obfs value must drop the whole obfs object, not leave an empty one behind.
        assertFalse(SingboxConfig.buildOutbound(hy2.copy(obfs = "")).has("obfs"))
    }

    @Test fun bypassListsAndIpv6() {
        val full = SingboxConfig.build(ipServer, ipv6Enabled = true)
        // With no bypass lists and IPv6 on, none of the split-tunnel rules may appear: no IPv6
        // reject, no predefined DNS answer and no local-dns rule.
        assertFalse(full.rules("route").has("ip_version", 6))
        assertFalse(full.rules("dns").has("action", "predefined"))
        assertFalse(full.rules("dns").has("server", "local-dns"))

        // Any bypass list turns IPv6 off: AAAA answered empty, IPv6 rejected without drop.
        val split = SingboxConfig.build(hostServer, SplitTunnel.DEFAULT_BYPASS_DOMAINS, SplitTunnel.DEFAULT_BYPASS_PACKAGES, ipv6Enabled = true)
        val route = split.rules("route")
        assertTrue(route.any { it.optInt("ip_version") == 6 && it.getString("action") == "reject" && it.getBoolean("no_drop") })
        assertEquals(JSONArray(SplitTunnel.DEFAULT_BYPASS_DOMAINS).toString(), route.first { it.has("domain_suffix") }.getJSONArray("domain_suffix").toString())
        assertEquals("direct", route.first { it.has("package_name") }.getString("outbound"))
        val dns = split.rules("dns")
        // DNS rule order is fixed: the predefined empty answer comes first, then a rule naming the
        // server's own host name, de.example.net.
        assertEquals("predefined", dns[0].getString("action"))
        assertEquals("[\"de.example.net\"]", dns[1].getJSONArray("domain").toString())
        // Bypass domains are sent to the local-dns server, matching the direct route that bypass
        // packages get.
        assertEquals("local-dns", dns.first { it.has("domain_suffix") }.getString("server"))
    }

    @Test fun runtimeConfig() {
        val servers = listOf(ipServer, hostServer, hy2, ipServer)
        // The server list repeats ipServer, and hy2 is the selected server.
        val request = RuntimeRequest(servers, ServerSelection.id(hy2), bypass = false)
        val tun = SingboxConfig.buildRuntime(request, access, tun = true, dnsAttempt = 2)
        val inbounds = tun.getJSONArray("inbounds").objects()
        assertEquals(listOf("tun-in", "health-proxy", "health-dns"), inbounds.map { it.getString("tag") })
        // With tun = true there are three inbounds: the tun with MTU 1400, then the two health
        // inbounds listening on access's first two ports.
        assertEquals(listOf(1400, 1001, 1002), listOf(inbounds[0].getInt("mtu"), inbounds[1].getInt("listen_port"), inbounds[2].getInt("listen_port")))
        assertEquals(listOf("health-proxy", "health-dns"),
            SingboxConfig.buildRuntime(request, access, tun = false).getJSONArray("inbounds").objects().map { it.getString("tag") })

        // The bootstrap rule comes first, then the old rules; health rules lead the route.
        val dns = tun.rules("dns")
        assertEquals("[\"de.example.net\",\"hy.example.net\"]", dns[0].getJSONArray("domain").toString())
        assertEquals("predefined", dns[1].getString("action"))
        val route = tun.rules("route")
        // The first rule has action hijack-dns. The second has no action, so its outbound "proxy"
        // is read instead.
        assertEquals(listOf("hijack-dns", "proxy"), route.take(2).map { it.optString("action").ifEmpty { it.getString("outbound") } })
        assertEquals("[\"health-dns\"]", route[0].getJSONArray("inbound").toString())

        val outbounds = tun.getJSONArray("outbounds").objects()
        val tags = listOf(ipServer, hostServer, hy2).map(SingboxConfig::serverTag)
        // Four servers with ipServer repeated give three selector members: duplicates collapse to
        // one tag.
        assertEquals(JSONArray(tags).toString(), outbounds[0].getJSONArray("outbounds").toString())
        assertEquals(SingboxConfig.serverTag(hy2), outbounds[0].getString("default"))
        // Outbound order is the selector, then one outbound per distinct server, then direct.
        assertEquals(listOf("proxy") + tags + "direct", outbounds.map { it.getString("tag") })
        val clash = tun.getJSONObject("experimental").getJSONObject("clash_api")
        assertEquals("127.0.0.1:1003" to "s3cret", clash.getString("external_controller") to clash.getString("secret"))

        // DoH resolvers rotate with the attempt.
        val resolvers = (0..3).map { attempt ->
            SingboxConfig.buildRuntime(request, access, tun = false, dnsAttempt = attempt).getJSONObject("dns")
                .getJSONArray("servers").objects().take(2).map { it.getString("server") }
        }
        assertEquals(listOf(listOf("1.1.1.1", "8.8.8.8"), listOf("8.8.8.8", "9.9.9.9"), listOf("9.9.9.9", "1.1.1.1"), listOf("1.1.1.1", "8.8.8.8")), resolvers)
        // Turning bypass on in the request brings back the per-package direct rule.
        assertTrue(SingboxConfig.buildRuntime(request.copy(bypass = true), access, tun = true).rules("route").any { it.has("package_name") })
    }

    @Test fun dnsQueryAndAnswers() {
        val query = TunnelProbe.dnsQuery(0xABCD, "a1.example.com")
        // This is the standard DNS layout. The 12-byte header holds id 0xABCD, flags 0x0100
        // (recursion desired), one question and zero answer, authority and extra records. Then
        // come the length-prefixed labels 2 "a1", 7 "example" and 3 "com", a zero terminator, and
        // type 1 (A) with class 1 (IN).
        val expected = byteArrayOf(0xAB.toByte(), 0xCD.toByte(), 1, 0, 0, 1, 0, 0, 0, 0, 0, 0) +
            byteArrayOf(2) + "a1".toByteArray() + byteArrayOf(7) + "example".toByteArray() + byteArrayOf(3) + "com".toByteArray() +
            byteArrayOf(0, 0, 1, 0, 1)
        assertEquals(expected.toList(), query.toList())

        // Turns the query into a fake reply by overwriting the id, the first flags byte, the whole
        // second flags byte as rcode, and the low bytes of the answer and authority counts.
        fun answer(flags: Int, rcode: Int, answers: Int = 0, authority: Int = 0, id: Int = 0xABCD) = query.copyOf().also {
            it[0] = (id shr 8).toByte(); it[1] = id.toByte(); it[2] = flags.toByte(); it[3] = rcode.toByte()
            it[7] = answers.toByte(); it[9] = authority.toByte()
        }
        // 0x81 sets the response bit plus recursion desired. With rcode 0, a reply passes only if
        // it has an answer or an authority record.
        assertTrue(TunnelProbe.validDns(answer(0x81, 0, answers = 1), 0xABCD))
        assertTrue(TunnelProbe.validDns(answer(0x81, 0, authority = 1), 0xABCD))
        // Rcode 3 (NXDOMAIN) passes even with no records.
        assertTrue(TunnelProbe.validDns(answer(0x81, 3), 0xABCD))
        assertFalse(TunnelProbe.validDns(answer(0x81, 0), 0xABCD))
        // Rcode 2 (SERVFAIL) fails. So does a reply without the response bit (0x01), a truncated
        // one (0x83), one with the wrong id, and one cut to 11 bytes, shorter than the 12-byte
        // header.
        assertFalse(TunnelProbe.validDns(answer(0x81, 2), 0xABCD))
        assertFalse(TunnelProbe.validDns(answer(0x01, 3), 0xABCD))
        assertFalse(TunnelProbe.validDns(answer(0x83, 3), 0xABCD))
        assertFalse(TunnelProbe.validDns(answer(0x81, 3, id = 0xABCE), 0xABCD))
        assertFalse(TunnelProbe.validDns(answer(0x81, 3).copyOf(11), 0xABCD))
    }
}
