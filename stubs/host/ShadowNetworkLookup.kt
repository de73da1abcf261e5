// Stand-in for the one part of android.net.Network that Robolectric lacks: Android looks names up with
// InetAddress.getAllByNameOnNet, which the JDK has not, so this shadow asks the JDK's InetAddress instead
// and the framework's own connection code runs as on a device.
package stubs

import android.net.Network
import java.net.InetAddress
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowNetwork

@Implements(Network::class)
class ShadowNetworkLookup : ShadowNetwork() {
    @Implementation
    fun getAllByName(host: String): Array<InetAddress> = InetAddress.getAllByName(host)

    @Implementation
    fun getByName(host: String): InetAddress = InetAddress.getByName(host)
}
