// Stand-in for the libbox tunnel engine, which no registry serves. It starts what a config asks
// for, as far as the app can see it: the tun through the platform, the default interface monitor,
// and the control API's delay test, which times a TCP connect to the outbound's server. It moves
// no traffic and sends nothing anywhere but loopback and the servers that the config names.
package io.nekohasekai.libbox

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import java.util.concurrent.Executors
import org.json.JSONObject

class CommandServer(
    private val handler: CommandServerHandler,
    private val platform: PlatformInterface,
) {
    @Volatile private var tunFd = -1
    @Volatile private var monitor: InterfaceUpdateListener? = null
    @Volatile private var api: HttpServer? = null

    /**
     * Does nothing in this stub; the real libbox command server starts listening for client
     * commands here.
     */
    fun start() {}

    /**
     * The overrides argument is ignored in this stub, while the real engine applies its options to
     * the loaded config.
     */
    fun startOrReloadService(config: String, overrides: OverrideOptions) {
        closeService()
        val json = JSONObject(config)
        val outbounds = json.optJSONArray("outbounds").objects().associateBy { it.optString("tag") }
        json.optJSONArray("inbounds").objects().filter { it.optString("type") == "tun" }.forEach {
            tunFd = platform.openTun(Tun(it))
        }
        if (json.optJSONObject("route")?.optBoolean("auto_detect_interface") == true) {
            monitor = DefaultInterface().also(platform::startDefaultInterfaceMonitor)
        }
        json.optJSONObject("experimental")?.optJSONObject("clash_api")?.let { startApi(it, outbounds) }
    }

    fun closeService() {
        api?.stop(0)
        api = null
        monitor?.let(platform::closeDefaultInterfaceMonitor)
        monitor = null
        tunFd = -1
    }

    fun close() = closeService()

    private fun startApi(clash: JSONObject, outbounds: Map<String, JSONObject>) {
        val controller = clash.getString("external_controller")
        val server = HttpServer.create(
            InetSocketAddress(controller.substringBeforeLast(':'), controller.substringAfterLast(':').toInt()), 16)
        val secret = clash.optString("secret")
        // GET /proxies/{tag}/delay?timeout=ms
        server.createContext("/proxies/") { exchange ->
            exchange.use {
                val parts = it.requestURI.path.split('/')
                val outbound = outbounds[parts.getOrNull(2)]
                when {
                    secret.isNotEmpty() && it.requestHeaders.getFirst("Authorization") != "Bearer $secret" ->
                        reply(it, 401, JSONObject().put("message", "Unauthorized"))
                    it.requestMethod != "GET" || parts.size != 4 || parts[3] != "delay" || outbound == null ||
                        !outbound.has("server") -> reply(it, 404, JSONObject().put("message", "Resource not found"))
                    else -> {
                        // This stub times only a TCP connect to the outbound's server and ignores
                        // any url parameter. The Clash API in sing-box instead makes an HTTP
                        // request to that url through the outbound and reports its delay.
                        val timeout = Regex("(?:^|&)timeout=(\\d+)").find(it.requestURI.query.orEmpty())
                            ?.groupValues?.get(1)?.toInt() ?: 5000
                        val delay = try { connectTime(outbound, timeout) } catch (e: Exception) { null }
                        if (delay == null) reply(it, 504, JSONObject().put("message", "Timeout"))
                        else reply(it, 200, JSONObject().put("delay", delay))
                    }
                }
            }
        }
        server.executor = Executors.newCachedThreadPool { r -> Thread(r, "libbox-api").apply { isDaemon = true } }
        server.start()
        api = server
    }

    private fun connectTime(outbound: JSONObject, timeout: Int): Int {
        val host = outbound.getString("server")
        val address = if (host.contains(':') || host.matches(Regex("[0-9.]+"))) host else {
            val answer = ExchangeContext()
            platform.localDNSTransport().lookup(answer, "ip", host)
            answer.addresses?.firstOrNull() ?: throw Exception("lookup $host: rcode ${answer.error}")
        }
        val start = System.nanoTime()
        Socket().use { it.connect(InetSocketAddress(InetAddress.getByName(address), outbound.getInt("server_port")), timeout) }
        return ((System.nanoTime() - start) / 1_000_000).toInt()
    }

    private fun reply(exchange: HttpExchange, status: Int, body: JSONObject) {
        val bytes = body.toString().toByteArray()
        exchange.responseHeaders.set("Content-Type", "application/json")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    private class DefaultInterface : InterfaceUpdateListener {
        @Volatile private var name = ""

        override fun updateDefaultInterface(name: String, index: Int, expensive: Boolean, constrained: Boolean) {
            this.name = name
        }
    }

    /** TunOptions read from a tun inbound. */
    private class Tun(private val inbound: JSONObject) : TunOptions {
        private val addresses = inbound.optJSONArray("address").strings()
        private val inet4 = addresses.filterNot { ':' in it }

        override val mtu = inbound.optInt("mtu", 9000)
        override val autoRoute = inbound.optBoolean("auto_route")
        override val inet4Address get() = Prefixes(inet4)
        override val inet6Address get() = Prefixes(addresses.filter { ':' in it })
        // With auto_route the tun's DNS server is the address after its first IPv4 address.
        override val dnsServerAddress: StringIterator get() = Strings(listOfNotNull(inet4.firstOrNull()?.takeIf { autoRoute }?.let {
            val bytes = InetAddress.getByName(it.substringBefore('/')).address
            bytes[3] = (bytes[3] + 1).toByte()
            InetAddress.getByAddress(bytes).hostAddress
        }))
        override val inet4RouteAddress get() = Prefixes(routes().filterNot { ':' in it })
        override val inet6RouteAddress get() = Prefixes(routes().filter { ':' in it })
        override val includePackage: StringIterator get() = Strings(inbound.optJSONArray("include_package").strings())
        override val excludePackage: StringIterator get() = Strings(inbound.optJSONArray("exclude_package").strings())

        private fun routes() = inbound.optJSONArray("route_address").strings()
    }

    private class Prefixes(items: List<String>) : RoutePrefixIterator {
        private val iterator = items.iterator()
        override fun hasNext() = iterator.hasNext()
        override fun next(): RoutePrefix {
            val item = iterator.next()
            return object : RoutePrefix {
                override fun address() = item.substringBefore('/')
                override fun prefix() = item.substringAfter('/', "").toIntOrNull() ?: if (':' in item) 128 else 32
            }
        }
    }

    private class Strings(private val items: List<String>) : StringIterator {
        private var index = 0
        override fun len() = items.size
        override fun hasNext() = index < items.size
        override fun next() = items[index++]
    }
}
