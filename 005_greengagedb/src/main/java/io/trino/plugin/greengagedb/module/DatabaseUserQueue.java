/*
 * Admits sessions for one database user, capping active sessions at maxPerDatabaseUser overall and
 * at maxPerTrinoUser for each Trino user. Requests wait in a FIFO deque per Trino user, and the
 * rotation deque picks among those users round-robin. Counters and queues change only while this
 * object's monitor is held. The resulting futures are completed after the monitor is released, so
 * their callbacks never run under the lock. Closing a SessionLease calls back into releaseInto,
 * which frees the slot and grants it to the next eligible waiter.
 */
package io.trino.plugin.greengagedb.module;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.function.BooleanSupplier;

final class DatabaseUserQueue
{
    static final String CLOSED_MESSAGE = "GreengageDB session gate is closed";

    private final int maxPerDatabaseUser;
    private final int maxPerTrinoUser;
    private final BooleanSupplier gateClosed;
    /**
     * Only Trino users with waiters have a deque here, and each such user appears exactly once in
     * rotation.
     */
    private final Map<String, Deque<SessionWaiter>> waiters = new HashMap<>();
    private final Map<String, Integer> activeByTrinoUser = new HashMap<>();
    private final Deque<String> rotation = new ArrayDeque<>();

    private int activeSessions;

    DatabaseUserQueue(int maxPerDatabaseUser, int maxPerTrinoUser, BooleanSupplier gateClosed)
    {
        this.maxPerDatabaseUser = maxPerDatabaseUser;
        this.maxPerTrinoUser = maxPerTrinoUser;
        this.gateClosed = Objects.requireNonNull(gateClosed, "gateClosed is null");
    }

    CompletableFuture<SessionLease> acquire(String trinoUser)
    {
        List<SessionGrant> grants = new ArrayList<>();
        SessionWaiter waiter;
        synchronized (this) {
            // Checked under the same lock failQueued takes, so a request is either rejected here
            // or already enqueued where a later failQueued will find it.
            if (gateClosed.getAsBoolean()) {
                return CompletableFuture.failedFuture(new IllegalStateException(CLOSED_MESSAGE));
            }
            waiter = new SessionWaiter(trinoUser);
            enqueue(waiter);
            grantWaiting(grants);
        }
        completeGrants(grants);
        return waiter.future();
    }

    void failQueued(Throwable throwable)
    {
        List<SessionWaiter> abandoned = new ArrayList<>();
        synchronized (this) {
            waiters.values().forEach(abandoned::addAll);
            waiters.clear();
            rotation.clear();
        }
        for (SessionWaiter waiter : abandoned) {
            waiter.future().completeExceptionally(throwable);
        }
    }

    synchronized int activeSessions()
    {
        return activeSessions;
    }

    synchronized int queueDepth()
    {
        return waiters.values().stream().mapToInt(Deque::size).sum();
    }

    void release(String trinoUser)
    {
        List<SessionGrant> grants = new ArrayList<>();
        releaseInto(trinoUser, grants);
        completeGrants(grants);
    }

    void releaseInto(String trinoUser, List<SessionGrant> grants)
    {
        synchronized (this) {
            if (activeSessions > 0) {
                activeSessions--;
            }
            // Returning null from compute removes the key, so a count of 1 drops the entry and an
            // absent entry stays absent.
            activeByTrinoUser.compute(trinoUser, (user, active) -> active != null && active > 1 ? active - 1 : null);
            grantWaiting(grants);
        }
    }

    // Completes grants outside the lock; a grant whose waiter is already gone gives its lease back,
    // which may in turn produce further grants.
    private static void completeGrants(List<SessionGrant> grants)
    {
        Deque<SessionGrant> pending = new ArrayDeque<>(grants);
        while (!pending.isEmpty()) {
            SessionGrant grant = pending.poll();
            boolean completed = false;
            try {
                completed = grant.waiter().future().complete(grant.lease());
            }
            finally {
                // Also reached if complete throws; releaseInto appends any grants the freed slot
                // produces to pending, so this loop completes them instead of a recursive call.
                if (!completed) {
                    grant.lease().releaseInto(pending);
                }
            }
        }
    }

    private void enqueue(SessionWaiter waiter)
    {
        Deque<SessionWaiter> queue = waiters.get(waiter.trinoUser());
        if (queue == null) {
            queue = new ArrayDeque<>();
            waiters.put(waiter.trinoUser(), queue);
            rotation.add(waiter.trinoUser());
        }
        queue.add(waiter);
    }

    private void grantWaiting(List<SessionGrant> grants)
    {
        // Stops at the database-user cap or when pollNextWaiter finds no eligible waiter,
        // whichever comes first.
        while (activeSessions < maxPerDatabaseUser) {
            SessionWaiter next = pollNextWaiter();
            if (next == null) {
                return;
            }
            grants.add(grant(next));
        }
    }

    // Round-robin over Trino users, skipping users that already hold their per-user maximum
    private SessionWaiter pollNextWaiter()
    {
        // Visits each rotation entry at most once per call, so users parked at their limit cannot
        // spin forever. Example with rotation [A, B], A holding two waiters, B one, and a per-user
        // limit of 1: the first call returns A's head and leaves [B, A], the second returns B and
        // drops it, and the third re-parks A and returns null.
        for (int candidates = rotation.size(); candidates > 0; candidates--) {
            String trinoUser = rotation.poll();
            Deque<SessionWaiter> queue = waiters.get(trinoUser);
            // Only abandoned waiters at the head are dropped; ones deeper in the deque stay until
            // they reach the head, and queueDepth still counts them.
            discardAbandoned(queue);
            if (queue == null || queue.isEmpty()) {
                waiters.remove(trinoUser);
                continue;
            }
            // The user goes back to the tail and is retried after the other users once one of its
            // sessions is released.
            if (activeByTrinoUser.getOrDefault(trinoUser, 0) >= maxPerTrinoUser) {
                rotation.add(trinoUser);
                continue;
            }
            SessionWaiter waiter = queue.poll();
            if (queue.isEmpty()) {
                waiters.remove(trinoUser);
            }
            else {
                rotation.add(trinoUser);
            }
            return waiter;
        }
        return null;
    }

    private void discardAbandoned(Deque<SessionWaiter> queue)
    {
        if (queue == null) {
            return;
        }
        while (!queue.isEmpty() && queue.peek().future().isDone()) {
            queue.poll();
        }
    }

    private SessionGrant grant(SessionWaiter waiter)
    {
        activeSessions++;
        activeByTrinoUser.merge(waiter.trinoUser(), 1, Integer::sum);
        return new SessionGrant(waiter, new SessionLease(this, waiter.trinoUser()));
    }
}
