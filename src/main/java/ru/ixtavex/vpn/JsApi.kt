/*
 * Turns named calls from the JS UI into Android actions, and every handler answers with a JSON
 * object carrying an "ok" flag. dispatch picks the handler and converts thrown errors into failure
 * replies; an AuthException also clears the session state. Handlers share the cached server list,
 * the selected index, the last known user and the last load error, plus stored settings for
 * bypass, selection mode, region and chosen server. tryLoadServers refills and reconciles these
 * fields, and the VPN commands update VpnState and send start, scan or stop intents to
 * IxtavexVpnService with a RuntimeRequest encoded from this shared state.
 */
package ru.ixtavex.vpn

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.net.VpnService
import android.provider.Settings
import java.util.UUID
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Методы, которые JS вызывает по имени через [dispatch].
 */
class JsApi(private val activity: MainActivity) {

    /**
     * The application context, not the activity, backs prefs, services and startActivity, which is
     * why the view intents below add FLAG_ACTIVITY_NEW_TASK.
     */
    private val ctx = activity.applicationContext
    val api = ApiClient(ctx)
    private val prefs = ctx.getSharedPreferences("ixtavex_vpn", Context.MODE_PRIVATE)

    /**
     * selected is an index into servers, and runtimeRequest reads servers[selected]. Every caller
     * of sendStart first makes sure servers is non-empty and selected points inside it.
     */
    @Volatile private var servers: List<VlessServer> = emptyList()
    @Volatile private var selected = 0
    private var serversError: String? = null
    private var currentUser: JSONObject? = null
    /**
     * connect and disconnect each increment this counter. connect keeps its own value and compares
     * it after suspending, so a newer command can override an earlier one.
     */
    private val commandGeneration = AtomicLong()
    private val selection = ServerSelection(prefs)

    // ANDROID_ID, а если он пуст или заведомо неуникален — сохранённый идентификатор установки
    private val hwid: String by lazy {
        // The ID is resolved lazily on the first login or register. A blank ID or the excluded
        // value falls back to a UUID saved under installation_id. commit is synchronous, and if it
        // fails, check throws an IllegalStateException that dispatch reports as an application
        // error.
        val nativeId = Settings.Secure.getString(ctx.contentResolver, Settings.Secure.ANDROID_ID)
            ?.takeIf { it.isNotBlank() && it != "9774d56d682e549c" }
        if (nativeId != null) return@lazy nativeId
        prefs.getString("installation_id", null) ?: UUID.randomUUID().toString().also {
            check(prefs.edit().putString("installation_id", it).commit())
        }
    }
    /**
     * Defaults to true. It is written with apply, so a failed write is not reported, unlike the
     * two settings below, which commit and throw.
     */
    private var bypassRu: Boolean
        get() = prefs.getBoolean("bypass_ru", true)
        set(v) { prefs.edit().putBoolean("bypass_ru", v).apply() }
    private var selectionMode: String
        get() = prefs.getString("selection_mode", "auto") ?: "auto"
        set(v) {
            // A failed commit becomes an ApiException, so dispatch returns it as an ordinary
            // {"ok": false} reply.
            if (!prefs.edit().putString("selection_mode", v).commit()) {
                throw ApiException("Не удалось сохранить режим выбора")
            }
        }
    private var selectedRegion: String
        get() = prefs.getString("selected_region", "") ?: ""
        set(v) {
            if (!prefs.edit().putString("selected_region", v).commit()) {
                throw ApiException("Не удалось сохранить регион")
            }
        }

    // ---- диспетчер ---------------------------------------------------------

    suspend fun dispatch(method: String, args: JSONArray): JSONObject = try {
        // Arguments are read with opt*, so missing or mistyped values become "", false or 0. For
        // example, select_server called with no argument selects index 0.
        when (method) {
            "get_state"   -> getState()
            "get_ping"    -> getPing()
            "connect"     -> connect()
            "disconnect"  -> disconnect()
            "set_bypass"  -> setBypass(args.optBoolean(0))
            "login"       -> login(args.optString(0), args.optString(1))
            "register"    -> register(args.optString(0), args.optString(1))
            "logout"      -> logout()
            "refresh"     -> refresh()
            "activate_key"     -> activateKey(args.optString(0))
            "select_region"    -> selectRegion(args.optString(0))
            "set_selection_mode" -> applySelectionMode(args.optString(0))
            "select_server"    -> selectServer(args.optInt(0))
            "ping_servers"     -> pingServers()
            "get_server_checks" -> serverChecks()
            "get_plans"        -> getPlans()
            "buy"              -> buy(args.optString(0))
            "check_payment"    -> checkPayment(args.optLong(0))
            "check_update"     -> checkUpdate()
            "open_update"      -> openUpdate()
            "relaunch_admin"   -> JSONObject().put("ok", true)
            else          -> err("Неизвестный метод: $method")
        }
    } catch (error: AuthException) {
        // On an auth failure the VPN is stopped and the cached servers and user are dropped. The
        // reply carries authenticated=false, with the client's sessionError message when it has
        // one.
        disconnect(); servers = emptyList(); currentUser = null
        err(api.sessionError ?: "Сеанс завершён. Войдите снова.",
            "authenticated" to false)
    } catch (e: ApiException) {
        err(e.message ?: "Ошибка")
    } catch (e: Exception) {
        // Anything else, such as the check failure in hwid, is caught here so the JS caller always
        // gets a reply.
        err("Ошибка приложения: ${e.message}")
    }

    /**
     * Example: err("x", "authenticated" to false) gives
     * {"ok":false,"error":"x","authenticated":false}.
     */
    private fun err(msg: String, vararg extra: Pair<String, Any?>): JSONObject {
        val o = JSONObject().put("ok", false).put("error", msg)
        for ((k, v) in extra) o.put(k, v)
        return o
    }

    /**
     * Only paths that start with "/" get api.base prepended. Absolute URLs pass through unchanged,
     * and "" stays empty, so openUpdate opens nothing.
     */
    private fun fullUrl(u: String) = if (u.startsWith("/")) api.base + u else u

    /**
     * Parts that are not numbers count as 0, so "1.2b.3" becomes [1, 0, 3].
     */
    private fun versionParts(s: String) = s.trim().split(".").map { it.toIntOrNull() ?: 0 }

    /**
     * Compares part by part and pads the shorter version with zeros. "1.2" < "1.2.1" because 0 < 1
     * at the third part, and "1.10" is not less than "1.9" because 10 > 9. Equal versions return
     * false.
     */
    private fun versionLt(a: String, b: String): Boolean {
        val pa = versionParts(a); val pb = versionParts(b)
        for (i in 0 until maxOf(pa.size, pb.size)) {
            val x = pa.getOrElse(i) { 0 }
            val y = pb.getOrElse(i) { 0 }
            if (x != y) return x < y
        }
        return false
    }

    private fun checkUpdate(): JSONObject {
        val d = try {
            api.getVersion()
        } catch (_: ApiException) {
            // A failed version request is not shown as an error; the UI just sees no forced or
            // optional update.
            return JSONObject().put("ok", true).put("force", false).put("update_available", false)
        }
        val latest = d.optString("version")
        val minV = d.optString("min_version")
        return JSONObject().put("ok", true)
            .put("current", BuildConfig.VERSION_NAME)
            .put("latest", latest)
            .put("force", minV.isNotEmpty() && versionLt(BuildConfig.VERSION_NAME, minV))
            .put("update_available", latest.isNotEmpty() && versionLt(BuildConfig.VERSION_NAME, latest))
            .put("url", fullUrl(d.optString("url")))
    }

    private fun openUpdate(): JSONObject {
        // The URL is fetched fresh rather than taken from an earlier check_update reply.
        val url = try { fullUrl(api.getVersion().optString("url")) } catch (e: ApiException) {
            return err(e.message ?: "Ошибка")
        }
        if (url.isNotEmpty()) {
            ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }
        return JSONObject().put("ok", true).put("opened", url.isNotEmpty())
    }

    // ---- данные ------------------------------------------------------------

    private fun serverList(): JSONArray {
        // The first pass counts how often each label occurs, and the second pass numbers the
        // repeats. Three servers labelled "DE" become "DE", "DE (2)" and "DE (3)".
        val counts = linkedMapOf<String, Int>()
        servers.forEach { server ->
            val label = Vless.serverLabel(server)
            counts[label] = (counts[label] ?: 0) + 1
        }
        val seen = linkedMapOf<String, Int>()
        val arr = JSONArray()
        servers.forEachIndexed { i, s ->
            val baseLabel = Vless.serverLabel(s)
            val ordinal = (seen[baseLabel] ?: 0) + 1
            seen[baseLabel] = ordinal
            val label = if ((counts[baseLabel] ?: 0) > 1 && ordinal > 1) {
                "$baseLabel ($ordinal)"
            } else {
                baseLabel
            }
            // index is the position in servers that select_server expects back, so a reload can
            // make an index from an older reply invalid.
            arr.put(
                JSONObject().put("index", i).put("id", ServerSelection.id(s))
                    .put("region_id", RegionPolicy.id(s))
                    .put("label", label).put("country", s.countryRu).put("iso2", s.iso2).put("flag", s.flag)
            )
        }
        return arr
    }

    /**
     * For each region, the region's server indices are mapped to scan results by server id. A
     * result of 0 or more is a working latency in ms, a negative result is a failure, and null
     * means not checked yet. Results [120, -1, null] give working=1, available=true and ms=120.
     * Results [-1, null] give available=null, and [-1, -1] give false.
     */
    private fun regionList(): JSONArray = JSONArray().also { result ->
        RegionPolicy.groups(servers).forEach { region ->
            val health = region.indices.map { VpnState.serverChecks[ServerSelection.id(servers[it])] }
            val positive = health.filterNotNull().filter { it >= 0 }
            val unchecked = health.any { it == null }
            result.put(
                JSONObject().put("id", region.id).put("label", region.label).put("iso2", region.iso2)
                    .put("count", health.size)
                    .put("working", positive.size)
                    .put("available", when {
                        positive.isNotEmpty() -> true
                        unchecked -> JSONObject.NULL
                        else -> false
                    })
                    .put("ms", positive.minOrNull() ?: JSONObject.NULL)
            )
        }
    }

    /**
     * A stored token counts as authenticated when a user is known now or from before, or when the
     * session is only unreachable. This keeps the UI logged in while offline.
     */
    private fun state(user: JSONObject?): JSONObject =
        JSONObject().put("ok", true)
            .put("authenticated", api.hasToken &&
                (user != null || api.sessionUnavailable || currentUser != null))
            .put("network_unavailable", api.sessionUnavailable)
            .put("user", user ?: currentUser ?: JSONObject.NULL)
            .put("connected", VpnState.isRunning())
            .put("desired", VpnState.desired)
            .put("phase", VpnState.phase)
            .put("active_server", VpnState.activeServerId ?: JSONObject.NULL)
            .put("is_admin", true)
            .put("servers", serverList())
            .put("servers_error", serversError ?: JSONObject.NULL)
            .put("selected", selected)
            .put("regions", regionList())
            .put("selected_region", selectedRegion)
            .put("selection_mode", selectionMode)
            .put("bypass_ru", bypassRu)

    private fun tryLoadServers() {
        // The old error is cleared first so a successful reload also clears the message in the UI.
        serversError = null
        servers = try {
            val list = Vless.parseMany(api.getServers()); api.reportError(null, "servers"); list
        } catch (e: DeviceLimitException) {
            // Device-limit failures are caught before other ApiExceptions so their message can get
            // an extra hint. Both failure paths leave an empty list.
            serversError = (e.message ?: "") +
                " Освободите место в личном кабинете на vpn-service.example."
            api.reportError(serversError, "servers"); emptyList()
        } catch (e: ApiException) {
            serversError = e.message; api.reportError(e.message, "servers"); emptyList()
        }
        // The stored server choice is restored against the new list. An empty region is then
        // filled from the restored server, and in auto mode the first server of the region wins.
        // With region "de" and servers [nl, de1, de2], auto mode selects 1 even if de2 was
        // restored.
        selected = selection.restore(servers)
        if (selectedRegion.isEmpty() && servers.isNotEmpty()) {
            selectedRegion = RegionPolicy.id(servers[selected])
        }
        if (selectionMode == "auto") {
            val automatic = servers.indexOfFirst { RegionPolicy.id(it) == selectedRegion }
            if (automatic >= 0) selected = automatic
        }
    }

    // ---- аккаунт -----------------------------------------------------------

    private fun getState(): JSONObject {
        val user = api.me()
        // A null user, for example when the session is unreachable, keeps the previous user. The
        // user is cleared only when the token is gone and the session is not merely unavailable.
        if (user != null) currentUser = user
        if (!api.sessionUnavailable && !api.hasToken) currentUser = null
        // Servers are loaded only while the cache is empty; refresh reloads them unconditionally.
        if (user != null && servers.isEmpty()) tryLoadServers()
        return state(user ?: currentUser)
    }

    private fun login(email: String, password: String): JSONObject {
        // The email is trimmed but the password is passed unchanged. The device identifier goes
        // with both login and register.
        val user = try { api.login(email.trim(), password, hwid) }
        catch (e: ApiException) { return err(e.message ?: "Ошибка входа") }
        currentUser = user
        tryLoadServers()
        return state(user)
    }

    private fun register(email: String, password: String): JSONObject {
        val user = try { api.register(email.trim(), password, hwid) }
        catch (e: ApiException) { return err(e.message ?: "Ошибка регистрации") }
        // Unlike login, registering does not load servers; that happens on the next get_state or
        // connect.
        currentUser = user
        return state(user)
    }

    private suspend fun logout(): JSONObject {
        // disconnect runs first and bumps commandGeneration, so a connect still waiting for
        // permission will not start the VPN afterwards.
        disconnect()
        api.logout()
        servers = emptyList()
        currentUser = null
        return state(null)
    }

    private fun refresh(): JSONObject {
        val user = api.me()
        if (user != null) currentUser = user
        if (!api.sessionUnavailable && !api.hasToken) currentUser = null
        if (user != null) tryLoadServers()
        return state(user ?: currentUser)
    }

    private fun activateKey(key: String): JSONObject {
        try { api.activateKey(key.trim()) } catch (e: ApiException) { return err(e.message ?: "Ошибка активации") }
        // After activation the servers are reloaded and the user is fetched again, so the reply
        // reflects the new key.
        tryLoadServers()
        return state(api.me())
    }

    // ---- VPN ---------------------------------------------------------------

    private fun runtimeRequest() = RuntimeRequest(
        servers,
        ServerSelection.id(servers[selected]),
        bypassRu,
        selectedRegion,
        selectionMode == "auto",
    )

    private fun sendStart() {
        // In auto mode, a region with no servers aborts before any VpnState change. The
        // ApiException reaches JS through dispatch.
        if (selectionMode == "auto" && servers.none { RegionPolicy.id(it) == selectedRegion }) {
            throw ApiException(
                "Выбранный регион временно отсутствует. Обновите список или выберите другой."
            )
        }
        // The desired state and the "connecting" phase are published before the service is
        // started, so get_ping polls see progress at once.
        VpnState.desired = true
        VpnState.publish("connecting", null)
        ctx.startForegroundService(
            Intent(ctx, IxtavexVpnService::class.java).setAction(IxtavexVpnService.ACTION_START)
                .putExtra(IxtavexVpnService.EXTRA_CONFIG, runtimeRequest().encode())
        )
    }

    private fun selectServer(index: Int): JSONObject {
        // An index from a stale list that no longer exists is rejected instead of selecting some
        // other server.
        val server = servers.getOrNull(index)
            ?: return err("Список серверов изменился. Обновите его.")
        if (!selection.save(server)) return err("Не удалось сохранить выбранный сервер")
        selected = index
        selectedRegion = RegionPolicy.id(server)
        selectionMode = "manual"
        // A running VPN restarts on the new server only if VPN permission is already granted,
        // because prepare returns null then; no permission dialog is shown from here.
        if (VpnState.desired && VpnService.prepare(ctx) == null) sendStart()
        return getState()
    }

    private fun selectRegion(value: String): JSONObject {
        // The first server of the region becomes the selection, and the mode switches to auto.
        val automatic = servers.indexOfFirst { RegionPolicy.id(it) == value }
        if (automatic < 0) return err("Регион больше не доступен. Обновите список.")
        selectedRegion = value
        selectionMode = "auto"
        selected = automatic
        if (VpnState.desired && VpnService.prepare(ctx) == null) sendStart()
        return getState()
    }

    private fun applySelectionMode(value: String): JSONObject {
        // Switching to manual keeps the current selected index. Switching to auto requires the
        // stored region to still have servers.
        if (value !in listOf("auto", "manual")) return err("Неверный режим выбора")
        if (value == "auto" && servers.none { RegionPolicy.id(it) == selectedRegion }) {
            return err("Выбранный регион временно отсутствует. Выберите другой регион.")
        }
        selectionMode = value
        if (VpnState.desired && servers.isNotEmpty() && VpnService.prepare(ctx) == null) sendStart()
        return getState()
    }

    private suspend fun pingServers(): JSONObject {
        if (!api.hasToken) return err("Сначала войдите в аккаунт")
        if (servers.isEmpty()) tryLoadServers()
        if (servers.isEmpty()) return serverChecks()
        // While a scan is running, the call only reports progress, so at most one scan is started
        // at a time.
        if (VpnState.scanRunning) return serverChecks()
        // ensureVpnPermission belongs to the activity, so it runs on the main dispatcher.
        val prepared = withContext(Dispatchers.Main) { activity.ensureVpnPermission() }
        if (!prepared) {
            return serverChecks().put(
                "error",
                "Разрешите VPN, чтобы проверить передачу данных через серверы."
            )
        }
        VpnState.scanRunning = true
        VpnState.scanError = null
        // Old results are cleared so the checked counter starts from zero for this scan.
        VpnState.serverChecks.clear()
        try {
            ctx.startForegroundService(
                Intent(ctx, IxtavexVpnService::class.java).setAction(IxtavexVpnService.ACTION_SCAN)
                    .putExtra(IxtavexVpnService.EXTRA_CONFIG, runtimeRequest().encode())
            )
        } catch (e: Exception) {
            // The flag is reset if the service cannot be started; otherwise every later
            // ping_servers would only return progress.
            VpnState.scanRunning = false
            throw e
        }
        // Returns at once. JS then polls get_server_checks until running turns false.
        return serverChecks()
    }

    private fun serverChecks(): JSONObject {
        val arr = serverList()
        var done = 0
        for (i in 0 until arr.length()) {
            // Position i in arr matches servers[i] because serverList was built from the same
            // list. checked counts failed results as well as working ones.
            val ms = VpnState.serverChecks[ServerSelection.id(servers[i])]
            if (ms != null) done++
            val item = arr.getJSONObject(i)
            item.put("ms", if (ms != null && ms >= 0) ms else JSONObject.NULL)
            item.put("available", ms?.let { it >= 0 } ?: JSONObject.NULL)
        }
        return JSONObject().put("ok", true).put("servers", arr)
            .put("total", arr.length()).put("regions", regionList())
            .put("checked", done).put("running", VpnState.scanRunning)
            .put("error", VpnState.scanError ?: JSONObject.NULL)
    }

    private suspend fun connect(): JSONObject {
        // The generation is taken before any suspension, and it is compared again after the
        // permission prompt and in the failure path.
        val generation = commandGeneration.incrementAndGet()
        if (!api.hasToken) {
            return err("Сначала войдите в аккаунт", "authenticated" to false)
        }
        VpnState.desired = true
        VpnState.publish("connecting", null)
        try {
            api.validateSession()
            if (servers.isEmpty()) tryLoadServers()
            if (servers.isEmpty()) throw ApiException(serversError ?: "Нет активной подписки или серверов")
            val prepared = withContext(Dispatchers.Main) { activity.ensureVpnPermission() }
            if (!prepared) throw ApiException("Разрешение на VPN не выдано")
            // A newer connect or disconnect arrived while waiting, so this call neither starts the
            // VPN nor rolls back.
            if (generation != commandGeneration.get()) return getPing()
            sendStart()
            return getPing()
        } catch (e: Exception) {
            // The rollback happens only if no newer command has taken over, so a later connect's
            // state is not overwritten.
            if (generation == commandGeneration.get()) {
                VpnState.desired = false
                VpnState.publish("disconnected", null)
            }
            throw e
        }
    }

    private suspend fun disconnect(): JSONObject {
        commandGeneration.incrementAndGet()
        VpnState.desired = false
        VpnState.publish("stopping", null)
        // Stopping uses startService, not startForegroundService, and the reply is the current
        // status rather than the final one.
        ctx.startService(Intent(ctx, IxtavexVpnService::class.java).setAction(IxtavexVpnService.ACTION_STOP))
        return getPing()
    }

    private fun setBypass(v: Boolean): JSONObject {
        bypassRu = v
        // A running VPN is restarted so the new bypass setting takes effect, again only if
        // permission is already granted.
        if (VpnState.desired && servers.isNotEmpty() && VpnService.prepare(ctx) == null) sendStart()
        return getPing().put("bypass_ru", bypassRu)
    }

    private fun getPing(): JSONObject {
        // quality is read once, so all quality fields in the reply come from the same snapshot.
        val snapshot = VpnState.quality
        val probe = snapshot.probe?.let {
            JSONObject()
                .put("target", it.target)
                .put("attempts", it.attempts)
                .put("total_ms", it.totalMs)
                .put("dns_ms", it.dnsMs)
                .put("tcp_ms", it.tcpMs)
                .put("tls_ms", it.tlsMs)
                .put("http_ms", it.httpMs)
                .put("extra_dns_ms", it.extraDnsMs)
        } ?: JSONObject.NULL
        return JSONObject().put("ok", true).put("connected", VpnState.isRunning())
            .put("desired", VpnState.desired)
            .put("phase", VpnState.phase)
            .put("active_server", VpnState.activeServerId ?: JSONObject.NULL)
            .put("ms", VpnState.pingMs ?: JSONObject.NULL)
            .put("quality", snapshot.quality)
            .put("typical_ms", snapshot.typicalMs ?: JSONObject.NULL)
            .put("peak_ms", snapshot.peakMs ?: JSONObject.NULL)
            .put("quality_samples", snapshot.samples)
            .put("probe", probe)
            .put("authenticated", api.hasToken)
            .put("session_error", api.sessionError ?: JSONObject.NULL)
    }

    private fun getPlans(): JSONObject = try {
        JSONObject().put("ok", true).put("plans", api.getPlans())
    } catch (e: ApiException) { err(e.message ?: "Ошибка") }

    /**
     * The payment's confirmation page opens in an external activity. payment_id is returned for
     * later check_payment polling.
     */
    private fun buy(plan: String): JSONObject {
        val res = try { api.createPayment(plan) } catch (e: ApiException) {
            return err(e.message ?: "Ошибка оплаты")
        }
        val url = res.optString("confirmation_url")
        if (url.isNotEmpty()) {
            ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }
        return JSONObject().put("ok", true).put("opened", url.isNotEmpty())
            .put("payment_id", res.opt("payment_id") ?: JSONObject.NULL)
    }

    /**
     * A missing argument reaches this as payment id 0, because dispatch reads it with optLong.
     */
    private fun checkPayment(paymentId: Long): JSONObject = try {
        val res = api.paymentStatus(paymentId)
        JSONObject().put("ok", true)
            .put("payment", res.opt("payment") ?: JSONObject.NULL)
            .put("subscription", res.opt("subscription") ?: JSONObject.NULL)
    } catch (e: ApiException) { err(e.message ?: "Ошибка") }
}
