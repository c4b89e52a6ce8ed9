/*
 * Buffers row blocks from one producer and hands each block to one of the connected reader
 * connections, then signals end of stream to all of them. The producer calls offer to add blocks
 * to a RowBuffer, and a single dispatcher thread polls that buffer and enqueues each block on one
 * reader chosen round-robin. Once markProducerDone has been called and the buffer is empty, the
 * session moves to FINISHING and sends an empty last block to every reader. It completes when
 * every tracked connection's completion is done. A failure, a timeout or close stops the
 * dispatcher, closes all connections and settles the completion future, and timing and byte
 * counters feed a summary log line.
 */
package io.trino.plugin.greengagedb.gpfdist.stream;

import io.airlift.log.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

public class StreamingSession
{
    private static final Logger log = Logger.get(StreamingSession.class);
    /**
     * Serves both as the buffer poll timeout and as the timeout of each enqueue attempt, so a
     * blocked dispatcher rechecks the flags and timeouts roughly every 100 ms.
     */
    private static final long ENQUEUE_TIMEOUT_MILLIS = 100;

    private final SessionKey key;
    private final CsvOptions options;
    private final RowBuffer buffer;
    private final ExecutorService dispatcherExecutor;
    /**
     * Guarded by synchronizing on the list itself; callers copy a snapshot under the lock and work
     * on connections outside it.
     */
    private final List<ConnectionContext> connections = new ArrayList<>();
    private final CompletableFuture<Void> completion = new CompletableFuture<>();
    private final AtomicBoolean producerDone = new AtomicBoolean(false);
    /**
     * Together with closed, set once via compareAndSet so the cleanup in fail and close runs at
     * most once each.
     */
    private final AtomicBoolean failed = new AtomicBoolean(false);
    private final AtomicBoolean closed = new AtomicBoolean(false);
    /**
     * Grows on every dispatch attempt; Math.floorMod keeps the chosen index non-negative even
     * after the int wraps around.
     */
    private final AtomicInteger rrIndex = new AtomicInteger();
    private final int maxConnections;
    private final long connectTimeoutMillis;
    private final long idleTimeoutMillis;
    private final Runnable onClose;
    private final long createdNanos = System.nanoTime();
    /**
     * The milestone timestamps use zero to mean "not reached yet". They are set only on their
     * first occurrence via compareAndSet(0, ...) and are reported as -1 while still zero.
     */
    private final AtomicLong firstConnectionNanos = new AtomicLong();
    private final AtomicLong firstDispatchNanos = new AtomicLong();
    private final AtomicLong producerDoneNanos = new AtomicLong();
    private final AtomicLong finishingNanos = new AtomicLong();
    private final AtomicLong completionNanos = new AtomicLong();
    private final AtomicLong offeredBlocks = new AtomicLong();
    private final AtomicLong offeredBytes = new AtomicLong();
    private final AtomicLong dispatchedBlocks = new AtomicLong();
    private final AtomicLong dispatchedBytes = new AtomicLong();

    /**
     * Wall-clock time of the last offer, connect, dispatch, broadcast or write progress; both the
     * connect and idle timeouts are measured from it.
     */
    private volatile long lastActivityMillis = System.currentTimeMillis();
    private volatile long lastNoReaderLogMillis = lastActivityMillis;
    private volatile State state = State.ACTIVE;

    public StreamingSession(
            SessionKey key,
            CsvOptions options,
            long bufferBytes,
            long blockBytes,
            int maxConnections,
            long connectTimeoutMillis,
            long idleTimeoutMillis,
            Runnable onClose)
    {
        this.key = Objects.requireNonNull(key, "key is null");
        this.options = Objects.requireNonNull(options, "options is null");
        this.buffer = new RowBuffer(bufferBytes);
        // A single daemon thread runs the dispatcher loop, so blocks are dispatched one at a time
        // and this thread does not keep the JVM alive.
        this.dispatcherExecutor = Executors.newSingleThreadExecutor(r -> {
            Thread t = new Thread(r);
            t.setName("gpfdist-stream-dispatch-" + key.hashCode());
            t.setDaemon(true);
            return t;
        });
        this.maxConnections = maxConnections;
        this.connectTimeoutMillis = connectTimeoutMillis;
        this.idleTimeoutMillis = idleTimeoutMillis;
        // A null callback becomes a no-op so close can run it without checking.
        this.onClose = onClose == null ? () -> {} : onClose;
        // Dispatching starts as soon as the session is built, before any reader has connected.
        startDispatcher();
    }

    public SessionKey getKey()
    {
        return key;
    }

    public CsvOptions getOptions()
    {
        return options;
    }

    public State getState()
    {
        return state;
    }

    public long getOfferedBlocks()
    {
        return offeredBlocks.get();
    }

    public long getOfferedBytes()
    {
        return offeredBytes.get();
    }

    /**
     * Rejects a caller whose CSV options are not equal to those the session was created with.
     */
    public void validateOptions(CsvOptions newOptions)
    {
        if (!options.equals(newOptions)) {
            throw new IllegalArgumentException("CSV options mismatch for session " + key);
        }
    }

    /**
     * Counts the block as offered before handing it to the buffer, and returns the buffer's future
     * for the add. Offers are rejected once the session has left ACTIVE, including during
     * FINISHING.
     */
    public CompletableFuture<Void> offer(RowBlock block)
    {
        if (state != State.ACTIVE) {
            throw new IllegalStateException("Session not active");
        }
        markActivity();
        offeredBlocks.incrementAndGet();
        offeredBytes.addAndGet(block.length());
        return buffer.add(block);
    }

    public void releaseBlock(RowBlock block)
    {
        buffer.release(block);
    }

    /**
     * Only the first call records the timestamp. The flag lets the dispatcher start finishing once
     * the buffer has drained.
     */
    public void markProducerDone()
    {
        producerDoneNanos.compareAndSet(0, System.nanoTime());
        producerDone.set(true);
    }

    public CompletableFuture<Void> getCompletion()
    {
        return completion;
    }

    /**
     * The state and size checks and the add happen under one lock. A maxConnections of zero or
     * less means no limit; for example, with a limit of 2 and two readers attached, a third one
     * throws. The FINISHING state is captured under that same lock.
     */
    public void addConnection(ConnectionContext context)
    {
        final boolean finishingSession;
        synchronized (connections) {
            finishingSession = state == State.FINISHING;
            if (state == State.FAILED || state == State.CLOSED) {
                throw new IllegalStateException("Session not active: " + state);
            }
            if (maxConnections > 0 && connections.size() >= maxConnections) {
                throw new IllegalStateException("Too many connections for session " + key);
            }
            connections.add(context);
        }
        firstConnectionNanos.compareAndSet(0, System.nanoTime());
        log.debug("Streaming session %s connected (connections=%s)", key, connectionCount());
        if (finishingSession) {
            // A reader joining a finishing session only needs the end-of-stream marker
            try {
                // The broadcast of the end marker has already happened by this point, so the
                // marker is queued here directly.
                enqueueWithRetry(context, RowBlock.emptyLast());
            }
            catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                // An interrupted enqueue fails the whole session and skips the activity update.
                fail(e);
                return;
            }
        }
        markActivity();
    }

    /**
     * The first-write time is -1 when the reader never wrote; for example, a write 5,000,000 ns
     * after creation is logged as 5 ms.
     */
    public void removeConnection(ConnectionContext context)
    {
        synchronized (connections) {
            connections.remove(context);
        }
        long now = System.nanoTime();
        long firstWrite = context.getFirstWriteNanos();
        long firstWriteMillis = firstWrite == 0 ? -1 : (firstWrite - context.getCreatedNanos()) / 1_000_000;
        long totalMillis = (now - context.getCreatedNanos()) / 1_000_000;
        log.debug(
                "Streaming session %s disconnected (connections=%s, bytes=%s, firstWrite=%s ms, duration=%s ms)",
                key,
                connectionCount(),
                context.getBytesWritten(),
                firstWriteMillis,
                totalMillis);
        // The departing reader may have been the last one still incomplete, so finishing may now
        // be able to complete.
        tryCompleteAfterFinishing();
    }

    /**
     * Ignored once closed, or once a finishing session has already completed. Otherwise the first
     * failure wins: it sets FAILED, fails the completion future and the buffer, logs, and closes
     * the connections. This path does not set closed or run onClose; only close does.
     */
    public void fail(Throwable throwable)
    {
        if (closed.get() || state == State.CLOSED) {
            log.debug(throwable, "Ignoring failure for already closed streaming session %s", key);
            return;
        }
        if (state == State.FINISHING && completion.isDone()) {
            log.debug(throwable, "Ignoring late failure for completed finishing session %s", key);
            return;
        }
        if (failed.compareAndSet(false, true)) {
            log.warn(throwable, "Streaming session %s failed", key);
            state = State.FAILED;
            completion.completeExceptionally(throwable);
            completionNanos.compareAndSet(0, System.nanoTime());
            buffer.fail(throwable);
            logSummary("failed");
            closeSilently();
        }
    }

    public void close()
    {
        // Makes close idempotent; later calls return at once.
        if (!closed.compareAndSet(false, true)) {
            return;
        }
        state = State.CLOSED;
        completionNanos.compareAndSet(0, System.nanoTime());
        IllegalStateException closedFailure = new IllegalStateException("Streaming session " + key + " is closed");
        // Waiters on a session closed before it completed see it fail instead of waiting forever.
        completion.completeExceptionally(closedFailure);
        buffer.fail(closedFailure);
        logSummary("closed");
        closeSilently();
        try {
            onClose.run();
        }
        catch (RuntimeException e) {
            log.warn(e, "Failed to run onClose callback for session %s", key);
        }
    }

    private void closeSilently()
    {
        // shutdownNow interrupts the dispatcher thread, which breaks out of a blocking poll,
        // enqueue or sleep.
        dispatcherExecutor.shutdownNow();
        List<ConnectionContext> snapshot;
        synchronized (connections) {
            snapshot = List.copyOf(connections);
            // Clearing the list under the lock also makes isConnectionTracked false for every
            // reader, which ends any pending enqueueWithRetry.
            connections.clear();
        }
        for (ConnectionContext connection : snapshot) {
            try {
                connection.close();
            }
            catch (Exception e) {
                log.debug(e, "Failed to close connection for session %s", key);
            }
        }
    }

    private void startDispatcher()
    {
        dispatcherExecutor.submit(() -> {
            boolean finishingStarted = false;
            try {
                while (!closed.get() && !failed.get()) {
                    // Finishing begins only after the producer is done and the buffer is empty, so
                    // every buffered block is dispatched before the end marker goes out.
                    if (!finishingStarted && producerDone.get() && buffer.isEmpty()) {
                        finishingStarted = true;
                        state = State.FINISHING;
                        finishingNanos.compareAndSet(0, System.nanoTime());
                        // Reaches only the readers connected at this moment; addConnection covers
                        // those that join later.
                        broadcast(RowBlock.emptyLast());
                        tryCompleteAfterFinishing();
                        continue;
                    }
                    // While finishing, the dispatcher polls every 10 ms until all readers
                    // complete, and a timeout can fail the session.
                    if (finishingStarted) {
                        tryCompleteAfterFinishing();
                        if (completion.isDone() || closed.get()) {
                            close();
                            return;
                        }
                        checkTimeouts();
                        Thread.sleep(10);
                        continue;
                    }
                    // The bounded poll lets the loop recheck the flags and timeouts when no data
                    // arrives.
                    RowBlock block = buffer.poll(ENQUEUE_TIMEOUT_MILLIS);
                    if (block == null) {
                        checkTimeouts();
                        continue;
                    }
                    dispatch(block);
                }
            }
            catch (InterruptedException e) {
                // This is the expected exit after shutdownNow; the interrupt flag is restored and
                // the loop ends quietly.
                Thread.currentThread().interrupt();
            }
            catch (Exception e) {
                fail(e);
            }
        });
    }

    /**
     * Retries until one reader accepts the block. If the chosen reader was removed or the enqueue
     * gave up, the loop picks the next reader. For example, with 3 readers and idx 7, floorMod(7,
     * 3) = 1 selects the second reader.
     */
    private void dispatch(RowBlock block)
            throws InterruptedException
    {
        while (!closed.get() && !failed.get() && state == State.ACTIVE) {
            List<ConnectionContext> snapshot = waitForConnections();
            if (snapshot.isEmpty()) {
                // An empty snapshot means waiting ended through a timeout failure or an interrupt,
                // so the block is returned to the buffer.
                buffer.release(block);
                return;
            }
            firstDispatchNanos.compareAndSet(0, System.nanoTime());
            // Round-robin over the currently connected readers
            int idx = rrIndex.getAndIncrement();
            ConnectionContext target = snapshot.get(Math.floorMod(idx, snapshot.size()));
            if (enqueueWithRetry(target, block)) {
                dispatchedBlocks.incrementAndGet();
                dispatchedBytes.addAndGet(block.length());
                markActivity();
                return;
            }
        }
        // Reached when the session closed, failed or left ACTIVE while the block was still unsent.
        buffer.release(block);
    }

    /**
     * Spins every 10 ms until a reader appears and logs at most once every 5 s. It fails the
     * session once connectTimeout has passed since the last activity; for example, with 30000 ms
     * and activity 30001 ms ago, the session fails. It returns an empty list on failure or
     * interrupt.
     */
    private List<ConnectionContext> waitForConnections()
    {
        while (true) {
            List<ConnectionContext> snapshot;
            synchronized (connections) {
                snapshot = List.copyOf(connections);
            }
            if (!snapshot.isEmpty()) {
                return snapshot;
            }
            long now = System.currentTimeMillis();
            if (now - lastNoReaderLogMillis > 5000) {
                long waitedMillis = now - lastActivityMillis;
                log.debug(
                        "Streaming session %s waiting for readers (elapsed=%s ms, connectTimeout=%s ms, idleTimeout=%s ms)",
                        key,
                        waitedMillis,
                        connectTimeoutMillis,
                        idleTimeoutMillis);
                lastNoReaderLogMillis = now;
            }
            if (connectTimeoutMillis > 0 && System.currentTimeMillis() - lastActivityMillis > connectTimeoutMillis) {
                fail(new IllegalStateException("No readers connected within " + connectTimeoutMillis + " ms for session " + key));
                return List.of();
            }
            try {
                Thread.sleep(10);
            }
            catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return List.of();
            }
        }
    }

    /**
     * Sends the same block to each connected reader in turn. A reader whose enqueue gives up is
     * skipped without error.
     */
    private void broadcast(RowBlock block)
            throws InterruptedException
    {
        List<ConnectionContext> snapshot;
        synchronized (connections) {
            snapshot = List.copyOf(connections);
        }
        for (ConnectionContext connection : snapshot) {
            enqueueWithRetry(connection, block);
        }
        markActivity();
    }

    /**
     * Lets readers report write progress so the idle timeout does not fire while they are still
     * consuming.
     */
    public void markWriteProgress()
    {
        markActivity();
    }

    /**
     * Repeats bounded enqueue attempts until one succeeds. It returns false once the connection is
     * no longer tracked or the session is closed or failed. Between attempts it checks the
     * timeouts, which can fail the session and so end the loop.
     */
    private boolean enqueueWithRetry(ConnectionContext connection, RowBlock block)
            throws InterruptedException
    {
        while (!closed.get() && !failed.get()) {
            if (!isConnectionTracked(connection)) {
                return false;
            }
            if (connection.enqueue(block, ENQUEUE_TIMEOUT_MILLIS)) {
                return true;
            }
            checkTimeouts();
        }
        return false;
    }

    private boolean isConnectionTracked(ConnectionContext connection)
    {
        synchronized (connections) {
            return connections.contains(connection);
        }
    }

    /**
     * Runs only in FINISHING and may be called from both the dispatcher and removeConnection. With
     * no readers left, allMatch is true, so the session completes at once. A second caller finds
     * completion already complete and close already done.
     */
    private void tryCompleteAfterFinishing()
    {
        if (state != State.FINISHING) {
            return;
        }
        List<ConnectionContext> snapshot;
        synchronized (connections) {
            snapshot = List.copyOf(connections);
        }
        if (!snapshot.stream().allMatch(connection -> connection.getCompletion().isDone())) {
            return;
        }
        completion.complete(null);
        close();
    }

    /**
     * The connect timeout applies here only after the producer is done and no reader is attached,
     * while the idle timeout applies in every phase. For example, with an idle timeout of 60000 ms
     * and no activity for 60001 ms, the session fails.
     */
    private void checkTimeouts()
    {
        long now = System.currentTimeMillis();
        if (connectTimeoutMillis > 0 && !hasConnections() && producerDone.get()) {
            if (now - lastActivityMillis > connectTimeoutMillis) {
                fail(new IllegalStateException("No readers connected within " + connectTimeoutMillis + " ms for session " + key));
            }
        }
        if (idleTimeoutMillis > 0 && now - lastActivityMillis > idleTimeoutMillis) {
            fail(new IllegalStateException("Idle timeout exceeded for session " + key));
        }
    }

    private void markActivity()
    {
        lastActivityMillis = System.currentTimeMillis();
    }

    private int connectionCount()
    {
        synchronized (connections) {
            return connections.size();
        }
    }

    private boolean hasConnections()
    {
        synchronized (connections) {
            return !connections.isEmpty();
        }
    }

    /**
     * Reports each milestone in milliseconds since creation, with -1 for a milestone that was
     * never reached, together with the buffer's wait statistics.
     */
    private void logSummary(String reason)
    {
        long now = System.nanoTime();
        long totalMillis = (now - createdNanos) / 1_000_000;
        long firstConnMillis = toMillisSinceCreated(firstConnectionNanos.get());
        long firstDispatchMillis = toMillisSinceCreated(firstDispatchNanos.get());
        long producerDoneMillis = toMillisSinceCreated(producerDoneNanos.get());
        long finishingMillis = toMillisSinceCreated(finishingNanos.get());
        long completionMillis = toMillisSinceCreated(completionNanos.get());
        log.info(
                "gpfdist session %s %s: total=%s ms firstConn=%s ms firstDispatch=%s ms producerDone=%s ms finishing=%s ms completion=%s ms offered=%s blocks/%s bytes dispatched=%s blocks/%s bytes bufferWait=%s ms (%s waits)",
                key,
                reason,
                totalMillis,
                firstConnMillis,
                firstDispatchMillis,
                producerDoneMillis,
                finishingMillis,
                completionMillis,
                offeredBlocks.get(),
                offeredBytes.get(),
                dispatchedBlocks.get(),
                dispatchedBytes.get(),
                buffer.getWaitMillis(),
                buffer.getPutWaits());
    }

    /**
     * Zero is the "never recorded" sentinel. For example, with createdNanos 1,000,000,000 and
     * nanos 1,250,000,000, the result is 250 ms.
     */
    private long toMillisSinceCreated(long nanos)
    {
        if (nanos == 0) {
            return -1;
        }
        return (nanos - createdNanos) / 1_000_000;
    }

    /**
     * ACTIVE accepts offers. FINISHING follows a drained buffer after the producer is done. FAILED
     * and CLOSED reject new connections, and a failed session can still move to CLOSED.
     */
    public enum State
    {
        ACTIVE,
        FINISHING,
        FAILED,
        CLOSED
    }
}
