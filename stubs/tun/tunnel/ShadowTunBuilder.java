/*
 * Stand-in for the TUN device under Robolectric, which has none: a shadow of VpnService.Builder
 * that takes addresses and routes as given and establishes one end of a real pipe.
 */
package tunnel;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import java.io.IOException;

import org.robolectric.annotation.*;

@Implements(VpnService.Builder.class)
public class ShadowTunBuilder {
    @RealObject private VpnService.Builder builder;
    @Implementation protected VpnService.Builder addAddress(String address, int prefix) { return builder; }
    @Implementation protected VpnService.Builder addRoute(String address, int prefix) { return builder; }
    @Implementation protected ParcelFileDescriptor establish() throws IOException {
        // Never null, unlike Android without VPN consent.
        return ParcelFileDescriptor.createPipe()[0];
    }
}
