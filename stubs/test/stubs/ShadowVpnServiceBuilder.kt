// Stand-in for the VPN network device, which Robolectric lacks: establish() hands back a real
// descriptor (of a temporary file), or null, as Android does, while the app has no VPN consent.
package stubs

import android.net.VpnService
import android.os.ParcelFileDescriptor
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import java.io.File

@Implements(VpnService.Builder::class)
class ShadowVpnServiceBuilder {
  @Implementation
  fun establish(): ParcelFileDescriptor? {
    if (VpnService.prepare(RuntimeEnvironment.getApplication()) != null) return null
    val device = File.createTempFile("tun", null).apply { deleteOnExit() }
    return ParcelFileDescriptor.open(device, ParcelFileDescriptor.MODE_READ_WRITE)
  }
}
