/*
 * Unit checks of link parsing, country and label detection, region grouping and ranking, selection
 * ids and their persistence, and the RuntimeRequest encoding. Robolectric supplies
 * SharedPreferences for the last test; the others call the parsers and policies directly. The
 * expected labels and names are the app's display strings, so any change of wording there changes
 * these tests too.
 */
package ru.ixtavex.vpn

import android.content.Context
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The rules that the server list rests on: links, countries, labels, regions, selection, requests. */
@RunWith(RobolectricTestRunner::class)
class ServerRulesTest {
    /**
     * A fixed uuid, so that parsed uuids can be compared. vless builds a link with it and defaults
     * to security=none.
     */
    private val uuid = "0b5e2f4c-7a1d-4c1e-9f3a-2d6b8e4a1c01"
    private fun vless(host: String, name: String, query: String = "security=none") = "vless://$uuid@$host?$query#$name"

    @Test fun linkParsing() {
        // This reality link has an empty sni and a serverName. The parsed sni is taken from
        // serverName, and path holds the grpc serviceName.
        val reality = Vless.parseVlessUrl(vless("de.example.net:8443", "DE_Frankfurt",
            "security=reality&sni=&serverName=cdn.example&fp=firefox&pbk=KEY&sid=ab&type=grpc&serviceName=svc&flow=xtls-rprx-vision"))
        assertEquals(listOf("de.example.net", "8443", uuid, "reality", "grpc", "cdn.example", "firefox", "KEY", "ab", "svc", "xtls-rprx-vision"),
            with(reality) { listOf(address, "$port", this.uuid, security, network, sni, fp, pbk, sid, path, flow) })
        // With no port the parser uses 443. The ws path is percent-decoded, host comes from the
        // host parameter, and security and encryption default to none.
        val ws = Vless.parseVlessUrl(vless("1.2.3.4", "", "type=ws&path=%2Fws&host=front.example"))
        assertEquals(listOf("443", "ws", "/ws", "front.example", "none", "none"), with(ws) { listOf("$port", network, path, host, security, encryption) })
        // A link without a user id and a trojan link are both rejected with
        // IllegalArgumentException.
        assertThrows(IllegalArgumentException::class.java) { Vless.parseVlessUrl("vless://host.example:443") }
        assertThrows(IllegalArgumentException::class.java) { Vless.parseVlessUrl("trojan://pw@host.example:443") }

        // hy2 is accepted as hysteria2 and insecure=1 becomes true. The IPv6 address may keep its
        // brackets, which the test trims before comparing.
        val hy2 = Vless.parseVlessUrl("hy2://pass@[2001:db8::1]:8443?obfs=salamander&obfs-password=x&insecure=1#NL")
        assertEquals(listOf("hysteria2", "2001:db8::1", "8443", "pass", "salamander", "x", "true"),
            with(hy2) { listOf(protocol, address.trim('[', ']'), "$port", password, obfs, obfsPassword, "$insecure") })
        // hysteria2 also defaults to port 443.
        assertEquals(443, Vless.parseVlessUrl("hysteria2://pass@h.example#NL").port)
        // These are rejected: port 0, a non-numeric port, obfs=gzip, salamander without a
        // password, and the pinSHA256 and ech parameters.
        for (bad in listOf("h.example:0", "h.example:abc", "h.example?obfs=gzip&obfs-password=x", "h.example?obfs=salamander",
                "h.example?pinSHA256=AA", "h.example?ech=BB")) {
            assertThrows(bad, IllegalArgumentException::class.java) { Vless.parseVlessUrl("hysteria2://pass@$bad") }
        }
        // Bad links are dropped; numbering follows the whole input.
        val many = Vless.parseMany(listOf("junk", vless("1.2.3.4", ""), "hysteria2://p@h.example:0", vless("5.6.7.8", "")))
        // Entries 2 and 4 of the four survive, so the unnamed links become Server 2 and Server 4.
        assertEquals(listOf("Server 2", "Server 4"), many.map { it.name })
    }

    @Test fun countriesAndLabels() {
        // A leading ISO2 code wins; short needles match whole words only, long ones anywhere.
        assertEquals("de", Vless.detectCountry("de paris", "h")[2])
        assertEquals("fr", Vless.detectCountry("zlovpn_paris", "h")[2])
        assertEquals("", Vless.detectCountry("trucks", "h")[2])
        // When the name gives nothing, the host is checked and a city in it gives the country.
        assertEquals("ee", Vless.detectCountry("Fast", "tallinn.example.com")[2])
        // With no country found, the first two places hold the name with the hyphen as a space,
        // followed by an empty code and the globe mark.
        assertEquals(listOf("My Box", "My Box", "", "🌐"), Vless.detectCountry("My-Box", "h").toList())
        // An empty name and an empty host fall back to fixed default names and the globe mark.
        assertEquals(listOf("Server", "Сервер", "", "🌐"), Vless.detectCountry("", "").toList())

        val label = { link: String -> Vless.serverLabel(Vless.parseVlessUrl(link)) }
        // serverLabel shows the country and city taken from the name. A plain country name gives
        // only the country, and a hysteria2 link adds the rest of its name and the protocol.
        assertEquals("Германия · Франкфурт", label(vless("1.2.3.4", "makrodel_DE_FRA")))
        assertEquals("Нидерланды", label(vless("1.2.3.4", "Netherlands")))
        assertEquals("Нидерланды · тест · Hysteria2", label("hysteria2://p@1.2.3.4#NL_test"))
    }

    @Test fun regionsAndRanking() {
        val de1 = Vless.parseVlessUrl(vless("1.1.1.10", "DE_1"))
        val de2 = Vless.parseVlessUrl(vless("1.1.1.11", "DE_2"))
        val deBs = Vless.parseVlessUrl(vless("1.1.1.12", "DE_BS"))
        val nlHy2 = Vless.parseVlessUrl("hysteria2://p@1.1.1.13#NL")
        val unknown = Vless.parseVlessUrl(vless("1.1.1.14", "Box"))
        // DE servers share the id DE and the BS suffix gives DE2. A hysteria2 server in NL gets
        // NL-Hy2, and an unknown country falls back to OTHER- plus the first 12 characters of its
        // endpoint key.
        assertEquals(listOf("DE", "DE", "DE2", "NL-Hy2"), listOf(de1, de2, deBs, nlHy2).map(RegionPolicy::id))
        assertEquals("OTHER-" + RegionPolicy.endpointKey(unknown).take(12), RegionPolicy.id(unknown))
        // groups keeps the order in which each region first appears and lists input indices, so DE
        // holds 0 and 2 and DE2 comes last.
        val groups = RegionPolicy.groups(listOf(de1, nlHy2, de2, deBs))
        assertEquals(listOf("DE" to listOf(0, 2), "NL-Hy2" to listOf(1), "DE2" to listOf(3)), groups.map { it.id to it.indices })
        assertEquals(listOf("Германия", "Нидерланды · Hysteria2", "Германия · БС"), groups.map { it.label })

        val id = ServerSelection::id
        // Working first, then unchecked, then failed; the last used first, then by time, then by id.
        val checks = mapOf(id(de1) to 80, id(de2) to 20, id(deBs) to -1)
        // Without a last-used id, de2 (20) comes before de1 (80), then the unchecked server, then
        // the failed one; the repeated de1 appears only once.
        assertEquals(listOf(de2, de1, unknown, deBs), RegionPolicy.rank(listOf(deBs, unknown, de1, de2, de1), checks, null))
        // With de1 as the last used server, it moves ahead of the faster de2.
        assertEquals(listOf(de1, de2, unknown, deBs), RegionPolicy.rank(listOf(deBs, unknown, de1, de2), checks, id(de1)))
    }

    @Test fun selectionAndRuntimeRequest() {
        val servers = Vless.parseMany(listOf(vless("1.1.1.10", "DE"), vless("1.1.1.11", "BY_Minsk"), vless("1.1.1.12", "NL")))
        // The id keeps field boundaries: path "ab" + host "c" differs from "a" + "bc".
        val ab = Vless.parseVlessUrl(vless("h", "x", "type=ws&path=ab&host=c"))
        val bc = Vless.parseVlessUrl(vless("h", "x", "type=ws&path=a&host=bc"))
        assertNotEquals(ServerSelection.id(ab), ServerSelection.id(bc))
        // A copy that differs only in name and in the case of its address keeps the same id.
        assertEquals(ServerSelection.id(ab), ServerSelection.id(ab.copy(name = "other", address = "H")))

        val prefs = RuntimeEnvironment.getApplication().getSharedPreferences("rules", Context.MODE_PRIVATE)
        val selection = ServerSelection(prefs)
        // With nothing saved, restore gives index 1 for this list. After servers[2] is saved it
        // gives 2, and on a list without that server it gives 0.
        assertEquals(1, selection.restore(servers))
        assertTrue(selection.save(servers[2]))
        assertEquals(2, selection.restore(servers))
        assertEquals(0, selection.restore(servers.take(1)))

        val request = RuntimeRequest(servers, ServerSelection.id(servers[2]), bypass = false, region = "NL", automatic = true)
        // encode and decode round-trip to an equal request, and selected resolves selectedId to
        // the matching server.
        assertEquals(request, RuntimeRequest.decode(request.encode()))
        assertEquals(servers[2], request.selected)
        // decode rejects an empty server list, an id that is not in the list, and an unknown
        // region for an automatic request.
        for (bad in listOf(request.copy(servers = emptyList()), request.copy(selectedId = "missing"), request.copy(region = "XX"))) {
            assertThrows(Exception::class.java) { RuntimeRequest.decode(bad.encode()) }
        }
        // A manual request needs no region; a missing bypass means bypass.
        RuntimeRequest.decode(request.copy(automatic = false, region = "XX").encode())
        assertTrue(RuntimeRequest.decode(JSONObject(request.encode()).apply { remove("bypass") }.toString()).bypass)
    }
}
