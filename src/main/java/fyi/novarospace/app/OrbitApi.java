/*
 * Talks to a mobile JSON API over HTTPS POST and persists the device token and the last session
 * through SecureStore. The constructor restores any saved token and session. challenge, refresh,
 * issue and revoke each hold the object lock and go through call, which sends the stored bearer
 * token, validates the reply, records the server time and saves any new device token. refresh,
 * issue and revoke then pass the reply to apply, which replaces the cached session and writes it
 * with its server time. A 401 from any request wipes all saved state.
 */
package fyi.novarospace.app;

import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

final class OrbitApi {
    private static final String BASE = "https://api.orbit.example/api/vpn/mobile/v1/";
    private final SecureStore store;
    private JSONObject saved;
    private volatile boolean authenticated;
    /**
     * The last server_time reply in seconds and the elapsedRealtime reading taken when it arrived;
     * now() extrapolates from this pair.
     */
    private volatile long serverSeconds;
    private volatile long observedElapsed;
    volatile FreeSession session;
    OrbitApi(SecureStore store) throws Exception {
        this.store = store;
        saved = store.read();
        authenticated = !saved.optString("device_token").isEmpty();
        JSONObject value = saved.optJSONObject("session");
        if (value != null) session = new FreeSession(value, saved.optLong("server_time"));
    }
    /**
     * Adds monotonic elapsed time to the last server time, so changes to the device clock do not
     * shift it: server 1000 seen 4500 ms ago gives 1000 + 4 = 1004. It falls back to the device
     * clock until the first successful call.
     */
    long now() {
        if (serverSeconds == 0) return System.currentTimeMillis() / 1000;
        return serverSeconds + (SystemClock.elapsedRealtime() - observedElapsed) / 1000;
    }
    boolean hasDevice() { return authenticated; }
    synchronized JSONObject challenge() throws Exception {
        return call("challenge", new JSONObject()).getJSONObject("challenge");
    }
    synchronized FreeSession refresh() throws Exception {
        // Without a device token, no request is sent and null is returned.
        if (!hasDevice()) return null;
        apply(call("session", new JSONObject()));
        return session;
    }
    /**
     * If the reply carries a device_token, call stores it before apply saves the session, so both
     * survive a restart.
     */
    synchronized FreeSession issue(String id, String answer) throws Exception {
        JSONObject body = new JSONObject().put("challenge_id", id).put("challenge_answer", answer);
        apply(call("issue", body));
        return session;
    }
    synchronized void revoke() throws Exception { apply(call("revoke", new JSONObject())); }
    private void apply(JSONObject response) throws Exception {
        JSONObject value = response.optJSONObject("session");
        // A reply without a session clears the cached one and saves JSON null; the constructor
        // then reads it back as no session.
        session = value == null ? null : new FreeSession(value, response.getLong("server_time"));
        saved.put("session", value == null ? JSONObject.NULL : value);
        saved.put("server_time", response.getLong("server_time"));
        store.write(saved);
    }
    private JSONObject call(String path, JSONObject body) throws Exception {
        HttpsURLConnection connection = (HttpsURLConnection)
                new URL(BASE + path).openConnection();
        try {
            connection.setRequestMethod("POST");
            // Redirects are not followed, so a 3xx reply surfaces as an ApiException with that
            // status.
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(10_000);
            connection.setReadTimeout(15_000);
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("Cache-Control", "no-store");
            connection.setRequestProperty("User-Agent", "NovaroSpace-Android/0.1.0");
            String token = saved.optString("device_token");
            if (!token.isEmpty()) {
                connection.setRequestProperty("Authorization", "Bearer " + token);
            }
            connection.setDoOutput(true);
            byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
            // The declared length is the UTF-8 byte count, not the character count, so non-ASCII
            // bodies are sized correctly.
            connection.setFixedLengthStreamingMode(bytes.length);
            try (OutputStream output = connection.getOutputStream()) {
                output.write(bytes);
            }
            int status = connection.getResponseCode();
            if (status != 200) {
                // An unauthorized response drops the stored device token and session
                if (status == 401) {
                    saved = new JSONObject();
                    authenticated = false;
                    session = null;
                    store.write(saved);
                }
                // Every non-200 status, including 401 after the wipe, is reported with its code so
                // message() can choose a text.
                throw new ApiException(status);
            }
            try (InputStream input = connection.getInputStream();
                 ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[4096];
                int read;
                while ((read = input.read(buffer)) != -1) {
                    // Caps the body at 64 KiB: any read that would take the total past 65536 bytes
                    // aborts as 502 before those bytes are copied.
                    if (output.size() + read > 64 * 1024) throw new ApiException(502);
                    output.write(buffer, 0, read);
                }
                // Malformed JSON throws JSONException rather than ApiException, so message() gives
                // the connectivity text for it.
                JSONObject value = new JSONObject(output.toString(StandardCharsets.UTF_8.name()));
                // Only replies with ok true and version 1 are accepted; anything else is reported
                // as 502.
                if (!value.optBoolean("ok") || value.optInt("version") != 1) {
                    throw new ApiException(502);
                }
                // getLong throws if server_time is missing, so every accepted reply must carry it,
                // and apply depends on the same field.
                serverSeconds = value.getLong("server_time");
                observedElapsed = SystemClock.elapsedRealtime();
                // A token in any reply replaces the stored one and is written at once, even though
                // apply writes the same object again afterwards.
                if (value.has("device_token")) {
                    saved.put("device_token", value.getString("device_token"));
                    store.write(saved);
                    authenticated = true;
                }
                return value;
            }
        } finally {
            // Runs on every path, including thrown errors, so no connection is left open.
            connection.disconnect();
        }
    }
    /**
     * ApiException statuses 400, 401, 404 and 429 get specific texts, and any other status
     * (including the 502 raised above) gets a generic one. Any other exception gets a connectivity
     * text.
     */
    static String message(Exception error) {
        if (!(error instanceof ApiException)) return "Не удалось связаться с сервером. Проверьте интернет и повторите.";
        return switch (((ApiException) error).status) {
            case 400 -> "Проверка не пройдена или устарела. Попробуйте новый пример.";
            case 401 -> "Доступ приложения истёк. Получите его снова.";
            case 404 -> "Мобильный API пока недоступен. Повторите позже.";
            case 429 -> "Слишком много попыток. Подождите и попробуйте позже.";
            default -> "Сервис временно недоступен. Попробуйте ещё раз.";
        };
    }
    static final class ApiException extends Exception {
        final int status;
        ApiException(int status) { super("API request failed"); this.status = status; }
    }
}
