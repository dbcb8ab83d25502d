/*
 * Stand-in for the tunnel engine, an outside library that is not rebuilt here: it takes the VPN
 * interface and the session's link and moves no packets.
 */
package tunnel;

import android.os.ParcelFileDescriptor;

public final class TunnelEngine {
    public static volatile String link;
    private TunnelEngine() {}
    public static void start(ParcelFileDescriptor tun, String link) { TunnelEngine.link = link; }
    public static void stop() { link = null; }
}
