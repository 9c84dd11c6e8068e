package kafka.network;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.apache.kafka.common.requests.RequestContext;
import org.apache.kafka.common.utils.Time;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Debug-only access breadcrumbs for requests on internal
 * (non-EXTERNAL) listeners.
 *
 * <p>Lifecycle:
 * <ul>
 *   <li>One {@code LOG.debug} line per {@code (listener, clientId, remoteHost, principal)}
 *       seen on a non-EXTERNAL listener. Enable with an entry such as
 *       {@code kafka.audit.InternalListenerAccess=DEBUG} in the logging
 *       configuration to surface the breadcrumb.</li>
 *   <li>Dedup map is a process-wide {@link ConcurrentHashMap} keyed by
 *       {@code (listenerName, clientId, remoteHost.getHostAddress(), principal)}
 *       holding the {@code Time.nanoseconds()} of the last emission; each call to
 *       {@link #maybeLog} re-emits only if the prior entry is older than
 *       {@link #RELOG_INTERVAL_NANOS} (1 hour).</li>
 *   <li>{@link #maybeLog} short-circuits when {@code LOG.isDebugEnabled()} is
 *       false; in that case it also clears the map so re-enabling debug does
 *       not replay a stale first-touch set.</li>
 * </ul>
 */
public final class InternalListenerAccessLogger {

    /** Logger name; pinned so operators can configure this log line explicitly. */
    public static final String LOGGER_NAME = "kafka.audit.InternalListenerAccess";

    /**
     * The logger is looked up by LOGGER_NAME rather than by class, so only that name controls this
     * output.
     */
    private static final Logger LOG = LoggerFactory.getLogger(LOGGER_NAME);

    // Listeners whose names start with this prefix (case-insensitive) are considered
    // "external" and are excluded from InternalListenerAccess logging.
    private static final String EXTERNAL_LISTENER_NAME_PREFIX = "EXTERNAL";

    // 1-hour re-emit window for the same key.
    private static final long RELOG_INTERVAL_NANOS = TimeUnit.HOURS.toNanos(1);

    // Soft ceiling for the dedup map; when reached the map is cleared and
    // started over rather than evicting entries one by one.
    static final int MAX_ENTRIES = 16_384;

    /**
     * A record supplies value-based equals and hashCode, which the dedup map needs for its keys.
     */
    private record AccessKey(String listener, String clientId, String remoteHost, String principal) {}

    // Singleton dedup map. Not configurable at runtime — the feature is debug-only
    // and only gated by SLF4J's level check.
    private static final ConcurrentHashMap<AccessKey, Long> LAST_LOGGED_NANOS = new ConcurrentHashMap<>();

    /**
     * Static utility; it is never instantiated.
     */
    private InternalListenerAccessLogger() {}

    /**
     * Emit at most one {@code LOG.debug} line per
     * {@code (listener, clientId, remoteHost, principal)} unless an identical
     * key was already logged within {@link #RELOG_INTERVAL_NANOS}.
     *
     * <p>Short-circuits when {@code LOG.isDebugEnabled()} is false. When the
     * logger is enabled, non-EXTERNAL listeners are emitted; EXTERNAL listeners
     * are filtered. On a debug-off → debug-on transition, the dedup map is
     * cleared by the disabled branch so the first record after re-enabling is
     * always emitted.
     */
    public static void maybeLog(RequestContext context, Time time) {
        if (!LOG.isDebugEnabled()) {
            // Clear only when the map is non-empty, so steady-state debug-off
            // callers don't churn the map.
            clearIfNonEmpty();
            return;
        }
        if (context == null) {
            return;
        }
        // Drop the record rather than emit `listener=null`.
        if (context.listenerName == null) {
            return;
        }
        String listenerName = context.listenerName.value();
        // Case-insensitive prefix match: "external_sasl" and "EXTERNAL2" are skipped, but
        // "MY_EXTERNAL" is logged.
        if (matchesExternalPrefix(listenerName)) {
            return;
        }
        AccessKey key = buildKey(listenerName, context);
        long now = time.nanoseconds();
        // The plain get is a read-only fast path for recently logged keys. The put below decides
        // emission atomically.
        Long prior = LAST_LOGGED_NANOS.get(key);
        if (insideTtl(prior, now)) {
            return;
        }
        // Only a brand-new key can trigger the overflow clear. Refreshing an expired existing key
        // never does.
        maybeClearOnOverflow(prior);
        Long priorAtomic = LAST_LOGGED_NANOS.put(key, now);
        if (shouldEmit(priorAtomic, now)) {
            // Emit at DEBUG. clientId and principal have control characters
            // replaced (see sanitize(String)) so they cannot inject CR/LF into
            // the message.
            LOG.debug(
                "listener={} clientId={} remoteHost={} principal={}",
                key.listener(),
                key.clientId(),
                key.remoteHost(),
                key.principal());
        }
    }

    // Clears the dedup map only when there is something to clear.
    private static void clearIfNonEmpty() {
        if (!LAST_LOGGED_NANOS.isEmpty()) {
            LAST_LOGGED_NANOS.clear();
        }
    }

    private static boolean matchesExternalPrefix(String listenerName) {
        // Returns false when the name is shorter than the prefix, so short names always count as
        // internal.
        return listenerName.regionMatches(true, 0, EXTERNAL_LISTENER_NAME_PREFIX, 0, EXTERNAL_LISTENER_NAME_PREFIX.length());
    }

    // Field projection into the dedup key. The principal is keyed by its
    // toString(). A missing header, clientId or principal is treated as an
    // empty string.
    private static AccessKey buildKey(String listenerName, RequestContext context) {
        return new AccessKey(
            listenerName,
            // clientId and the principal are sanitised (control characters
            // replaced with '?'), so they can never contain CR/LF and can be
            // passed as SLF4J `{}` arguments without further work.
            sanitize(clientIdOf(context)),
            remoteHostOf(context),
            sanitize(principalOf(context)));
    }

    private static String clientIdOf(RequestContext context) {
        // Coalesce a missing header or clientId to "" so the key never carries null.
        if (context.header == null) {
            return "";
        }
        String id = context.header.clientId();
        return id == null ? "" : id;
    }

    private static String remoteHostOf(RequestContext context) {
        // Contexts without a client address are reported as "unknown".
        if (context.clientAddress == null) {
            return "unknown";
        }
        // getHostAddress returns the literal IP text without a reverse DNS lookup.
        return context.clientAddress.getHostAddress();
    }

    private static String principalOf(RequestContext context) {
        if (context.principal == null) {
            return "";
        }
        String s = context.principal.toString();
        // Guards against a principal whose toString() returns null, so the key never holds null.
        return s == null ? "" : s;
    }

    // ── buildKey() sanitizer ────────────────────────
    //
    // Replaces control chars (below 0x20, and 0x7F) such as CR/LF with '?';
    // every other char is preserved verbatim. Output length always equals
    // input length. An empty input is returned as is.
    private static String sanitize(String s) {
        if (s.isEmpty()) {
            return s;
        }
        StringBuilder out = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // Works per UTF-16 char, so surrogate pairs pass through unchanged. Example: "a\r\nb"
            // becomes "a??b".
            out.append(c >= 0x20 && c != 0x7F ? c : '?');
        }
        return out.toString();
    }

    // Predicates pulled out of maybeLog(), one per branch of the publish path.

    // Returns true when {@code prior} is within {@link #RELOG_INTERVAL_NANOS}
    // of {@code now} — i.e. we should suppress a re-emit.
    private static boolean insideTtl(Long prior, long now) {
        // Compares elapsed time by difference rather than absolute values, so a wrap of the
        // nanosecond counter does not break the check.
        return prior != null && (now - prior) < RELOG_INTERVAL_NANOS;
    }

    // Caps map memory: a new key arriving when the map holds MAX_ENTRIES
    // entries clears the whole map. Concurrent callers may then emit
    // duplicates of each other, which is acceptable for a debug log.
    private static void maybeClearOnOverflow(Long prior) {
        if (prior == null && LAST_LOGGED_NANOS.size() >= MAX_ENTRIES) {
            LAST_LOGGED_NANOS.clear();
        }
    }

    // Returns true when the publish path should emit. {@code priorAtomic == null}
    // means our put() installed a fresh entry — emit (when two threads both pass
    // the TTL check, only one of them sees null).
    // Otherwise emit only when the existing entry has aged past the TTL.
    private static boolean shouldEmit(Long priorAtomic, long now) {
        // The check uses >= while insideTtl uses <, so the two agree at the boundary: exactly one
        // hour later the line is emitted.
        return priorAtomic == null
                || (now - priorAtomic) >= RELOG_INTERVAL_NANOS;
    }

    // Test-only: clear the global dedup map between tests.
    static void resetForTest() {
        // Package-private so tests in the same package can reset shared static state.
        LAST_LOGGED_NANOS.clear();
    }
}
