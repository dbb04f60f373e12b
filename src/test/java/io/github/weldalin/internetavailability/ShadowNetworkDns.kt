// Stand-in for the device's per-network DNS, which Robolectric lacks: resolves through the JVM.
package io.github.weldalin.internetavailability

import android.net.Network

import java.net.InetAddress

import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowNetwork

@Implements(Network::class)
class ShadowNetworkDns : ShadowNetwork() {

    @Implementation
    fun getByName(host: String): InetAddress = InetAddress.getByName(host)
}
