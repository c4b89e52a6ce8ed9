/*
 * Buffers row blocks in an unbounded queue and uses a byte count against maxBytes to apply
 * backpressure through futures. add queues the block even when the limit is passed, and then
 * returns a pending future shared by all producers that went over. release subtracts a consumed
 * block's bytes and completes that future once the total is back at or below the limit. fail
 * completes it exceptionally and makes every later add fail. Wait counts and total time spent full
 * are tracked.
 */
package io.trino.plugin.greengagedb.gpfdist.stream;

import java.util.Objects;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

public class RowBuffer
{
    /**
     * One completed future is returned to every add that stays within the limit, to avoid a new
     * object per call.
     */
    private static final CompletableFuture<Void> NOT_FULL = CompletableFuture.completedFuture(null);

    private final BlockingQueue<RowBlock> queue = new LinkedBlockingQueue<>();
    private final long maxBytes;
    private final AtomicLong bufferedBytes;
    private final AtomicLong waitNanos;
    private final AtomicLong putWaits;
    private final Object lock;
    /**
     * Non-null only while the buffer is over its limit; guarded by lock.
     */
    private CompletableFuture<Void> full;
    private long fullSinceNanos;
    private volatile Throwable failure;

    public RowBuffer(long maxBytes)
    {
        this.maxBytes = maxBytes;
        this.bufferedBytes = new AtomicLong();
        this.waitNanos = new AtomicLong();
        this.putWaits = new AtomicLong();
        this.lock = new Object();
    }

    public CompletableFuture<Void> add(RowBlock block)
    {
        Throwable failed = failure;
        if (failed != null) {
            return CompletableFuture.failedFuture(failed);
        }

        queue.add(block);
        long buffered = bufferedBytes.addAndGet(block.length());
        // Example: maxBytes 100, 80 buffered, a 30-byte block gives 110, so the caller must wait
        // even though the block is already queued.
        if (buffered <= maxBytes) {
            return NOT_FULL;
        }

        synchronized (lock) {
            // Checked again under the lock because a release may have brought the total down since
            // the check above.
            if (bufferedBytes.get() <= maxBytes) {
                return NOT_FULL;
            }
            if (failure != null) {
                return CompletableFuture.failedFuture(failure);
            }
            // Producers that go over together share one future, and fullSinceNanos marks when the
            // full period began.
            if (full == null) {
                full = new CompletableFuture<>();
                fullSinceNanos = System.nanoTime();
            }
            // Counts every add that received the pending future, even when several share one.
            putWaits.incrementAndGet();
            return full;
        }
    }

    public RowBlock poll(long timeoutMillis)
            throws InterruptedException
    {
        // Returns null if no block arrives within the timeout.
        return queue.poll(timeoutMillis, TimeUnit.MILLISECONDS);
    }

    public void release(RowBlock block)
    {
        Objects.requireNonNull(block, "block is null");
        // While the total stays above maxBytes, the pending future is left as it is.
        if (bufferedBytes.addAndGet(-block.length()) <= maxBytes) {
            releaseProducers(null);
        }
    }

    public boolean isEmpty()
    {
        return queue.isEmpty();
    }

    public void fail(Throwable throwable)
    {
        Objects.requireNonNull(throwable, "throwable is null");
        synchronized (lock) {
            // Only the first failure is kept; later calls still wake any waiters with their own
            // throwable.
            if (failure == null) {
                failure = throwable;
            }
        }
        releaseProducers(throwable);
    }

    public long bufferedBytes()
    {
        return bufferedBytes.get();
    }

    public long getPutWaits()
    {
        return putWaits.get();
    }

    public long getWaitMillis()
    {
        return waitNanos.get() / 1_000_000L;
    }

    private void releaseProducers(Throwable throwable)
    {
        CompletableFuture<Void> released;
        synchronized (lock) {
            released = full;
            full = null;
            if (released != null) {
                // Adds the length of one full period, from first overflow to release.
                waitNanos.addAndGet(System.nanoTime() - fullSinceNanos);
            }
        }
        if (released == null) {
            return;
        }
        // The future is completed outside the lock so its callbacks do not run while the lock is
        // held.
        if (throwable == null) {
            released.complete(null);
        }
        else {
            released.completeExceptionally(throwable);
        }
    }
}
