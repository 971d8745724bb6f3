package ru.ixtavex.vpn

import java.security.MessageDigest

/** Groups servers into regions. Hysteria2 servers get their own "<ISO>-Hy2" region,
 *  servers tagged "БС"/"BS" in their name get a separate "<ISO>2" region, and known
 *  endpoints are pinned to a region by the hash of their host:port. */
object RegionPolicy {

    val endpointRegions = mapOf(
        "8aecf698ec09b99d71efc847af6b6b1e3254b19c754801327509626e6d4c58f4" to "RU2",
        "ead0f6b4f90ccf7a651314c316348f2f185eec8a386a915ae8f05feb0372efa0" to "DE2"
    )

    fun endpointKey(server: VlessServer): String {
        return MessageDigest.getInstance("SHA-256")
            .digest("${server.address.lowercase()}:${server.port}".toByteArray())
            .joinToString("") { "%02x".format(it.toInt() and 0xff) }
    }

    fun id(server: VlessServer): String {
        // A pinned endpoint overrides protocol and name, so a hysteria2 or "БС" server at a pinned
        // host:port still lands in the mapped region.
        endpointRegions[endpointKey(server)]?.let { return it }
        if (server.protocol == "hysteria2") return (server.iso2.uppercase().ifEmpty { "OTHER" }) + "-Hy2"
        if (Regex("""(?:^|\W)(?:БС|BS)(?:$|\W)""", RegexOption.IGNORE_CASE).containsMatchIn(server.name)) {
            return (server.iso2.uppercase().ifEmpty { "OTHER" }) + "2"
        }
        // An empty iso2 gives each endpoint its own region, for example "OTHER-" plus the first 12
        // hex chars of its hash, so unknown servers are never merged.
        return server.iso2.uppercase().ifEmpty { "OTHER-" + endpointKey(server).take(12) }
    }

    data class Region(val id: String, val label: String, val iso2: String, val indices: List<Int>)

    fun groups(servers: List<VlessServer>): List<Region> {
        /**
         * Regions keep first-seen order, and each index list stays in input order.
         */
        return servers.indices.groupBy { id(servers[it]) }.map { (id, indices) ->
            val sample = servers[indices.first()]
            val label = when (id) {
                "RU2" -> "Россия · БС"
                "DE2" -> "Германия · БС"
                "NL-Hy2" -> "Нидерланды · Hysteria2"
                "BY" -> "Беларусь · test"
                else -> sample.countryRu + if (sample.protocol == "hysteria2") " · Hysteria2" else ""
            }
            // The iso2 of the region's first server is used, except "DE2", which always gets "de".
            Region(id, label, if (id == "DE2") "de" else sample.iso2, indices)
        }
    }

    /** Drops duplicate server ids and sorts: working servers first, then unchecked, then failed;
     *  within that the last used server first, then by measured time, then by id.
     *  checks: server id -> ms; negative means failed. */
    fun rank(servers: List<VlessServer>, checks: Map<String, Int>, last: String?): List<VlessServer> {
        return servers.distinctBy { ServerSelection.id(it) }.sortedWith(
            compareBy<VlessServer> { server ->
                val value = checks[ServerSelection.id(server)]
                // Servers with no check sort between working (0) and failed (2), so an unchecked
                // server outranks one whose check came back negative.
                when { value == null -> 1; value >= 0 -> 0; else -> 2 }
            }.thenBy { server -> if (ServerSelection.id(server) == last) 0 else 1 }
            .thenBy { server -> checks[ServerSelection.id(server)]?.takeIf { it >= 0 } ?: Int.MAX_VALUE }
            .thenBy { server -> ServerSelection.id(server) }
        )
    }
}
