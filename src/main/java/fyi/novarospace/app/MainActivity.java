/*
 * Builds the single screen in code and drives the whole flow from one action button, whose label
 * and effect follow the state: get a question, answer it, connect or disconnect; a second button
 * ends the session. Network calls run one at a time on a shared single-thread executor, and each
 * posts its error message, or null, back to the main thread, which stores it in failure and
 * redraws. While the screen is resumed, a self-reposting tick redraws every second from AppState
 * and the API's session. Connecting asks for VPN consent and then starts OrbitService;
 * disconnecting sends it the STOP action.
 */
package fyi.novarospace.app;

import android.app.Activity;
import android.content.Intent;
import android.net.VpnService;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import fyi.novarospace.app.AppState.Phase;
import org.json.JSONObject;

/**
 * The one screen: it shows AppState and the session, runs network calls on a worker thread and
 * their results on the main one; public because the system creates it.
 */
public final class MainActivity extends Activity {
    /**
     * Lets background run work that throws checked exceptions; attempt turns any exception into a
     * message.
     */
    private interface Call { void run() throws Exception; }
    /**
     * Request code that onActivityResult matches to recognise the consent screen's answer.
     */
    private static final int CONSENT = 1;
    /**
     * Static, so every instance of the activity shares it and its calls queue in order, for
     * example a challenge before its issue.
     */
    private static final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final Handler main = new Handler(Looper.getMainLooper());
    /** AppState's fields are volatile, so re-reading them each second shows the service's work. */
    private final Runnable tick = new Runnable() {
        // Reposting itself after each render keeps a one-second loop; onPause removes it, and
        // onResume restarts it with an immediate render.
        @Override public void run() { render(); main.postDelayed(this, 1000); }
    };
    private OrbitView orbit;
    /**
     * Package-private so AppTest can read and click these views.
     */
    TextView status, sessionLine, question;
    EditText answer;
    Button action, end;
    /**
     * Null until the first background call loads it; it is written on the worker and read on the
     * main thread.
     */
    volatile OrbitApi api;
    /**
     * Null means no question is pending; it is written by the worker and read by render.
     */
    private volatile JSONObject challenge;
    /**
     * Only touched on the main thread; while null, the status line falls back to AppState.detail.
     */
    private String failure;

    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(32, 32, 32, 32);
        orbit = new OrbitView(this);
        // Width -1 fills the parent and height 0 with weight 1, so the orbit view takes whatever
        // height the text and buttons leave.
        root.addView(orbit, new LinearLayout.LayoutParams(-1, 0, 1));
        status = add(root, new TextView(this));
        sessionLine = add(root, new TextView(this));
        question = add(root, new TextView(this));
        answer = add(root, new EditText(this));
        answer.setHint("Ответ");
        action = add(root, new Button(this));
        action.setOnClickListener(view -> act());
        end = add(root, new Button(this));
        end.setText("Завершить сессию");
        end.setOnClickListener(view -> end());
        setContentView(root);
        // The store is read off the main thread; the stored session shows before the refresh.
        background(() -> {
            api = AppState.api(this);
            main.post(this::render);
            if (api.hasDevice()) api.refresh();
        });
    }
    @Override protected void onResume() { super.onResume(); tick.run(); }
    @Override protected void onPause() { main.removeCallbacks(tick); super.onPause(); }
    private <T extends View> T add(LinearLayout root, T view) {
        root.addView(view);
        return view;
    }
    /** The action follows the state: disconnect, connect, ask a question, or answer it. */
    private void act() {
        failure = null;
        // The click is ignored until onCreate's background load has set api.
        if (api == null) return;
        if (AppState.serviceActive) {
            disconnect();
        } else if (usable()) {
            // prepare returns null when consent was already given, so the result path runs at once
            // with RESULT_OK.
            Intent consent = VpnService.prepare(this);
            if (consent == null) onActivityResult(CONSENT, RESULT_OK, null);
            else startActivityForResult(consent, CONSENT);
        } else if (challenge == null) {
            background(() -> challenge = api.challenge());
        } else {
            // A challenge takes one try, so a wrong answer leaves the next action a new one.
            String id = challenge.optString("id"), value = answer.getText().toString();
            challenge = null;
            answer.setText("");
            background(() -> api.issue(id, value));
        }
        render();
    }
    @Override protected void onActivityResult(int request, int result, Intent data) {
        // A refused consent starts nothing, and the button keeps offering to connect.
        if (request == CONSENT && result == RESULT_OK) startService(new Intent(this, OrbitService.class));
    }
    private void end() {
        failure = null;
        if (api == null) return;
        if (AppState.serviceActive) disconnect();
        challenge = null;
        // The redraw after revoke shows whatever session api holds by then.
        background(api::revoke);
    }
    private void disconnect() {
        startService(new Intent(this, OrbitService.class).setAction(OrbitService.STOP));
    }
    /**
     * A successful call posts null, so it also clears any earlier error shown on the status line.
     */
    private void background(Call call) {
        worker.execute(() -> {
            String message = attempt(call);
            main.post(() -> {
                failure = message;
                render();
            });
        });
    }
    private static String attempt(Call call) {
        try {
            call.run();
            return null;
        } catch (Exception e) {
            return OrbitApi.message(e);
        }
    }
    private boolean usable() {
        FreeSession session = api == null ? null : api.session;
        // A missing api or session counts as unusable; otherwise the time is measured with
        // api.now().
        return session != null && session.usable(api.now());
    }
    private void render() {
        Phase phase = AppState.phase;
        // The first flag is true only when connected, the second while searching or reconnecting.
        orbit.setState(phase == Phase.CONNECTED, phase == Phase.SEARCHING || phase == Phase.RECONNECTING);
        String line = failure != null ? failure : AppState.detail;
        // An error replaces the whole line; otherwise a connection 65 s old reads like "… · 42 мс
        // · 0:01:05".
        if (failure == null && phase == Phase.CONNECTED) {
            line += " · " + AppState.latency + " мс · "
                    + clock((SystemClock.elapsedRealtime() - AppState.connectedSince) / 1000);
        }
        status.setText(line);
        FreeSession session = api == null ? null : api.session;
        // Shifting by 20 turns bytes into MiB, so 1073741824 shows as 1024.
        sessionLine.setText(session == null ? "" : "Осталось " + (session.remaining() >> 20)
                + " МБ и " + clock(session.expiresAt - api.now()));
        // Read once, so a worker write between the next lines cannot mix two challenges.
        JSONObject pending = challenge;
        question.setText(pending == null ? "" : "Решите пример: " + pending.optString("question"));
        answer.setVisibility(pending == null ? View.GONE : View.VISIBLE);
        // Order decides the label: a running service wins, then a usable session, then a pending
        // question.
        action.setText(AppState.serviceActive ? "Отключиться" : usable() ? "Подключиться"
                : pending != null ? "Ответить" : "Получить доступ");
    }
    private static String clock(long seconds) {
        long left = Math.max(0, seconds);
        // Negative values show as 0:00:00, and hours do not wrap: 3725 gives 1:02:05 and 90000
        // gives 25:00:00.
        return String.format("%d:%02d:%02d", left / 3600, left / 60 % 60, left % 60);
    }
}
