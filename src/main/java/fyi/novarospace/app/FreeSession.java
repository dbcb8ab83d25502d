/*
 * Immutable snapshot of a session parsed from JSON, with byte counts clamped at zero, that can say
 * whether it is still usable at a given server time.
 */
package fyi.novarospace.app;

import org.json.JSONObject;

final class FreeSession {
    final long expiresAt, limitBytes, usedBytes, observedAt;
    final String status, link;
    FreeSession(JSONObject value, long serverTime) {
        expiresAt = value.optLong("expires_at");
        limitBytes = Math.max(0, value.optLong("limit_bytes"));
        usedBytes = Math.max(0, value.optLong("used_bytes"));
        status = value.optString("status", "unknown");
        link = value.optString("link", "");
        observedAt = serverTime;
    }
    /**
     * Never negative: a limit of 100 with 150 used gives 0, not -50, so usable treats it as
     * exhausted.
     */
    long remaining() { return Math.max(0, limitBytes - usedBytes); }
    boolean usable(long serverTime) {
        return "active".equals(status) && serverTime < expiresAt && remaining() > 0 && !link.isEmpty();
    }
    @Override public String toString() { return "FreeSession[redacted]"; }
}
