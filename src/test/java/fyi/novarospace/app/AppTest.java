/*
 * Robolectric tests that drive the real MainActivity and OrbitService, with the VPN builder
 * replaced by ShadowTunBuilder. They check that a rejected token clears the token, session and
 * store, and the rules for a usable session. They also cover getting access in the UI after a
 * wrong answer, reopening with a refreshed session, connecting and disconnecting, and ending a
 * session. Helpers reset AppState's cached api, obtain a session by solving the question, and poll
 * conditions while running the main looper.
 */
package fyi.novarospace.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.*;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import fyi.novarospace.app.AppState.Phase;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import tunnel.*;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowTunBuilder.class)
public class AppTest {
    /** AppState outlives a test while Robolectric gives each test new app folders. */
    static OrbitApi freshApi() throws Exception {
        // Clears the private static field, so the next AppState.api builds a fresh instance on
        // this test's folders.
        Field api = AppState.class.getDeclaredField("api");
        api.setAccessible(true);
        api.set(null, null);
        return AppState.api(RuntimeEnvironment.getApplication());
    }
    static OrbitApi withSession() throws Exception {
        OrbitApi api = freshApi();
        JSONObject challenge = api.challenge();
        api.issue(challenge.getString("id"), solve(challenge.getString("question")));
        return api;
    }
    static String solve(CharSequence question) {
        // Expects the question to contain "a + b"; no match fails the test.
        Matcher sum = Pattern.compile("(\\d+) \\+ (\\d+)").matcher(question);
        assertTrue(sum.find());
        return String.valueOf(Integer.parseInt(sum.group(1)) + Integer.parseInt(sum.group(2)));
    }
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls every 20 ms for up to 20 s; idling the looper runs the main-thread posts that
        // background work leaves queued.
        for (long end = System.currentTimeMillis() + 20_000; !condition.getAsBoolean(); Thread.sleep(20)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
    static MainActivity open() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // onCreate's background call sets api, and the other helpers need it.
        waitFor(() -> activity.api != null);
        return activity;
    }
    static String text(TextView view) { return view.getText().toString(); }
    static void click(MainActivity activity, String label) {
        // Checking the label first ensures the click hits the intended state.
        assertEquals(label, text(activity.action));
        activity.action.performClick();
    }

    @Test public void unknownTokenIsDroppedWithTheSession() throws Exception {
        SecureStore store = new SecureStore(RuntimeEnvironment.getApplication());
        // org.json accepts unquoted names and values, so the token is the string "unknown".
        store.write(new JSONObject("{device_token: unknown, server_time: 1, session: {status: active}}"));
        OrbitApi api = freshApi();
        assertTrue(api.hasDevice());
        assertEquals(401, assertThrows(OrbitApi.ApiException.class, api::refresh).status);
        assertFalse(api.hasDevice());
        assertNull(api.session);
        // The failed refresh leaves the stored file as an empty object.
        assertEquals("{}", store.read().toString());
    }

    @Test public void sessionIsUsableOnlyWhileEveryRuleHolds() throws Exception {
        String value = "{status: active, expires_at: 100, limit_bytes: 1000, used_bytes: 10, link: 'orbit://id@host:443'}";
        // Expiry is exclusive: usable at 99 and not at 100 for expires_at 100, and used_bytes
        // equal to limit_bytes counts as used up.
        assertTrue(new FreeSession(new JSONObject(value), 0).usable(99));
        assertFalse("expired", new FreeSession(new JSONObject(value), 0).usable(100));
        assertFalse("used up", new FreeSession(new JSONObject(value).put("used_bytes", 1000), 0).usable(99));
        assertFalse("not active", new FreeSession(new JSONObject(value).put("status", "expired"), 0).usable(99));
        assertFalse("no link", new FreeSession(new JSONObject(value).put("link", ""), 0).usable(99));
    }

    @Test public void getsAccessBySolvingTheQuestionAfterAWrongAnswer() throws Exception {
        freshApi();
        MainActivity activity = open();
        click(activity, "Получить доступ");
        waitFor(() -> activity.question.length() > 0);
        // The answer field is still empty, so this sends a wrong answer and the status shows the
        // 400 message.
        click(activity, "Ответить");
        waitFor(() -> text(activity.status).equals(OrbitApi.message(new OrbitApi.ApiException(400))));
        click(activity, "Получить доступ");
        waitFor(() -> activity.question.length() > 0);
        activity.answer.setText(solve(activity.question.getText()));
        click(activity, "Ответить");
        waitFor(() -> text(activity.sessionLine).startsWith("Осталось 1024 МБ"));
        assertEquals("", text(activity.question));
        assertEquals("Подключиться", text(activity.action));
    }

    @Test public void reopeningShowsTheRefreshedSession() throws Exception {
        withSession();
        SecureStore store = new SecureStore(RuntimeEnvironment.getApplication());
        // Reduces the stored session to a bare status, so the 1024 MB line can only come from the
        // refresh at startup.
        store.write(store.read().put("session", new JSONObject("{status: active}")));
        freshApi();
        MainActivity activity = open();
        waitFor(() -> text(activity.sessionLine).startsWith("Осталось 1024 МБ"));
    }

    @Test public void connectsAndDisconnectsThroughTheService() throws Exception {
        OrbitApi api = withSession();
        MainActivity activity = open();
        click(activity, "Подключиться");
        // The consent result is delivered by hand, and the service intent it produced is then
        // started manually.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        ServiceController<OrbitService> service = Robolectric.buildService(OrbitService.class,
                shadowOf(activity).getNextStartedService()).create().startCommand(0, 1);
        waitFor(() -> AppState.phase == Phase.CONNECTED);
        assertTrue(AppState.latency >= 0 && AppState.connectedSince > 0);
        assertEquals(api.session.link, TunnelEngine.link);
        ParcelFileDescriptor tun = service.get().tun;
        // Advancing one second lets the tick redraw with the connected line.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(text(activity.status).startsWith("Вы на орбите · "));
        click(activity, "Отключиться");
        service.withIntent(shadowOf(activity).getNextStartedService()).startCommand(0, 2);
        waitFor(() -> AppState.phase == Phase.IDLE);
        // All three must be false: service inactive, pipe end closed and engine link cleared.
        assertFalse(AppState.serviceActive || tun.getFileDescriptor().valid() || TunnelEngine.link != null);
    }

    @Test public void endingTheSessionOffersAccessAgainAndNoConnection() throws Exception {
        withSession();
        MainActivity activity = open();
        waitFor(() -> activity.sessionLine.length() > 0);
        activity.end.performClick();
        waitFor(() -> activity.sessionLine.length() == 0);
        assertEquals("Получить доступ", text(activity.action));
        // Nothing connects without a session: the service ends at once.
        OrbitService service = Robolectric.buildService(OrbitService.class).create().startCommand(0, 1).get();
        waitFor(() -> shadowOf(service).isStoppedBySelf());
        assertEquals(Phase.EXPIRED, AppState.phase);
    }
}
