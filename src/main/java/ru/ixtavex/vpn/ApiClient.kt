/*
 * Talks to the VPN backend over HTTP with JSON bodies and keeps the session token and the last
 * session error in private shared preferences. Every public call goes through request, which adds
 * the client headers and the bearer token, parses the reply and turns server flags and HTTP codes
 * into typed exceptions. When a request fails with 401, request clears the stored token, but only
 * if it still matches the token that request sent. me and heartbeat turn those exceptions into
 * return values and the sessionUnavailable flag so callers can tell "logged out" apart from
 * "server unreachable".
 */
package ru.ixtavex.vpn

import android.content.Context
import java.io.IOException
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * A system property, when set, overrides the built-in address, which lets the backend be switched
 * without changing code.
 */
val DEFAULT_BASE_URL: String get() = System.getProperty("ixtavex.api.base") ?: "https://vpn-api.example"

class ApiClient(context: Context, private val baseUrl: String = DEFAULT_BASE_URL) {
    /**
     * The lock lives in the companion so that every ApiClient instance serialises token writes,
     * since all instances share one preferences file.
     */
    companion object { private val sessionLock = Any() }
    private val prefs = context.applicationContext.getSharedPreferences("ixtavex_vpn", Context.MODE_PRIVATE)
    private val http = OkHttpClient.Builder()
        .connectTimeout(20, TimeUnit.SECONDS).readTimeout(30, TimeUnit.SECONDS).build()

    val token: String? get() = prefs.getString("session_token", null)
    private fun setToken(value: String?) = synchronized(sessionLock) {
        // Storing a new token, or clearing it, also drops any earlier session error, so a fresh
        // login does not show a stale "session ended" message.
        prefs.edit().apply { if (value.isNullOrEmpty()) remove("session_token") else putString("session_token", value) }.remove("session_error").apply()
    }
    val hasToken: Boolean get() = !token.isNullOrEmpty()
    val sessionError: String? get() = prefs.getString("session_error", null)
    /**
     * True only when the last me call could not reach a verdict, such as a network error or a
     * reply with no authenticated field. It is reset on a definite answer or a login.
     */
    @Volatile var sessionUnavailable = false
        private set

    private fun invalidateSession(requestToken: String?) = synchronized(sessionLock) {
        // The comparison keeps a slow request that started with an old token from wiping a newer
        // token saved by a later login.
        if (!requestToken.isNullOrEmpty() && token == requestToken) {
            prefs.edit().remove("session_token").putString(
                "session_error",
                "Сеанс завершён. Возможно, выполнен вход на другом устройстве. Войдите снова.",
            ).apply()
        }
    }

    fun validateSession() {
        if (!hasToken) throw AuthException("Требуется вход")
        request("GET", "/api/auth/me")
    }

    /**
     * Trailing slashes are removed so that joining it with paths that start with "/" never gives a
     * double slash.
     */
    val base: String get() = baseUrl.trimEnd('/')

    private fun request(method: String, path: String, body: JSONObject? = null, auth: Boolean = true): JSONObject {
        val b = Request.Builder().url(base + path)
            .header("User-Agent", "IxtavexVPN-Android/${BuildConfig.VERSION_NAME}")
            .header("X-Client-Version", BuildConfig.VERSION_NAME)
            .header("X-VPN-Protocols", "vless,hysteria2")
            .header("X-Client-Platform", "android")
        // The token is read once so that invalidateSession compares against exactly the value sent
        // in this request.
        val t = if (auth) token else null
        if (!t.isNullOrEmpty()) b.header("Authorization", "Bearer $t")
        if (method == "GET") b.get()
        else b.method(method, (body ?: JSONObject()).toString().toRequestBody("application/json; charset=utf-8".toMediaType()))
        // Connection failures and read failures both surface as the same generic connectivity
        // ApiException.
        val resp = try { http.newCall(b.build()).execute() } catch (_: IOException) { throw ApiException("Проверьте подключение к интернету") }
        resp.use {
            val raw = try { it.body?.string().orEmpty() } catch (_: IOException) { throw ApiException("Проверьте подключение к интернету") }
            val data = try { JSONObject(raw) } catch (_: Exception) {
                // An unparsable body from the session check counts as a connectivity failure
                // rather than an empty object, so me reports the session as unavailable instead of
                // logging out.
                if (auth && path == "/api/auth/me") throw ApiException("Проверьте подключение к интернету")
                JSONObject()
            }
            // The flags are checked in a fixed order: update required, then device limit, then
            // auth, then generic errors. A 401 reply that carries update_required therefore raises
            // UpdateRequiredException.
            if (data.optBoolean("update_required")) {
                throw UpdateRequiredException(
                    data.optString("error").ifEmpty { "Требуется обновление" },
                    data.optString("latest_version"),
                    data.optString("download_url"),
                )
            }
            if (data.optBoolean("device_limit")) {
                throw DeviceLimitException(data.optString("error").ifEmpty { "Достигнут лимит устройств для этого тарифа" })
            }
            // For unauthenticated calls such as login, a 401 still throws AuthException, but no
            // stored token is touched.
            if (it.code == 401 || (auth && path == "/api/auth/me" && data.has("authenticated") && !data.optBoolean("authenticated"))) {
                if (auth) invalidateSession(t)
                throw AuthException(data.optString("error").ifEmpty { "Требуется вход" })
            }
            if (it.code >= 400 || (data.has("") && !data.optBoolean("", true))) {
                throw ApiException(data.optString("error").ifEmpty { "Ошибка сервера (${it.code})" })
            }
            return data
        }
    }

    fun getVersion(): JSONObject =
        request("GET", "/api/vpn/version", auth = false).optJSONObject("android") ?: JSONObject()

    fun login(email: String, password: String, hwid: String?): JSONObject {
        val data = request("POST", "/api/auth/login",
            JSONObject().put("email", email).put("password", password).put("client", "android").put("hwid", hwid), auth = false)
        setToken(data.optString("token")); sessionUnavailable = false
        return data.optJSONObject("user") ?: JSONObject()
    }

    fun register(email: String, password: String, hwid: String?): JSONObject {
        val data = request("POST", "/api/auth/register",
            JSONObject().put("email", email).put("password", password).put("client", "android").put("hwid", hwid), auth = false)
        setToken(data.optString("token")); sessionUnavailable = false
        return data.optJSONObject("user") ?: JSONObject()
    }

    fun me(): JSONObject? {
        if (!hasToken) { sessionUnavailable = false; return null }
        // AuthException means the server rejected the token, and request has already cleared it.
        // Any other ApiException leaves the token in place and marks the session unavailable.
        val data = try { request("GET", "/api/auth/me") } catch (_: AuthException) { sessionUnavailable = false; return null } catch (_: ApiException) { sessionUnavailable = true; return null }
        sessionUnavailable = false
        if (!data.has("authenticated")) { sessionUnavailable = true; return null }
        // An explicit authenticated=false also clears the stored token through logoutLocal.
        if (!data.optBoolean("authenticated")) { logoutLocal(); return null }
        return data.optJSONObject("user") ?: JSONObject()
    }

    fun activateKey(key: String): JSONObject =
        request("POST", "/api/keys/activate", JSONObject().put("key", key)).optJSONObject("subscription") ?: JSONObject()

    fun getServers(): List<String> {
        val arr = request("GET", "/api/vpn/config").optJSONArray("servers") ?: JSONArray()
        return (0 until arr.length()).map { arr.getString(it) }
    }

    fun getPlans(): JSONArray = request("GET", "/api/payments/plans", auth = false).optJSONArray("plans") ?: JSONArray()

    fun createPayment(plan: String): JSONObject = request("POST", "/api/payments/create", JSONObject().put("plan", plan))

    fun paymentStatus(paymentId: Long): JSONObject = request("GET", "/api/payments/$paymentId/status")

    /** @return true — сессия ещё действительна; false — сессии нет (например, после 401). */
    fun heartbeat(connected: Boolean): Boolean {
        if (!hasToken) return false
        return try {
            request("POST", "/api/vpn/heartbeat", JSONObject().put("connected", connected))
            true
        } catch (_: AuthException) {
            hasToken
        } catch (_: ApiException) {
            true
        }
    }

    fun reportError(error: String?, stage: String = "") {
        // Error text is cut to 500 characters and the stage to 40. ApiException failures are
        // swallowed so that reporting never breaks the caller.
        if (!hasToken) return
        try {
            request("POST", "/api/vpn/client-error",
                JSONObject().put("error", error.orEmpty().take(500)).put("stage", stage.take(40)))
        } catch (_: ApiException) {
        }
    }

    fun logout() {
        // Server-side logout is best effort, and an ApiException still lets the local token be
        // cleared.
        try { request("POST", "/api/auth/logout") } catch (_: ApiException) {}
        logoutLocal()
    }

    fun logoutLocal() {
        setToken(null)
    }
}
