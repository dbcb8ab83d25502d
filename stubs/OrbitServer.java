/*
 * Stand-in for the app's API server, which can't be had here: the mobile API on
 * https://api.orbit.example/ (127.0.0.1:443 through stubs/hosts), served by the JDK's own HTTPS
 * server. Run as `java stubs/OrbitServer.java <PKCS12 key store> <password>`; the build starts it.
 */
import com.sun.net.httpserver.*;
import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.*;
import java.util.concurrent.ThreadLocalRandom;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.net.ssl.*;

public class OrbitServer {
    record Challenge(int answer, long created) {}
    record Session(long expiresAt, String link) {}
    static final String BASE = "/api/vpn/mobile/v1/";
    static final Map<String, Challenge> challenges = new HashMap<>();
    /** Device token to its session; a known device without a session maps to null. */
    static final Map<String, Session> devices = new HashMap<>();

    public static void main(String[] args) throws Exception {
        char[] password = args[1].toCharArray();
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (FileInputStream input = new FileInputStream(args[0])) { store.load(input, password); }
        KeyManagerFactory keys = KeyManagerFactory.getInstance("SunX509");
        keys.init(store, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        // Without an executor every exchange runs on the one dispatcher thread, so the maps
        // need no locks.
        server.createContext(BASE, exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String auth = exchange.getRequestHeaders().getFirst("Authorization");
            String token = auth != null && auth.startsWith("Bearer ") ? auth.substring(7) : "";
            boolean known = devices.containsKey(token);
            long now = System.currentTimeMillis() / 1000;
            String reply = "{\"ok\":true,\"version\":1,\"server_time\":" + now;
            int status = 200;
            switch (exchange.getRequestURI().getPath().substring(BASE.length())) {
                case "challenge" -> {
                    Random random = ThreadLocalRandom.current();
                    int a = random.nextInt(1, 10), b = random.nextInt(1, 10);
                    String id = UUID.randomUUID().toString();
                    challenges.put(id, new Challenge(a + b, now));
                    reply += ",\"challenge\":{\"id\":\"" + id + "\",\"question\":\"" + a + " + " + b + "\"}";
                }
                case "issue" -> {
                    // One try each: the challenge goes whatever the answer.
                    Challenge challenge = challenges.remove(field(body, "challenge_id"));
                    if (challenge == null || now - challenge.created > 300
                            || !String.valueOf(challenge.answer).equals(field(body, "challenge_answer"))) {
                        status = 400;
                    } else {
                        if (!known) {
                            token = UUID.randomUUID().toString();
                            reply += ",\"device_token\":\"" + token + "\"";
                        }
                        devices.put(token, new Session(now + 3600, "orbit://" + UUID.randomUUID() + "@api.orbit.example:443"));
                        reply += session(devices.get(token), now);
                    }
                }
                case "session" -> {
                    if (known) reply += session(devices.get(token), now); else status = 401;
                }
                case "revoke" -> {
                    if (known) devices.put(token, null); else status = 401;
                }
                default -> status = 404;
            }
            byte[] bytes = (reply + "}").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status, status == 200 ? bytes.length : -1);
            if (status == 200) exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        System.out.println("OrbitServer listening on 127.0.0.1:443");
    }
    /** No traffic passes through the stand-ins, so nothing is ever used of the 1 GiB allowance. */
    static String session(Session session, long now) {
        if (session == null) return "";
        return ",\"session\":{\"status\":\"" + (now < session.expiresAt ? "active" : "expired")
                + "\",\"expires_at\":" + session.expiresAt + ",\"limit_bytes\":1073741824,\"used_bytes\":0,\"link\":\""
                + session.link + "\"}";
    }
    /** A string member of the request's flat JSON object; null when it is missing. */
    static String field(String json, String name) {
        Matcher match = Pattern.compile("\"" + name + "\"\\s*:\\s*\"([^\"]*)\"").matcher(json);
        return match.find() ? match.group(1) : null;
    }
}
