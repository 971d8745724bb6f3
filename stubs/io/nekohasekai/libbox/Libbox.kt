// Stand-in for the libbox tunnel engine, which no registry serves: it keeps the setup options and
// checks that a config defines every outbound it names. Only what IxtavexVpnService calls is here.
package io.nekohasekai.libbox

import org.json.JSONArray
import org.json.JSONObject

class SetupOptions {
    private var basePath = ""
    private var workingPath = ""
    private var tempPath = ""
    private var fixAndroidStack = false
    private var logMaxLines = 0

    fun setBasePath(value: String) { basePath = value }
    fun setWorkingPath(value: String) { workingPath = value }
    fun setTempPath(value: String) { tempPath = value }
    fun setFixAndroidStack(value: Boolean) { fixAndroidStack = value }
    fun setLogMaxLines(value: Int) { logMaxLines = value }
}

class OverrideOptions

object Libbox {
    @Volatile private var options: SetupOptions? = null

    fun setup(options: SetupOptions) {
        this.options = options
    }

    /** Throws when the config is not JSON or names an outbound that it does not define. */
    fun checkConfig(config: String) {
        // The real libbox check builds the whole config; this stub checks only JSON syntax and
        // outbound names.
        val json = JSONObject(config)
        val outbounds = json.optJSONArray("outbounds").objects()
        val defined = outbounds.map { it.optString("tag") }.toSet()
        val named = mutableListOf<String>()
        val route = json.optJSONObject("route")
        route?.optString("final")?.takeIf { it.isNotEmpty() }?.let(named::add)
        route?.optJSONArray("rules").objects().mapNotNullTo(named) { it.optString("outbound").ifEmpty { null } }
        outbounds.filter { it.optString("type") == "selector" }.forEach { selector ->
            named += selector.optJSONArray("outbounds").strings()
            selector.optString("default").takeIf { it.isNotEmpty() }?.let(named::add)
        }
        json.optJSONObject("dns")?.optJSONArray("servers").objects()
            .mapNotNullTo(named) { it.optString("detour").ifEmpty { null } }
        named.firstOrNull { it !in defined }?.let { throw Exception("outbound not found: $it") }
    }
}

internal fun JSONArray?.objects(): List<JSONObject> =
    if (this == null) emptyList() else (0 until length()).mapNotNull { optJSONObject(it) }

internal fun JSONArray?.strings(): List<String> =
    if (this == null) emptyList() else (0 until length()).map { getString(it) }
