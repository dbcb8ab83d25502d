/*
 * Keeps process-wide connection status in static volatile fields that any thread can read or
 * write, and lazily creates one shared OrbitApi over a SecureStore.
 */
package fyi.novarospace.app;

import android.content.Context;

final class AppState {
    enum Phase { IDLE, SEARCHING, CONNECTED, RECONNECTING, STOPPING, ERROR, EXPIRED }
    private static OrbitApi api;
    static volatile Phase phase = Phase.IDLE;
    static volatile String detail = "Ваш следующий выход на орбиту";
    static volatile long connectedSince;
    static volatile long latency = -1;
    static volatile boolean serviceActive;
    /**
     * Synchronized so that callers racing on the first use build a single instance; once it
     * exists, the context passed is ignored.
     */
    static synchronized OrbitApi api(Context context) throws Exception {
        if (api == null) {
            api = new OrbitApi(new SecureStore(context.getApplicationContext()));
        }
        return api;
    }
}
