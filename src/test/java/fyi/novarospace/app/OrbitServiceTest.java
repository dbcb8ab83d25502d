package fyi.novarospace.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.ParcelFileDescriptor;

import fyi.novarospace.app.AppState.Phase;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import tunnel.ShadowTunBuilder;
import tunnel.TunnelEngine;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowTunBuilder.class)
public class OrbitServiceTest {
    @Test public void connectsWithTheSessionAndStops() throws Exception {
        OrbitApi api = Orbit.withSession();
        ServiceController<OrbitService> service = Robolectric.buildService(OrbitService.class).create().startCommand(0, 1);
        Orbit.waitFor(() -> AppState.phase == Phase.CONNECTED);
        assertTrue(AppState.latency >= 0);
        assertTrue(AppState.connectedSince > 0);
        assertEquals(api.session.link, TunnelEngine.link);
        ParcelFileDescriptor tun = service.get().tun;
        service.withIntent(new Intent(OrbitService.STOP)).startCommand(0, 2);
        Orbit.waitFor(() -> AppState.phase == Phase.IDLE);
        assertFalse(AppState.serviceActive);
        assertFalse(tun.getFileDescriptor().valid());
    }

    @Test public void endsExpiredWithoutASession() throws Exception {
        Orbit.withSession().revoke();
        ServiceController<OrbitService> service = Robolectric.buildService(OrbitService.class).create().startCommand(0, 1);
        Orbit.waitFor(() -> shadowOf(service.get()).isStoppedBySelf());
        assertEquals(Phase.EXPIRED, AppState.phase);
    }
}
