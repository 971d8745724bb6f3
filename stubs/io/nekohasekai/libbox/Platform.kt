// Stand-in for the libbox tunnel engine, which no registry serves: the types through which the
// engine and IxtavexVpnService talk. Only the members that the service calls or implements.
package io.nekohasekai.libbox

interface StringIterator {
    fun len(): Int
    fun hasNext(): Boolean
    fun next(): String
}

interface RoutePrefix {
    fun address(): String
    fun prefix(): Int
}

interface RoutePrefixIterator {
    fun hasNext(): Boolean
    fun next(): RoutePrefix
}

interface TunOptions {
    val mtu: Int
    val autoRoute: Boolean
    val inet4Address: RoutePrefixIterator
    val inet6Address: RoutePrefixIterator
    val dnsServerAddress: StringIterator
    val inet4RouteAddress: RoutePrefixIterator
    val inet6RouteAddress: RoutePrefixIterator
    val includePackage: StringIterator
    val excludePackage: StringIterator
}

interface InterfaceUpdateListener {
    fun updateDefaultInterface(name: String, index: Int, expensive: Boolean, constrained: Boolean)
}

interface NeighborUpdateListener

interface NetworkInterfaceIterator {
    fun hasNext(): Boolean
    fun next(): NetworkInterface
}

class NetworkInterface {
    private var name = ""
    private var index = 0
    private var mtu = 0
    private var addresses: StringIterator? = null
    private var type = 0
    private var flags = 0

    fun setName(value: String) { name = value }
    fun setIndex(value: Int) { index = value }
    fun setMTU(value: Int) { mtu = value }
    fun setAddresses(value: StringIterator) { addresses = value }
    fun setType(value: Int) { type = value }
    fun setFlags(value: Int) { flags = value }
}

class ConnectionOwner {
    private var userId = -1
    private var androidPackageNames: StringIterator? = null

    fun setUserId(value: Int) { userId = value }
    fun setAndroidPackageNames(value: StringIterator) { androidPackageNames = value }
}

/** Takes the answer of one name lookup: addresses one a line, or a DNS error code. */
class ExchangeContext {
    @Volatile internal var addresses: List<String>? = null
    @Volatile internal var error = 0

    fun success(result: String) { addresses = result.lines().filter { it.isNotBlank() } }
    fun errorCode(code: Int) { error = code }
}

interface LocalDNSTransport {
    fun raw(): Boolean
    fun exchange(context: ExchangeContext, message: ByteArray)
    fun lookup(context: ExchangeContext, network: String, domain: String)
}

class WIFIState
class SystemProxyStatus
class BridgeOptions
interface BridgeSession
interface PlatformUser
interface ShellSession
class Notification

interface PlatformInterface {
    fun openTun(options: TunOptions): Int
    fun autoDetectInterfaceControl(fd: Int)
    fun useProcFS(): Boolean
    fun findConnectionOwner(ipProtocol: Int, sourceAddress: String, sourcePort: Int, destinationAddress: String, destinationPort: Int): ConnectionOwner
    fun startDefaultInterfaceMonitor(listener: InterfaceUpdateListener)
    fun closeDefaultInterfaceMonitor(listener: InterfaceUpdateListener)
    fun tailscaleHostname(): String
    fun getInterfaces(): NetworkInterfaceIterator
    fun underNetworkExtension(): Boolean
    fun includeAllNetworks(): Boolean
    fun clearDNSCache()
    fun readWIFIState(): WIFIState?
    fun localDNSTransport(): LocalDNSTransport
    fun startNeighborMonitor(listener: NeighborUpdateListener)
    fun closeNeighborMonitor(listener: NeighborUpdateListener)
    fun registerMyInterface(name: String)
    fun usePlatformAutoDetectInterfaceControl(): Boolean
    fun usePlatformBridge(): Boolean
    fun createBridge(options: BridgeOptions): BridgeSession
    fun usePlatformShell(): Boolean
    fun checkPlatformShell()
    fun lookupSFTPServer(): String
    fun lookupUser(name: String): PlatformUser
    fun openShellSession(user: PlatformUser, command: String, args: StringIterator, path: String, rows: Int, cols: Int): ShellSession
    fun readSystemSSHHostKey(): String
    fun connectSSHAgent(): Int
    fun triggerNativeCrash()
    fun sendNotification(notification: Notification)
    fun cancelNotification(identifier: String, id: Int)
}

interface CommandServerHandler {
    fun serviceStop()
    fun serviceReload()
    fun getSystemProxyStatus(): SystemProxyStatus
    fun setSystemProxyEnabled(enabled: Boolean)
    fun writeDebugMessage(message: String)
}
