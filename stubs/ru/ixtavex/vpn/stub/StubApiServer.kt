// Stand-in for the project's HTTP API, which can't be had here: the endpoints and fields that
// ApiClient and JsApi use, state in memory, data (version, plans, keys, server links) from one
// JSON file. Billing is a stand-in too: a payment stays unpaid unless markPaid is called in-process.
package ru.ixtavex.vpn.stub

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.time.Instant
import java.util.UUID
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

class StubApiServer(dataFile: File) : AutoCloseable {
    private class User(val id: Int, val email: String, val password: String) {
        var until = 0L
        var deviceLimit = 1
        val devices = mutableListOf<String>()
    }
    private class Session(val user: User, val device: String)
    private class Payment(val id: Long, val user: User, val plan: JSONObject) {
        var status = "pending"
    }
    private class Failure(val status: Int, val body: JSONObject) : Exception()

    private val data = JSONObject(dataFile.readText())
    private val users = mutableMapOf<String, User>()
    private val sessions = mutableMapOf<String, Session>()
    private val payments = mutableMapOf<Long, Payment>()
    private val usedKeys = mutableSetOf<String>()
    private val clientErrors = mutableListOf<JSONObject>()
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 16)
    val url get() = "http://127.0.0.1:${server.address.port}"

    fun start() = apply {
        server.createContext("/") { exchange -> exchange.use(::handle) }
        server.executor = Executors.newCachedThreadPool { r -> Thread(r, "stub-api").apply { isDaemon = true } }
        server.start()
    }

    override fun close() = server.stop(0)

    /** The one way to pay: a test's own call, never a request. */
    @Synchronized fun markPaid(id: Long) {
        val payment = payments.getValue(id)
        if (payment.status != "succeeded") extend(payment.user, payment.plan.getInt("days"), payment.user.deviceLimit)
        payment.status = "succeeded"
    }

    private fun handle(exchange: HttpExchange) {
        val (status, body) = try {
            val text = exchange.requestBody.readBytes().decodeToString()
            synchronized(this) { 200 to route(exchange, if (text.isBlank()) JSONObject() else JSONObject(text)) }
        } catch (failure: Failure) {
            failure.status to failure.body
        }
        val bytes = body.toString().toByteArray()
        exchange.responseHeaders.set("Content-Type", "application/json; charset=utf-8")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    private fun fail(status: Int, message: String, vararg extra: Pair<String, Any>): Nothing =
        throw Failure(status, JSONObject().put("ok", false).put("error", message).also { o -> extra.forEach { o.put(it.first, it.second) } })

    private fun route(exchange: HttpExchange, body: JSONObject): JSONObject {
        val path = exchange.requestURI.path
        val method = exchange.requestMethod
        val android = data.getJSONObject("android")
        if (path == "/api/vpn/version") return JSONObject().put("android", android)
        val client = exchange.requestHeaders.getFirst("X-Client-Version").orEmpty()
        if (compareVersions(client, android.optString("min_version")) < 0) {
            fail(426, "Требуется обновление приложения", "update_required" to true,
                "latest_version" to android.optString("version"), "download_url" to android.optString("url"))
        }
        val token = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
        val session = sessions[token]
        fun auth() = session ?: fail(401, "Требуется вход")
        val ok = JSONObject().put("ok", true)
        return when {
            method == "POST" && path == "/api/auth/register" -> {
                val email = body.optString("email").lowercase()
                if ('@' !in email || body.optString("password").isEmpty()) fail(400, "Укажите email и пароль")
                if (email in users) fail(409, "Этот email уже зарегистрирован")
                signIn(User(users.size + 1, email, body.getString("password")).also { users[email] = it }, body)
            }
            method == "POST" && path == "/api/auth/login" -> {
                val user = users[body.optString("email").lowercase()]
                if (user == null || user.password != body.optString("password")) fail(401, "Неверный email или пароль")
                signIn(user, body)
            }
            method == "GET" && path == "/api/auth/me" ->
                if (session == null) JSONObject().put("authenticated", false)
                else JSONObject().put("authenticated", true).put("user", userJson(session.user))
            method == "POST" && path == "/api/auth/logout" -> ok.also { sessions.remove(token) }
            method == "POST" && path == "/api/keys/activate" -> {
                val user = auth().user
                val key = data.getJSONArray("keys").objects().firstOrNull { it.getString("key") == body.optString("key") }
                    ?: fail(404, "Ключ не найден")
                if (!usedKeys.add(key.getString("key"))) fail(409, "Ключ уже использован")
                extend(user, key.getInt("days"), key.getInt("device_limit"))
                ok.put("subscription", subscription(user))
            }
            method == "GET" && path == "/api/vpn/config" -> {
                val current = auth()
                if (current.user.until <= System.currentTimeMillis()) fail(403, "Нет активной подписки")
                if (current.user.devices.indexOf(current.device) >= current.user.deviceLimit) {
                    fail(403, "Достигнут лимит устройств (${current.user.deviceLimit}).", "device_limit" to true)
                }
                ok.put("servers", data.getJSONArray("servers"))
            }
            method == "GET" && path == "/api/payments/plans" -> ok.put("plans", data.getJSONArray("plans"))
            method == "POST" && path == "/api/payments/create" -> {
                val user = auth().user
                val plan = data.getJSONArray("plans").objects().firstOrNull { it.getString("id") == body.optString("plan") }
                    ?: fail(400, "Неизвестный тариф")
                val payment = Payment(payments.size + 1L, user, plan).also { payments[it.id] = it }
                ok.put("payment_id", payment.id).put("confirmation_url", "$url/pay/${payment.id}")
            }
            method == "GET" && path.matches(Regex("/api/payments/\\d+/status")) -> {
                val user = auth().user
                val payment = payments[path.split('/')[3].toLong()]?.takeIf { it.user == user } ?: fail(404, "Платёж не найден")
                ok.put("payment", JSONObject().put("id", payment.id).put("status", payment.status)
                    .put("plan", payment.plan.getString("id")).put("amount", payment.plan.get("price")))
                    .put("subscription", subscription(user))
            }
            method == "POST" && path == "/api/vpn/heartbeat" -> ok.also { auth() }
            method == "POST" && path == "/api/vpn/client-error" -> ok.also { auth(); clientErrors += body }
            else -> fail(404, "Не найдено")
        }
    }

    private fun signIn(user: User, body: JSONObject): JSONObject {
        val device = body.optString("hwid").ifEmpty { UUID.randomUUID().toString() }
        if (device !in user.devices) user.devices += device
        val token = UUID.randomUUID().toString()
        sessions[token] = Session(user, device)
        return JSONObject().put("ok", true).put("token", token).put("user", userJson(user))
    }

    private fun extend(user: User, days: Int, deviceLimit: Int) {
        user.until = maxOf(user.until, System.currentTimeMillis()) + days * 86_400_000L
        user.deviceLimit = deviceLimit
    }

    private fun subscription(user: User): Any =
        if (user.until <= System.currentTimeMillis()) JSONObject.NULL
        else JSONObject().put("active", true).put("expires_at", Instant.ofEpochMilli(user.until).toString())
            .put("device_limit", user.deviceLimit)

    private fun userJson(user: User) =
        JSONObject().put("id", user.id).put("email", user.email).put("subscription", subscription(user))

    private fun JSONArray.objects() = (0 until length()).map { getJSONObject(it) }

    private fun compareVersions(a: String, b: String): Int {
        val x = a.split('.').map { it.toIntOrNull() ?: 0 }
        val y = b.split('.').map { it.toIntOrNull() ?: 0 }
        for (i in 0 until maxOf(x.size, y.size)) {
            val c = x.getOrElse(i) { 0 }.compareTo(y.getOrElse(i) { 0 })
            if (c != 0) return c
        }
        return 0
    }
}
