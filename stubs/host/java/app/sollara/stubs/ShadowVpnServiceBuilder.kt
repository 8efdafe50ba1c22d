// Stand-in for the tun device: Robolectric leaves VpnService.Builder.establish() unimplemented, so
// this shadow hands back a descriptor of its own. The Builder's string forms of addAddress and
// addRoute call Android's InetAddress.parseNumericAddress, which the JVM lacks, so they parse the
// literal here and go on to the Builder's own InetAddress forms; the rest runs as it is.
package app.sollara.stubs

import android.net.VpnService
import android.os.ParcelFileDescriptor
import java.io.File
import java.net.InetAddress
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject

/** Тень VpnService.Builder: establish() отдаёт дескриптор пустого файла вместо tun. */
@Implements(VpnService.Builder::class)
class ShadowVpnServiceBuilder {
    @RealObject private lateinit var real: VpnService.Builder

    // Callers pass numeric literals, which getByName parses without a lookup.
    @Implementation
    fun addAddress(address: String, prefixLength: Int): VpnService.Builder =
        real.addAddress(InetAddress.getByName(address), prefixLength)

    @Implementation
    fun addRoute(address: String, prefixLength: Int): VpnService.Builder =
        real.addRoute(InetAddress.getByName(address), prefixLength)

    // A read-write descriptor, as a tun is; nothing writes packets to it.
    @Implementation
    fun establish(): ParcelFileDescriptor? {
        // Never null here, while Android's establish() gives null when the app has not been
        // prepared through VpnService.prepare or its VPN permission has been revoked.
        val file = File.createTempFile("tun", null).apply { deleteOnExit() }
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_WRITE)
    }
}
