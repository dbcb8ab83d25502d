package fyi.novarospace.app;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

/** What the tests share: a cleared AppState, a session from the stand-in server, and waiting. */
final class Orbit {
    /** AppState outlives a test while Robolectric gives each test new app folders. */
    static OrbitApi freshApi() throws Exception {
        Field api = AppState.class.getDeclaredField("api");
        api.setAccessible(true);
        api.set(null, null);
        AppState.phase = AppState.Phase.IDLE;
        AppState.serviceActive = false;
        return AppState.api(RuntimeEnvironment.getApplication());
    }
    static OrbitApi withSession() throws Exception {
        OrbitApi api = freshApi();
        JSONObject challenge = api.challenge();
        api.issue(challenge.getString("id"), solve(challenge.getString("question")));
        return api;
    }
    static String solve(CharSequence question) {
        Matcher sum = Pattern.compile("(\\d+) \\+ (\\d+)").matcher(question);
        assertTrue(sum.find());
        return String.valueOf(Integer.parseInt(sum.group(1)) + Integer.parseInt(sum.group(2)));
    }
    /** Runs the main looper, where results are shown, until the condition holds. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20_000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }
}
