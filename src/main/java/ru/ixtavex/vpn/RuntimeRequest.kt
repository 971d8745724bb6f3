/*
 * Carries a server list, the chosen server's id and routing flags to and from a JSON string.
 * encode stores each server as its raw URL, and decode parses those URLs again with
 * Vless.parseMany and checks the result before returning it.
 */
package ru.ixtavex.vpn

import org.json.JSONArray
import org.json.JSONObject

data class RuntimeRequest(
    val servers: List<VlessServer>,
    val selectedId: String,
    val bypass: Boolean,
    val region: String = "",
    val automatic: Boolean = false,
) {
    /**
     * Throws NoSuchElementException when no server's ServerSelection.id equals selectedId.
     */
    val selected get() = servers.first { ServerSelection.id(it) == selectedId }

    fun encode(): String = JSONObject()
        .put("servers", JSONArray(servers.map(VlessServer::rawUrl)))
        .put("selected", selectedId)
        .put("bypass", bypass)
        .put("region", region)
        .put("automatic", automatic)
        .toString()

    companion object {
        fun decode(text: String): RuntimeRequest {
            val json = JSONObject(text)
            val array = json.getJSONArray("servers")
            val servers = Vless.parseMany((0 until array.length()).map(array::getString))
            // When absent, bypass defaults to true, automatic to false and region to an empty
            // string.
            return RuntimeRequest(
                servers = servers,
                selectedId = json.getString("selected"),
                bypass = json.optBoolean("bypass", true),
                region = json.optString("region"),
                automatic = json.optBoolean("automatic", false),
            ).also {
                require(it.servers.isNotEmpty())
                // Reading selected here makes decode throw if the selected id matches none of the
                // parsed servers.
                it.selected
                // In automatic mode, at least one server must match the region through
                // RegionPolicy.id.
                if (it.automatic) require(it.servers.any { server -> RegionPolicy.id(server) == it.region })
            }
        }
    }
}
