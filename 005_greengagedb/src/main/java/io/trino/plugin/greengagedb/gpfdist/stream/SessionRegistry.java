/*
 * Keeps one StreamingSession per SessionKey, creating it on the first acquire with the configured
 * sizes, connection limit and timeouts, and reusing it afterwards. Sessions in CLOSED or FAILED
 * state are swept out on each acquire, get and cleanupClosed. Removed or swept keys are remembered
 * with a timestamp so that isRecentlyClosed can report them until the remembered time runs out.
 */
package io.trino.plugin.greengagedb.gpfdist.stream;

import io.airlift.log.Logger;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

public class SessionRegistry
{
    private static final Logger log = Logger.get(SessionRegistry.class);

    private final Map<SessionKey, StreamingSession> sessions = new ConcurrentHashMap<>();
    private final Map<SessionKey, Long> recentlyClosedSessions = new ConcurrentHashMap<>();
    private final long bufferBytes;
    private final long blockBytes;
    private final int maxConnections;
    private final long connectTimeoutMillis;
    private final long idleTimeoutMillis;
    private final long recentlyClosedTtlMillis;

    public SessionRegistry(
            long bufferBytes,
            long blockBytes,
            int maxConnections,
            long connectTimeoutMillis,
            long idleTimeoutMillis)
    {
        this.bufferBytes = bufferBytes;
        this.blockBytes = blockBytes;
        this.maxConnections = maxConnections;
        this.connectTimeoutMillis = connectTimeoutMillis;
        this.idleTimeoutMillis = idleTimeoutMillis;
        // The larger of the two timeouts, at least one second: connect 30000 and idle 5000 give
        // 30000, and both zero give 1000.
        this.recentlyClosedTtlMillis = Math.max(1_000L, Math.max(connectTimeoutMillis, idleTimeoutMillis));
    }

    public StreamingSession acquire(SessionKey key, CsvOptions options)
    {
        cleanupTerminalSessions();
        // compute runs atomically per key, so concurrent acquires for one key end up with the same
        // session.
        return sessions.compute(key, (k, existing) -> {
            if (existing != null) {
                log.debug("Reusing streaming session %s", key);
                // If the options do not match and this throws, the exception leaves compute and
                // the existing mapping stays unchanged.
                existing.validateOptions(options);
                return existing;
            }

            log.debug("Creating streaming session %s options=%s bufferBytes=%s blockBytes=%s maxConnections=%s connectTimeout=%s ms idleTimeout=%s ms",
                    key,
                    options,
                    bufferBytes,
                    blockBytes,
                    maxConnections,
                    connectTimeoutMillis,
                    idleTimeoutMillis);

            return new StreamingSession(
                    k,
                    options,
                    bufferBytes,
                    blockBytes,
                    maxConnections,
                    connectTimeoutMillis,
                    idleTimeoutMillis,
                    () -> remove(k));
        });
    }

    public Optional<StreamingSession> get(SessionKey key)
    {
        cleanupTerminalSessions();
        return Optional.ofNullable(sessions.get(key));
    }

    public void cleanupClosed()
    {
        cleanupTerminalSessions();
    }

    private void cleanupTerminalSessions()
    {
        long now = System.currentTimeMillis();
        sessions.entrySet().removeIf(entry -> {
                StreamingSession.State state = entry.getValue().getState();
                if (state == StreamingSession.State.CLOSED || state == StreamingSession.State.FAILED) {
                    // Swept sessions are only unmapped and recorded, not closed again here.
                    recentlyClosedSessions.put(entry.getKey(), now);
                    return true;
                }
                return false;
            });
        cleanupRecentlyClosed();
    }

    /**
     * A key stays listed until its time runs out, even if acquire has created a new session for it
     * since.
     */
    public boolean isRecentlyClosed(SessionKey key)
    {
        cleanupRecentlyClosed();
        return recentlyClosedSessions.containsKey(key);
    }

    public void remove(SessionKey key)
    {
        // If the key is already gone, nothing happens, so a repeat call neither closes the session
        // twice nor refreshes its timestamp.
        StreamingSession session = sessions.remove(key);
        if (session != null) {
            recentlyClosedSessions.put(key, System.currentTimeMillis());
            session.close();
        }
    }

    private void cleanupRecentlyClosed()
    {
        long now = System.currentTimeMillis();
        // Expired entries are dropped lazily, only when some method runs this sweep.
        recentlyClosedSessions.entrySet().removeIf(entry -> now - entry.getValue() > recentlyClosedTtlMillis);
    }
}
