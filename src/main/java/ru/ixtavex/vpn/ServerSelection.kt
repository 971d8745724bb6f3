/*
 * Persists the chosen server in SharedPreferences as a hash of its connection fields rather than a
 * list index. restore maps the saved hash back to a position in the current list, and save writes
 * it synchronously with commit.
 */
package ru.ixtavex.vpn

import android.content.SharedPreferences
import java.security.MessageDigest

class ServerSelection(private val prefs: SharedPreferences) {
    /**
     * Returns 0 for an empty list, which is also a valid result for a non-empty one.
     */
    fun restore(servers: List<VlessServer>): Int {
        if (servers.isEmpty()) return 0
        val saved = prefs.getString(KEY, null)
        val index = servers.indexOfFirst { id(it) == saved }
        if (index >= 0) return index
        // No saved match: fall back to the first "by" server, then to the first one
        val belarus = servers.indexOfFirst { it.iso2 == "by" }
        return if (belarus >= 0) belarus else 0
    }

    fun save(server: VlessServer) = prefs.edit().putString(KEY, id(server)).commit()

    companion object {
        const val KEY = "selected_server_id"

        fun id(server: VlessServer): String {
            val fields = arrayOf(
                server.address.lowercase(), server.port.toString(), server.network, server.security,
                server.sni.orEmpty(), server.path.orEmpty(), server.host.orEmpty(),
            )
            // Length-prefixing keeps field boundaries distinct, so ("ab","c") gives "2:ab1:c" and
            // ("a","bc") gives "1:a2:bc".
            val text = fields.joinToString("") { "${it.length}:$it" }
            // Produces 64 lowercase hex characters; masking with 255 turns negative bytes into 0
            // to 255 before formatting.
            return MessageDigest.getInstance("SHA-256").digest(text.toByteArray())
                .joinToString("") { "%02x".format(it.toInt() and 255) }
        }
    }
}
