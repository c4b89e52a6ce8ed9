/*
 * Holds one granted session slot for a Trino user in a DatabaseUserQueue. The atomic closed flag
 * makes the release happen at most once, whichever of close or releaseInto runs first. close
 * completes the resulting grants itself, while releaseInto adds them to the caller's pending
 * deque.
 */
package io.trino.plugin.greengagedb.module;

import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;

public final class SessionLease
        implements AutoCloseable
{
    private final DatabaseUserQueue queue;
    private final String trinoUser;
    private final AtomicBoolean closed = new AtomicBoolean();

    SessionLease(DatabaseUserQueue queue, String trinoUser)
    {
        this.queue = Objects.requireNonNull(queue, "queue is null");
        this.trinoUser = Objects.requireNonNull(trinoUser, "trinoUser is null");
    }

    @Override
    public void close()
    {
        if (closed.compareAndSet(false, true)) {
            queue.release(trinoUser);
        }
    }

    void releaseInto(Deque<SessionGrant> pending)
    {
        if (closed.compareAndSet(false, true)) {
            List<SessionGrant> freed = new ArrayList<>();
            queue.releaseInto(trinoUser, freed);
            pending.addAll(freed);
        }
    }
}
