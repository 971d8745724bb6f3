/*
 * Runs the libbox engine as an Android VPN service. onStartCommand decodes a server request from
 * the intent and either hands it to the connection manager, which connects through a tunnel and
 * starts a heartbeat, or runs a server scan without a tunnel. startBox builds and checks a config,
 * then starts a CommandServer under engineLock. The engine then calls back through the
 * PlatformInterface methods to open the TUN device, protect sockets, resolve names and follow the
 * default interface. A ConnectivityManager callback keeps a map of non-VPN internet networks and
 * picks the best one after a 700 ms debounce. That network goes to the tunnel builder, the engine
 * listener and the manager, and stopVpn stops the service only after the manager has finished
 * stopping.
 */
package ru.ixtavex.vpn

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.content.SharedPreferences
import android.net.ConnectivityManager
import android.net.LinkProperties
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.VpnService
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.util.Log

import go.Seq

import io.nekohasekai.libbox.BridgeOptions
import io.nekohasekai.libbox.BridgeSession
import io.nekohasekai.libbox.CommandServer
import io.nekohasekai.libbox.CommandServerHandler
import io.nekohasekai.libbox.ConnectionOwner
import io.nekohasekai.libbox.ExchangeContext
import io.nekohasekai.libbox.InterfaceUpdateListener
import io.nekohasekai.libbox.Libbox
import io.nekohasekai.libbox.LocalDNSTransport
import io.nekohasekai.libbox.NeighborUpdateListener
import io.nekohasekai.libbox.NetworkInterfaceIterator
import io.nekohasekai.libbox.OverrideOptions
import io.nekohasekai.libbox.PlatformInterface
import io.nekohasekai.libbox.PlatformUser
import io.nekohasekai.libbox.SetupOptions
import io.nekohasekai.libbox.ShellSession
import io.nekohasekai.libbox.StringIterator
import io.nekohasekai.libbox.SystemProxyStatus
import io.nekohasekai.libbox.TunOptions
import io.nekohasekai.libbox.WIFIState

import java.io.File
import java.net.Inet4Address
import java.net.Inet6Address
import java.net.InetSocketAddress
import java.net.NetworkInterface
import java.net.UnknownHostException
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withLock

/**
 * One instance serves as the Android VPN service, the libbox platform callbacks and the command
 * server handler, so startBox passes this object as both CommandServer arguments.
 */
class IxtavexVpnService : VpnService(), PlatformInterface, CommandServerHandler {

    companion object {
        private const val TAG = "IxtavexVpn"
        private const val NOTIFICATION_ID = 1
        private const val CHANNEL_ID = "vpn_status"
        const val ACTION_START = "ru.ixtavex.vpn.START"
        const val ACTION_SCAN = "ru.ixtavex.vpn.SCAN"
        const val ACTION_STOP = "ru.ixtavex.vpn.STOP"
        const val EXTRA_CONFIG = "config"

        /**
         * Kept in the companion so Libbox.setup runs at most once per process, even when the
         * service is destroyed and created again.
         */
        @Volatile private var libboxInitialized = false
    }

    /**
     * SupervisorJob keeps a failing heartbeat, scan or network job from cancelling its siblings;
     * onDestroy cancels the whole scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * commandServer, probe, runtimeRequest and tunFd are replaced together while this lock is held
     * in startBox and onDestroy.
     */
    internal val engineLock = Any()
    private lateinit var apiClient: ApiClient
    private val mainHandler = Handler(Looper.getMainLooper())

    @Volatile private var commandServer: CommandServer? = null
    @Volatile private var tunFd: ParcelFileDescriptor? = null
    @Volatile internal var probe: TunnelProbe? = null
    @Volatile private var runtimeRequest: RuntimeRequest? = null
    /**
     * Both startScan and cancelScan increment this counter. A scan keeps the value it got at start
     * and passes it to checkScanEpoch when it ends, so any later cancel or scan makes that value
     * differ from the current one.
     */
    internal val scanGeneration = AtomicLong()
    /**
     * Held for the whole body of a scan, so two scans never probe at the same time.
     */
    internal val scanOwnership = Mutex()

    /**
     * Each of these jobs is cancelled before it is replaced, so at most one heartbeat, one scan
     * and one pending network selection exist per service.
     */
    private var heartbeatJob: Job? = null
    private var scanJob: Job? = null
    private var networkJob: Job? = null

    // Физические сети, из которых выбирается underlying-сеть для туннеля.
    @Volatile internal var underlyingNetwork: Network? = null
    @Volatile private var interfaceListener: InterfaceUpdateListener? = null
    private var monitorCallback: ConnectivityManager.NetworkCallback? = null
    /**
     * Written by onCapabilitiesChanged and pruned by onLost on the connectivity callback thread,
     * and read by chooseNetwork on the IO scope; this is why it is a concurrent map.
     */
    private val networks = ConcurrentHashMap<Network, NetworkCapabilities>()

    private val connectivity: ConnectivityManager by lazy {
        getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager
    }

    internal val sessionPrefs by lazy { getSharedPreferences("ixtavex_vpn", MODE_PRIVATE) }
    /**
     * Stops the VPN when session_token changes and ApiClient then reports no token. Any other
     * preference key is ignored.
     */
    private val sessionListener = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
        if (key == "session_token" && !apiClient.hasToken) stopVpn()
    }

    /**
     * onPhase mirrors every manager phase into VpnState. On "connected" it records the selected id
     * of the request the engine is running, and on "disconnected" it clears that id. It then
     * reposts the notification.
     */
    internal val manager: ConnectionManager<RuntimeRequest> by lazy {
        ConnectionManager(
            scope = scope,
            backend = ManagerBackend(this),
            onPhase = { phase, attempts ->
                VpnState.publish(phase, attempts)
                if (phase == "connected") VpnState.activeServerId = runtimeRequest?.selectedId
                if (phase == "disconnected") VpnState.activeServerId = null
                updateNotification()
            },
        )
    }

    override fun onCreate() {
        super.onCreate()
        // Must be assigned before the listener is registered, because sessionListener reads
        // apiClient.
        apiClient = ApiClient(this)
        sessionPrefs.registerOnSharedPreferenceChangeListener(sessionListener)
        // Network tracking starts with the service, so an underlying network may already be chosen
        // before the first connect or scan.
        observeNetworks()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val action = intent?.action
        // A null intent or an unknown action is ignored. Every path returns START_NOT_STICKY, so
        // the system does not restart the service with a null intent.
        if (intent == null || (action != ACTION_START && action != ACTION_SCAN && action != ACTION_STOP)) {
            return START_NOT_STICKY
        }
        if (action == ACTION_STOP) {
            stopVpn()
            return START_NOT_STICKY
        }
        val request = try {
            // A missing extra is passed to decode as an empty string; a failed decode shows an
            // error and stops the service without going foreground.
            RuntimeRequest.decode(intent.getStringExtra(EXTRA_CONFIG).orEmpty())
        } catch (_: Exception) {
            VpnState.getStatus().value = VpnState.Status.Error("Не удалось прочитать настройки серверов")
            stopSelf()
            return START_NOT_STICKY
        }
        // Without a session token nothing starts; stopVpn still routes the stop through the
        // manager.
        if (!apiClient.hasToken) {
            stopVpn()
            return START_NOT_STICKY
        }
        startForeground(NOTIFICATION_ID, buildNotification())
        // On START the manager connects first, and then any running scan is cancelled. The
        // heartbeat then runs for as long as VpnState.desired stays true. Any other action that
        // reaches this point is ACTION_SCAN.
        if (intent.action == ACTION_START) {
            VpnState.desired = true
            manager.connect(request)
            cancelScan()
            startHeartbeat()
        } else {
            startScan(request)
        }
        return START_NOT_STICKY
    }

    /**
     * Revocation by the system, for example when another VPN app takes over, is handled like a
     * user stop.
     */
    override fun onRevoke() = stopVpn()

    /**
     * Teardown order matters: callbacks are removed and the scope is cancelled first, so no job
     * can start a new engine while stopBoxQuietly runs under engineLock. VpnState is reset last so
     * the UI shows disconnected.
     */
    override fun onDestroy() {
        sessionPrefs.unregisterOnSharedPreferenceChangeListener(sessionListener)
        try {
            monitorCallback?.let { connectivity.unregisterNetworkCallback(it) }
        } catch (_: Exception) {}
        probe?.cancel()
        scope.cancel()
        synchronized(engineLock) { stopBoxQuietly() }
        VpnState.desired = false
        VpnState.scanRunning = false
        VpnState.publish("disconnected", null)
        super.onDestroy()
    }

    // ---------- движок libbox ----------

    private fun setupLibbox() {
        // Fast path without the lock, relying on @Volatile. The second check inside the lock stops
        // two concurrent callers from both running setup.
        if (libboxInitialized) return
        synchronized(Companion) {
            if (libboxInitialized) return
            // Seq.setContext runs before Libbox.setup. The working directory is created first,
            // because only its path is handed to libbox.
            Seq.setContext(applicationContext)
            val options = SetupOptions().apply {
                setBasePath(filesDir.absolutePath)
                val working = File(filesDir, "working").apply { mkdirs() }
                setWorkingPath(working.absolutePath)
                setTempPath(cacheDir.absolutePath)
                setFixAndroidStack(true)
                setLogMaxLines(200)
            }
            Libbox.setup(options)
            libboxInitialized = true
        }
    }

    /**
     * Always stops any running engine first, so a second call replaces the first. If checkConfig
     * or the server start throws, the exception reaches the caller, the old engine is already
     * gone, and runtimeRequest and probe stay null. Scans call this with tun = false.
     */
    internal fun startBox(request: RuntimeRequest, tun: Boolean, dnsAttempt: Int = 0, ipv6Enabled: Boolean = false) {
        synchronized(engineLock) {
            setupLibbox()
            stopBoxQuietly()
            val access = ProbeAccess.create()
            val config = SingboxConfig.buildRuntime(request, access, tun, dnsAttempt, ipv6Enabled)
            Libbox.checkConfig(config.toString())
            val server = CommandServer(this, this)
            commandServer = server
            server.start()
            server.startOrReloadService(config.toString(), OverrideOptions())
            runtimeRequest = request
            // Set only after the service has started, so a non-null probe means the engine was
            // running when it was created.
            probe = TunnelProbe(access, tun)
        }
    }

    /**
     * Holds no lock itself; the callers shown here hold engineLock. Fields are cleared before the
     * close calls, and each close failure is swallowed so the TUN descriptor is still closed
     * afterwards.
     */
    internal fun stopBoxQuietly() {
        probe?.cancel()
        probe = null
        runtimeRequest = null
        val server = commandServer
        commandServer = null
        if (server != null) {
            try { server.closeService() } catch (_: Exception) {}
            try { server.close() } catch (_: Exception) {}
        }
        try { tunFd?.close() } catch (_: Exception) {}
        tunFd = null
    }

    private fun stopVpn() {
        // desired is cleared first so the heartbeat loop ends. The stop callback posts to the main
        // thread and checks manager.desired again, so a connect that arrives during the stop keeps
        // the service and its notification alive.
        VpnState.desired = false
        heartbeatJob?.cancel()
        cancelScan()
        probe?.cancel()
        // Сервис останавливается только после того, как менеджер завершит остановку.
        manager.stop { mainHandler.post { if (!manager.desired) { stopForeground(STOP_FOREGROUND_REMOVE); stopSelf() } } }
    }

    private fun startHeartbeat() {
        heartbeatJob?.cancel()
        heartbeatJob = scope.launch {
            // The first heartbeat is sent at once, then one every 30 seconds. A failed heartbeat
            // stops the whole VPN, not only the loop.
            while (isActive && VpnState.desired) {
                val ok = apiClient.heartbeat(VpnState.isRunning())
                if (!ok) { stopVpn(); break }
                delay(30_000)
            }
        }
    }

    internal fun cancelScan() {
        // The generation is bumped before the job is cancelled, so the finally block of the
        // cancelled scan already sees a newer generation.
        scanGeneration.incrementAndGet()
        scanJob?.cancel()
        VpnState.scanRunning = false
    }

    private fun startScan(request: RuntimeRequest) {
        // A new scan request is dropped while the previous scan is still active, not queued.
        if (scanJob?.isActive == true) return
        val generation = scanGeneration.incrementAndGet()
        VpnState.serverChecks.clear()
        VpnState.scanRunning = true
        VpnState.scanError = null
        scanJob = scope.launch {
            try {
                scanOwnership.withLock {
                    // With no connection wanted, a non-tunnel engine is started just for probing.
                    // Otherwise the probe of the running tunnel engine is reused. A missing probe
                    // ends in the generic scan error below.
                    if (!manager.desired) startBox(request, tun = false)
                    val activeProbe = probe ?: throw IllegalStateException()
                    // Ids of the servers in the request the engine is actually running, which can
                    // differ from the scan request when a connection is active.
                    val activeIds = runtimeRequest?.servers?.map { ServerSelection.id(it) }?.toSet().orEmpty()
                    // A limiter with three permits is passed to probeServers.
                    val limiter = Semaphore(3)
                    // coroutineScope waits for every child probe, so the mutex is released only
                    // when all probes are done.
                    coroutineScope {
                        probeServers(this, request, limiter, activeIds, activeProbe)
                    }
                }
            } catch (exception: CancellationException) {
                // Cancellation is rethrown so that a cancelled scan is not reported as a failure.
                throw exception
            } catch (_: Exception) {
                VpnState.scanError = "Не удалось проверить серверы. Повторите проверку."
            } finally {
                // NonCancellable lets the final step run on the main thread even when the scan was
                // cancelled.
                withContext(NonCancellable + Dispatchers.Main) {
                    checkScanEpoch(generation)
                }
            }
        }
    }

    // ---------- уведомление ----------

    private fun buildNotification(): Notification {
        val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        // Runs on every build; creating a channel whose id already exists does not add a second
        // channel.
        nm.createNotificationChannel(NotificationChannel(
            CHANNEL_ID, "Состояние VPN", NotificationManager.IMPORTANCE_LOW))
        val intent = PendingIntent.getActivity(this, 0,
            Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        // The first matching case wins, so a running VPN hides the scan text, and the scan text
        // shows only when no connection is wanted.
        val text = when {
            VpnState.isRunning() -> "VPN подключён"
            VpnState.scanRunning && !VpnState.desired -> "Проверка серверов"
            VpnState.phase == "waiting_network" -> "Ожидание интернета"
            VpnState.phase == "reconnecting" -> "Восстановление соединения"
            else -> "Проверка подключения"
        }
        return Notification.Builder(this, CHANNEL_ID)
            .setContentTitle("IXTAVEX VPN")
            .setContentText(text)
            .setSmallIcon(R.drawable.ic_stat_vpn)
            .setOngoing(true)
            .setContentIntent(intent)
            .build()
    }

    private fun updateNotification() {
        // Skips posting while idle, so a late phase callback after stopVpn does not bring back a
        // notification that stopForeground removed.
        if (!VpnState.desired && !VpnState.scanRunning) return
        val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        nm.notify(NOTIFICATION_ID, buildNotification())
    }

    // ========== PlatformInterface ==========

    override fun openTun(options: TunOptions): Int {
        val builder = Builder().setSession("IXTAVEX VPN").setMtu(options.mtu)
        val inet4 = options.inet4Address
        while (inet4.hasNext()) {
            val p = inet4.next()
            builder.addAddress(p.address(), p.prefix())
        }
        var hasIPv6 = false
        val inet6 = options.inet6Address
        while (inet6.hasNext()) {
            val p = inet6.next()
            builder.addAddress(p.address(), p.prefix())
            hasIPv6 = true
        }
        // Without autoRoute, only addresses, MTU, metering and the underlying network are set.
        if (options.autoRoute) {
            val dns4 = options.dnsServerAddress
            while (dns4.hasNext()) builder.addDnsServer(dns4.next())

            var routed4 = false
            val r4 = options.inet4RouteAddress
            while (r4.hasNext()) { val p = r4.next(); builder.addRoute(p.address(), p.prefix()); routed4 = true }
            if (!routed4) builder.addRoute("0.0.0.0", 0)

            var routed6 = false
            val r6 = options.inet6RouteAddress
            while (r6.hasNext()) { val p = r6.next(); builder.addRoute(p.address(), p.prefix()); routed6 = true }
            // An IPv6 default route is added only when the tunnel has an IPv6 address; otherwise
            // IPv6 traffic stays outside the tunnel.
            if (!routed6 && hasIPv6) builder.addRoute("::", 0)

            val inc = options.includePackage
            // Each package is tried on its own, so one rejected package name does not abort the
            // build.
            while (inc.hasNext()) try { builder.addAllowedApplication(inc.next()) } catch (_: Exception) {}
            val exc = options.excludePackage
            while (exc.hasNext()) try { builder.addDisallowedApplication(exc.next()) } catch (_: Exception) {}
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // setMetered exists only from Android 10 (Q) onward.
            builder.setMetered(false)
        }
        // Привязываем туннель к выбранной физической сети.
        underlyingNetwork?.let { builder.setUnderlyingNetworks(arrayOf(it)) }
        // A null from establish is turned into an exception so the engine sees the failure. The
        // ParcelFileDescriptor is kept in tunFd so stopBoxQuietly can close it; the returned fd
        // number is only valid until then.
        val pfd = builder.establish() ?: throw Exception("VpnService.establish() вернул null")
        tunFd = pfd
        return pfd.fd
    }

    /**
     * Protects engine sockets so their traffic bypasses the tunnel. A false result throws, so the
     * engine gets an error and not an unprotected socket.
     */
    override fun autoDetectInterfaceControl(fd: Int) {
        if (!protect(fd)) throw Exception("protect() failed")
    }

    /**
     * Below Android 10, where findConnectionOwner throws, the engine is told to use /proc for
     * connection ownership.
     */
    override fun useProcFS(): Boolean = Build.VERSION.SDK_INT < Build.VERSION_CODES.Q

    override fun findConnectionOwner(
        ipProtocol: Int,
        sourceAddress: String,
        sourcePort: Int,
        destinationAddress: String,
        destinationPort: Int
    ): ConnectionOwner {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) throw Exception("недоступно до Android 10")
        val uid = connectivity.getConnectionOwnerUid(
            ipProtocol,
            InetSocketAddress(sourceAddress, sourcePort),
            InetSocketAddress(destinationAddress, destinationPort)
        )
        // -1 means the system found no owner. Several package names can be returned when packages
        // share one uid.
        if (uid == -1) throw Exception("владелец соединения не найден")
        return ConnectionOwner().apply {
            setUserId(uid)
            packageManager.getPackagesForUid(uid)?.let { setAndroidPackageNames(StringList(it.toList())) }
        }
    }

    override fun startDefaultInterfaceMonitor(listener: InterfaceUpdateListener) {
        // Слушатель сразу получает текущую сеть.
        interfaceListener = listener
        reportUnderlyingNetwork()
    }

    /**
     * The listener is dropped whatever argument is passed.
     */
    override fun closeDefaultInterfaceMonitor(listener: InterfaceUpdateListener) { interfaceListener = null }

    /**
     * Sends the current underlying network to the engine listener. With no network it sends an
     * empty name, index -1 and not expensive. A network without NOT_METERED is reported as
     * expensive, and the last argument is always false.
     */
    private fun reportUnderlyingNetwork() {
        val network = underlyingNetwork
        val linkProps = network?.let { connectivity.getLinkProperties(it) }
        val ifaceName = linkProps?.interfaceName ?: ""
        val ifaceIndex = try { NetworkInterface.getByName(ifaceName)?.index ?: -1 } catch (_: Exception) { -1 }
        val caps = network?.let { connectivity.getNetworkCapabilities(it) }
        val expensive = caps?.let { !it.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED) } ?: false
        interfaceListener?.updateDefaultInterface(ifaceName, ifaceIndex, expensive, false)
    }

    private fun observeNetworks() {
        // NOT_VPN keeps this service's own tunnel out of the candidate networks.
        val request = NetworkRequest.Builder()
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
            .build()
        val callback = object : ConnectivityManager.NetworkCallback() {
            // onAvailable does not add to the map; only onCapabilitiesChanged inserts entries, and
            // onLost removes them.
            override fun onAvailable(network: Network) = scheduleNetworkSelection()
            override fun onLost(network: Network) {
                networks.remove(network)
                scheduleNetworkSelection()
            }
            override fun onCapabilitiesChanged(network: Network, capabilities: NetworkCapabilities) {
                networks[network] = capabilities
                scheduleNetworkSelection()
            }
            override fun onLinkPropertiesChanged(network: Network, linkProperties: LinkProperties) =
                scheduleNetworkSelection()
        }
        connectivity.registerNetworkCallback(request, callback)
        monitorCallback = callback
        // Makes an immediate choice from whatever the map already holds when registration returns.
        chooseNetwork()
    }

    /**
     * Debounce: each event cancels the pending selection, so a burst of events ends in one
     * chooseNetwork call 700 ms after the last event.
     */
    private fun scheduleNetworkSelection() {
        networkJob?.cancel()
        networkJob = scope.launch {
            delay(700)
            chooseNetwork()
        }
    }

    /**
     * Scores each stored network as 100 if validated plus 30 for Ethernet, 20 for Wi-Fi or 10
     * otherwise. For example, validated Wi-Fi scores 120, validated cellular 110 and unvalidated
     * Ethernet 30, so Wi-Fi wins. The maximum is taken with the ChooseNetworkThenBy and
     * ChooseNetworkCompareBy comparator, and an empty map gives null.
     */
    private fun chooseNetwork() {
        val selected = networks.mapNotNull { (network, capabilities) ->
            if (
                !capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN) ||
                !capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            ) return@mapNotNull null
            val validated = if (capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)) 100 else 0
            val transport = when {
                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> 30
                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> 20
                else -> 10
            }
            network to (validated + transport)
        }.maxWithOrNull(ChooseNetworkThenBy(ChooseNetworkCompareBy(), this))?.first
        // Computed before assignment, so the manager is notified only on a real change and only
        // while a connection is wanted.
        val changed = underlyingNetwork != selected
        underlyingNetwork = selected
        // Failures here are ignored, for example when no tunnel is established yet.
        try { setUnderlyingNetworks(selected?.let { arrayOf(it) }) } catch (_: Exception) {}
        reportUnderlyingNetwork()
        if (changed && manager.desired) manager.networkChanged()
    }

    override fun tailscaleHostname(): String = "IXTAVEX"

    override fun getInterfaces(): NetworkInterfaceIterator = SystemInterfaces()

    override fun underNetworkExtension(): Boolean = false
    override fun includeAllNetworks(): Boolean = false

    override fun clearDNSCache() {}

    override fun readWIFIState(): WIFIState? = null
    /**
     * Each call returns a new resolver; every resolver reads underlyingNetwork at lookup time.
     */
    override fun localDNSTransport(): LocalDNSTransport = LocalResolver()

    override fun startNeighborMonitor(listener: NeighborUpdateListener) {}
    override fun closeNeighborMonitor(listener: NeighborUpdateListener) {}

    override fun registerMyInterface(name: String) {}

    override fun usePlatformAutoDetectInterfaceControl(): Boolean = true
    override fun usePlatformBridge(): Boolean = false

    /**
     * Shell, SSH, bridge and crash features are turned off by the usePlatform flags or throw if
     * the engine calls them anyway.
     */
    override fun createBridge(options: BridgeOptions): BridgeSession = throw UnsupportedOperationException()
    override fun usePlatformShell(): Boolean = false
    override fun checkPlatformShell() = throw UnsupportedOperationException()
    override fun lookupSFTPServer(): String = throw UnsupportedOperationException()
    override fun lookupUser(name: String): PlatformUser = throw UnsupportedOperationException()
    override fun openShellSession(user: PlatformUser, command: String, args: StringIterator, path: String, rows: Int, cols: Int): ShellSession = throw UnsupportedOperationException()
    override fun readSystemSSHHostKey(): String = throw UnsupportedOperationException()
    override fun connectSSHAgent(): Int = throw UnsupportedOperationException()
    override fun triggerNativeCrash() = throw UnsupportedOperationException()

    override fun sendNotification(notification: io.nekohasekai.libbox.Notification) {
        // Logs a fixed text only; the engine's notification content is not shown.
        Log.i(TAG, "Уведомление VPN-движка")
    }

    override fun cancelNotification(identifier: String, id: Int) {}

    // ========== CommandServerHandler ==========

    override fun serviceStop() { stopVpn() }
    /**
     * A reload request from the engine is handled like a network change.
     */
    override fun serviceReload() { manager.networkChanged() }
    override fun getSystemProxyStatus(): SystemProxyStatus = SystemProxyStatus()
    override fun setSystemProxyEnabled(enabled: Boolean) {}
    /**
     * The message text is not logged, only a fixed marker.
     */
    override fun writeDebugMessage(message: String) { Log.d(TAG, "Событие VPN-движка") }

    // ========== сервис определения интерфейсов ==========

    private class SystemInterfaces : NetworkInterfaceIterator {
        /**
         * Takes a snapshot when the iterator is created. If listing fails, the iterator is empty
         * and does not throw.
         */
        private val iterator = try {
            Collections.list(NetworkInterface.getNetworkInterfaces()).iterator()
        } catch (_: Exception) { emptyList<NetworkInterface>().iterator() }

        override fun hasNext(): Boolean = iterator.hasNext()

        override fun next(): io.nekohasekai.libbox.NetworkInterface {
            val iface = iterator.next()
            return io.nekohasekai.libbox.NetworkInterface().apply {
                setName(iface.name)
                setIndex(iface.index)
                // Falls back to 1500 when the MTU cannot be read.
                var mtu = 1500
                try { mtu = iface.mtu } catch (_: Exception) {}
                setMTU(mtu)
                val addrs = mutableListOf<String>()
                for (ia in iface.interfaceAddresses) {
                    // Strips the scope suffix, so an entry like fe80::1%wlan0 with prefix 64
                    // becomes "fe80::1/64".
                    val ip = ia.address.hostAddress?.substringBefore('%') ?: continue
                    if (ip.isNotEmpty()) addrs.add("$ip/${ia.networkPrefixLength}")
                }
                setAddresses(StringList(addrs))
                // Type is set from the name prefix only: wlan gives 0, rmnet or ccmni gives 1, eth
                // gives 2, and anything else gives 3.
                val type = when {
                    iface.name.startsWith("wlan") -> 0
                    iface.name.startsWith("rmnet") -> 1
                    iface.name.startsWith("ccmni") -> 1
                    iface.name.startsWith("eth") -> 2
                    else -> 3
                }
                setType(type)
                // Bits are combined, so an interface that is up and supports multicast gets 0x11.
                // If a query throws, the bits set so far are kept.
                var flags = 0
                try {
                    if (iface.isUp) flags = flags or 0x1
                    if (iface.isLoopback) flags = flags or 0x4
                    if (iface.supportsMulticast()) flags = flags or 0x10
                } catch (_: Exception) {}
                setFlags(flags)
            }
        }
    }

    /**
     * Single-pass iterator; len always returns the full size, however many items have been read.
     */
    private class StringList(private val items: List<String>) : StringIterator {
        private var index = 0
        override fun len(): Int = items.size
        override fun hasNext(): Boolean = index < items.size
        override fun next(): String = items[index++]
    }

    // ========== DNS через нативный резолвер Android ==========
    // Имена разрешаются через underlying-сеть; raw-режим не используется.
    private inner class LocalResolver : LocalDNSTransport {
        override fun raw(): Boolean = false

        override fun exchange(context: ExchangeContext, message: ByteArray) {
            // Не используется: raw() = false.
            throw Exception("raw-режим не используется")
        }

        /**
         * With "ip4" or "ip6" only that family is kept, and any other value keeps all addresses.
         * Success returns the addresses joined by newlines with scope suffixes stripped. An empty
         * result or an unknown host gives code 3. Any other failure, including having no
         * underlying network, gives code 2.
         */
        override fun lookup(context: ExchangeContext, network: String, domain: String) {
            try {
                val net = underlyingNetwork
                    ?: throw IllegalStateException("Нет физической сети")
                val all = net.getAllByName(domain)
                val selected = when (network) {
                    "ip4" -> all.filterIsInstance<Inet4Address>()
                    "ip6" -> all.filterIsInstance<Inet6Address>()
                    else -> all.toList()
                }
                if (selected.isEmpty()) {
                    context.errorCode(3)
                } else {
                    val text = selected
                        .mapNotNull { it.hostAddress?.substringBefore('%') }
                        .joinToString("\n")
                    context.success(text)
                }
            } catch (_: UnknownHostException) {
                context.errorCode(3)
            } catch (_: Exception) {
                context.errorCode(2)
            }
        }
    }
}
