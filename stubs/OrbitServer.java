/*
 * Stand-in for the app's API server, which can't be had here: the mobile API on
 * https://api.orbit.example/ (127.0.0.1:443 through stubs/hosts) on the JDK's own HTTPS server.
 * Run as `java stubs/OrbitServer.java <PKCS12 key store> <password>`; the build starts it.
 */
import com.sun.net.httpserver.*;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.*;
import java.util.*;
import java.util.regex.*;
import javax.net.ssl.*;

public class OrbitServer {
    record Challenge(int answer, long created) {}
    record Session(long expiresAt, String link) {}
    static final String BASE = "/api/vpn/mobile/v1/";
    static final Random random = new SecureRandom();
    static final Map<String, Challenge> challenges = new HashMap<>();
    /** A known device without a session maps to null. */
    static final Map<String, Session> devices = new HashMap<>();

    public static void main(String[] args) throws Exception {
        char[] password = args[1].toCharArray();
        KeyManagerFactory keys = KeyManagerFactory.getInstance("SunX509");
        keys.init(KeyStore.getInstance(new File(args[0]), password), password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        // With no executor every exchange runs on the one dispatcher thread: the maps need no locks.
        server.createContext(BASE, exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String auth = String.valueOf(exchange.getRequestHeaders().getFirst("Authorization"));
            String token = auth.startsWith("Bearer ") ? auth.substring(7) : "";
            boolean known = devices.containsKey(token);
            long now = System.currentTimeMillis() / 1000;
            String reply = "{\"ok\":true,\"version\":1,\"server_time\":" + now;
            int status = 200;
            switch (exchange.getRequestURI().getPath().substring(BASE.length())) {
                case "challenge" -> {
                    int a = 1 + random.nextInt(9), b = 1 + random.nextInt(9);
                    String id = UUID.randomUUID() + "";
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
                            token = UUID.randomUUID() + "";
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
    }
    /** No traffic passes through the stand-ins, so none of the 1 GiB is ever used. */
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
