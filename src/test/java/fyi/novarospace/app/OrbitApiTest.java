package fyi.novarospace.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class OrbitApiTest {
    @Test public void unknownTokenIsDroppedWithTheSession() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        new SecureStore(app).write(new JSONObject().put("device_token", "unknown").put("server_time", 1)
                .put("session", new JSONObject().put("status", "active")));
        OrbitApi api = Orbit.freshApi();
        assertTrue(api.hasDevice());
        try {
            api.refresh();
            fail();
        } catch (OrbitApi.ApiException e) {
            assertEquals(401, e.status);
        }
        assertFalse(api.hasDevice());
        assertNull(api.session);
        assertEquals("{}", new SecureStore(app).read().toString());
    }

    @Test public void sessionIsUsableOnlyWhileEveryRuleHolds() throws Exception {
        JSONObject value = new JSONObject().put("status", "active").put("expires_at", 100)
                .put("limit_bytes", 1000).put("used_bytes", 10).put("link", "orbit://id@host:443");
        assertTrue(new FreeSession(value, 0).usable(99));
        assertFalse("expired", new FreeSession(value, 0).usable(100));
        assertFalse("used up", new FreeSession(new JSONObject(value.toString()).put("used_bytes", 1000), 0).usable(99));
        assertFalse("not active", new FreeSession(new JSONObject(value.toString()).put("status", "expired"), 0).usable(99));
        assertFalse("no link", new FreeSession(new JSONObject(value.toString()).put("link", ""), 0).usable(99));
    }
}
