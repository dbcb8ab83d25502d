/*
 * Runs the connection loop on one thread named "orbit", which any start command other than STOP
 * launches when none is alive. Each round refreshes the session and ends with EXPIRED if it is
 * missing or unusable. On the first pass it creates the VPN interface and hands it, with the link,
 * to TunnelEngine. It then times a TCP connect to the link's host and port to publish latency. A
 * success waits 30 s and a transient failure 5 s, while an API error ends the loop. STOP sets
 * stopping and interrupts the thread, and the finally block tears down the engine and interface,
 * resets AppState and stops the service.
 */
package fyi.novarospace.app;

import android.content.Intent;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;

import fyi.novarospace.app.AppState.Phase;
import tunnel.TunnelEngine;

/**
 * Keeps the session's tunnel up on one worker thread and reports through AppState; public
 * because the system creates it.
 */
public final class OrbitService extends VpnService {
    static final String STOP = "fyi.novarospace.app.STOP";
    private Thread worker;
    /**
     * Volatile because the main thread sets it and the worker reads it.
     */
    private volatile boolean stopping;
    /**
     * Package-private so AppTest can check that the interface is closed; only the worker assigns
     * it.
     */
    ParcelFileDescriptor tun;

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        boolean running = worker != null && worker.isAlive();
        if (intent != null && STOP.equals(intent.getAction())) {
            // With no worker there is nothing to tear down, so the service just stops.
            if (!running) stopSelf();
            else {
                stopping = true;
                set(Phase.STOPPING, "Сходим с орбиты…");
                // The interrupt wakes the sleep at once; a round busy with network I/O ends at the
                // next check of stopping.
                worker.interrupt();
            }
        } else if (!running) {
            stopping = false;
            worker = new Thread(this::work, "orbit");
            worker.start();
        }
        // The system does not restart the service after killing it.
        return START_NOT_STICKY;
    }
    /**
     * Nothing connects without a usable session: it is checked on every round, and the worker
     * ends once it lapses.
     */
    private void work() {
        AppState.serviceActive = true;
        set(Phase.SEARCHING, "Ищем свободную орбиту…");
        boolean reached = false;
        try {
            OrbitApi api = AppState.api(this);
            while (!stopping) {
                long wait = 30_000;
                try {
                    FreeSession session = api.refresh();
                    if (session == null || !session.usable(api.now())) {
                        set(Phase.EXPIRED, "Сессия закончилась. Получите доступ снова.");
                        break;
                    }
                    if (tun == null) {
                        tun = new Builder().setSession("NovaroSpace").addAddress("10.7.0.2", 32)
                                .addRoute("0.0.0.0", 0).establish();
                        // establish gives null when the app lacks VPN permission.
                        if (tun == null) {
                            set(Phase.ERROR, "Нет разрешения на VPN.");
                            break;
                        }
                        TunnelEngine.start(tun, session.link);
                    }
                    URI link = URI.create(session.link);
                    long started = SystemClock.elapsedRealtime();
                    try (Socket socket = new Socket()) {
                        // protect keeps the probe socket outside the VPN, so it measures the
                        // direct path to the server.
                        protect(socket);
                        socket.connect(new InetSocketAddress(link.getHost(), link.getPort()), 10_000);
                    }
                    AppState.latency = SystemClock.elapsedRealtime() - started;
                    // Only the first success sets the start time, so uptime survives later
                    // reconnecting rounds.
                    if (!reached) AppState.connectedSince = SystemClock.elapsedRealtime();
                    reached = true;
                    set(Phase.CONNECTED, "Вы на орбите");
                } catch (OrbitApi.ApiException e) {
                    set(Phase.ERROR, OrbitApi.message(e));
                    break;
                } catch (Exception e) {
                    set(Phase.RECONNECTING, OrbitApi.message(e));
                    wait = 5_000;
                }
                Thread.sleep(wait);
            }
        } catch (InterruptedException stopped) {
            // A stop interrupts the wait and so ends the worker.
        } catch (Exception e) {
            set(Phase.ERROR, OrbitApi.message(e));
        } finally {
            TunnelEngine.stop();
            try {
                if (tun != null) tun.close();
            } catch (IOException ignored) {
                // The interface is gone either way.
            }
            tun = null;
            AppState.latency = -1;
            AppState.serviceActive = false;
            // Only a requested stop resets the phase to IDLE; after EXPIRED or ERROR that message
            // stays on screen.
            if (stopping) set(Phase.IDLE, "Ваш следующий выход на орбиту");
            stopSelf();
        }
    }
    /**
     * Detail is written before phase, so a reader that sees the new phase also sees its detail, as
     * render reads phase first.
     */
    private static void set(Phase phase, String detail) {
        AppState.detail = detail;
        AppState.phase = phase;
    }
}
