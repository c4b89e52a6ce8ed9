/*
 * Routes session requests to one DatabaseUserQueue per database user, created lazily and sharing
 * the limits fixed at construction. Each queue reads the volatile closed flag through a supplier.
 * Closing the gate therefore rejects later acquires and fails waiting requests across all queues,
 * while leases already granted still release normally.
 */
package io.trino.plugin.greengagedb.module;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;

import io.airlift.log.Logger;

import java.io.Closeable;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

public class GreengageDbSessionGate
        implements Closeable
{
    private static final Logger log = Logger.get(GreengageDbSessionGate.class);

    private final int maxPerDatabaseUser;
    private final int maxPerTrinoUser;
    private final Map<String, DatabaseUserQueue> queues = new ConcurrentHashMap<>();
    private volatile boolean closed;

    public GreengageDbSessionGate(int maxPerDatabaseUser, int maxPerTrinoUser)
    {
        Preconditions.checkArgument(maxPerDatabaseUser >= 1,
                "maxPerDatabaseUser must be at least 1, was %s", maxPerDatabaseUser);
        this.maxPerDatabaseUser = maxPerDatabaseUser;
        // Example: limits 4 and 10 log this warning and use 4; 4 and 2 keep 2; 4 and 0 use 4.
        if (maxPerTrinoUser > maxPerDatabaseUser) {
            log.warn("greengagedb.connection-pool.max-per-trino-user is %s but the account budget is only %s; using %s",
                    maxPerTrinoUser, maxPerDatabaseUser, maxPerDatabaseUser);
        }
        // A non-positive per-Trino-user limit means the whole database user budget
        this.maxPerTrinoUser = maxPerTrinoUser <= 0
                ? maxPerDatabaseUser
                : Math.min(maxPerTrinoUser, maxPerDatabaseUser);
    }

    public CompletableFuture<SessionLease> acquire(String databaseUser, String trinoUser)
    {
        Objects.requireNonNull(databaseUser, "databaseUser is null");
        Objects.requireNonNull(trinoUser, "trinoUser is null");
        return queueFor(databaseUser).acquire(trinoUser);
    }

    @Override
    public void close()
    {
        // Set before the queues are drained, so a request either sees the flag in acquire or is
        // already queued and gets failed below.
        closed = true;
        for (DatabaseUserQueue queue : queues.values()) {
            queue.failQueued(new IllegalStateException(DatabaseUserQueue.CLOSED_MESSAGE));
        }
    }

    @VisibleForTesting
    int activeSessions(String databaseUser)
    {
        return queueFor(databaseUser).activeSessions();
    }

    @VisibleForTesting
    int queueDepth(String databaseUser)
    {
        return queueFor(databaseUser).queueDepth();
    }

    private DatabaseUserQueue queueFor(String databaseUser)
    {
        // The test accessors also go through computeIfAbsent, so they create an empty queue for an
        // unknown user.
        return queues.computeIfAbsent(databaseUser, key -> new DatabaseUserQueue(maxPerDatabaseUser, maxPerTrinoUser, () -> closed));
    }
}
