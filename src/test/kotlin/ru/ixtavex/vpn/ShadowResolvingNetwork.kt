package ru.ixtavex.vpn

import android.net.Network
import java.net.InetAddress
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowNetwork

/**
 * Resolves a network's names with the JVM's resolver: Robolectric's own Network.getAllByName calls
 * a libcore method that the JVM lacks.
 */
@Implements(Network::class)
class ShadowResolvingNetwork : ShadowNetwork() {
    /**
     * Delegates to InetAddress, so every lookup uses the host's resolver whichever network this
     * shadow stands for.
     */
    @Implementation fun getAllByName(host: String): Array<InetAddress> = InetAddress.getAllByName(host)
}
