/*
 * Stands in for VpnService.Builder. It records each address, route, DNS server and allowed or
 * disallowed app as a plain string. On establish it publishes a snapshot of them for tests to
 * read. Each add method returns the real builder, so chained calls keep working. The descriptor it
 * returns is opened read-write on /dev/null.
 */
package ru.ixtavex.vpn

import android.net.VpnService
import android.os.ParcelFileDescriptor
import java.io.File
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject

/**
 * Takes the string addresses, routes, DNS servers and apps that Robolectric's own Builder can't
 * parse, and establishes a descriptor for them.
 */
@Implements(VpnService.Builder::class)
class ShadowVpnBuilder {
    data class Tun(
        val addresses: List<String>, val routes: List<String>, val dnsServers: List<String>,
        val allowed: List<String>, val disallowed: List<String>,
    )

    companion object {
        /**
         * Holds only the most recent establish, and nothing here resets it. Volatile, so the test
         * thread sees a write made from another thread.
         */
        @Volatile var established: Tun? = null
    }

    @RealObject private lateinit var builder: VpnService.Builder
    private val addresses = mutableListOf<String>()
    private val routes = mutableListOf<String>()
    private val dnsServers = mutableListOf<String>()
    private val allowed = mutableListOf<String>()
    private val disallowed = mutableListOf<String>()

    @Implementation fun addAddress(address: String, prefixLength: Int) = builder.also { addresses += "$address/$prefixLength" }
    @Implementation fun addRoute(address: String, prefixLength: Int) = builder.also { routes += "$address/$prefixLength" }
    @Implementation fun addDnsServer(address: String) = builder.also { dnsServers += address }
    @Implementation fun addAllowedApplication(name: String) = builder.also { allowed += name }
    @Implementation fun addDisallowedApplication(name: String) = builder.also { disallowed += name }

    @Implementation fun establish(): ParcelFileDescriptor {
        // The lists are copied, so adds made to this builder after establish don't change the
        // published snapshot.
        established = Tun(addresses.toList(), routes.toList(), dnsServers.toList(), allowed.toList(), disallowed.toList())
        return ParcelFileDescriptor.open(File("/dev/null"), ParcelFileDescriptor.MODE_READ_WRITE)
    }
}
