/*
 * Picks free loopback ports by binding port-zero sockets and pairs them with a random UUID secret.
 */
package ru.ixtavex.vpn

import java.io.IOException
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.ServerSocket
import java.util.UUID

data class ProbeAccess(
    val proxyPort: Int,
    val dnsPort: Int,
    val apiPort: Int,
    val secret: String
) { companion object {
    @Throws(IOException::class) fun create(): ProbeAccess {
        val loopback = InetAddress.getByName("127.0.0.1")
        // All three sockets close on return, so the ports are merely unused at that moment, not
        // reserved.
        return ServerSocket(0, 1, loopback).use { proxy ->
            ServerSocket(0, 1, loopback).use { api ->
                DatagramSocket(0, loopback).use { dns ->
                    ProbeAccess(proxy.localPort, dns.localPort, api.localPort, UUID.randomUUID().toString())
                }
            }
        }
    }
} }
