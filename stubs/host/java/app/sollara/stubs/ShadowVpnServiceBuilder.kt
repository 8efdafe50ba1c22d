// Stand-in for the tun device: Robolectric leaves VpnService.Builder.establish() unimplemented, so
// this shadow hands back a descriptor of its own; the rest of the Builder runs as it is.
package app.sollara.stubs

import android.net.VpnService
import android.os.ParcelFileDescriptor
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/** Тень VpnService.Builder: establish() отдаёт один конец канала, другой держит у себя. */
@Implements(VpnService.Builder::class)
class ShadowVpnServiceBuilder {
    private var otherEnd: ParcelFileDescriptor? = null

    @Implementation
    fun establish(): ParcelFileDescriptor? {
        val (readSide, writeSide) = ParcelFileDescriptor.createPipe()
        otherEnd = readSide
        return writeSide
    }
}
