/*
 * Keeps a map from path strings to uploads, each of which merges any number of incoming write
 * connections into one sequential input stream for a single reader. Each call to openConnection
 * creates a pipe, queues its reading end and returns its writing end. The reader drains queued
 * pipes in order and stops when an end marker is queued. Pipes are limited by an optional
 * per-upload semaphore and by a byte budget shared by every upload in the registry, where each
 * pipe costs pipeBufferSize bytes. finish, fail and close settle a completion future, and counters
 * record live pipes and backpressure waits.
 */
package io.trino.plugin.greengagedb.gpfdist.server;

import io.airlift.log.Logger;
import io.airlift.units.DataSize;
import io.airlift.units.Duration;
import io.trino.plugin.greengagedb.config.GreengageDbGpfdistServerConfig;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.Optional;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.function.LongConsumer;

import static io.airlift.units.DataSize.Unit.GIGABYTE;
import static io.airlift.units.DataSize.Unit.MEGABYTE;
import static java.lang.Math.toIntExact;
import static java.util.Objects.requireNonNull;
import static java.util.concurrent.TimeUnit.MILLISECONDS;

/**
 * Owns the shared PipeBudget, so every upload registered here competes for the same permits; close
 * ends all uploads still registered.
 */
public class GreengageDbGpfdistUploadRegistry
        implements AutoCloseable
{
    private static final Logger log = Logger.get(GreengageDbGpfdistUploadRegistry.class);

    /**
     * The automatic budget is the maximum heap divided by this value, then clamped to the two
     * bounds below.
     */
    private static final long AUTO_UPLOAD_BUFFER_HEAP_DIVISOR = 64;
    private static final long MIN_UPLOAD_BUFFER_MEMORY_BYTES = DataSize.of(128, MEGABYTE).toBytes();
    private static final long MAX_UPLOAD_BUFFER_MEMORY_BYTES = DataSize.of(1, GIGABYTE).toBytes();

    private final ConcurrentMap<String, GreengageDbGpfdistUpload> uploads;
    private final int pipeBufferSize;
    private final Duration connectTimeout;
    private final Duration idleTimeout;
    private final int maxConnectionsPerTransfer;
    private final PipeBudget pipeBudget;

    public GreengageDbGpfdistUploadRegistry(GreengageDbGpfdistServerConfig config)
    {
        requireNonNull(config, "config is null");
        this.uploads = new ConcurrentHashMap<>();
        this.pipeBufferSize = config.getPipeBufferSize();
        this.connectTimeout = config.getConnectTimeout();
        this.idleTimeout = config.getIdleTimeout();
        this.maxConnectionsPerTransfer = config.getMaxConnectionsPerTransfer();
        // Runtime.maxMemory returns Long.MAX_VALUE when the heap has no limit, and the clamp then
        // caps the automatic budget at 1 GiB.
        long maxHeapBytes = Runtime.getRuntime().maxMemory();
        boolean explicitUploadBufferMemory = config.getUploadBufferMemory().isPresent();
        long uploadBufferMemoryBytes = config.getUploadBufferMemory()
                .map(DataSize::toBytes)
                .orElseGet(() -> computeDefaultUploadBufferMemoryBytes(maxHeapBytes));
        // A single budget is created per registry and passed to every upload that registerSink
        // makes.
        this.pipeBudget = new PipeBudget(uploadBufferMemoryBytes, pipeBufferSize);
        log.info(
                "gpfdist upload buffer budget initialized: source=%s maxHeapBytes=%s budgetBytes=%s pipeBufferSize=%s permits=%s maxConnectionsPerTransfer=%s",
                explicitUploadBufferMemory ? "config" : "auto",
                maxHeapBytes,
                pipeBudget.getBudgetBytes(),
                pipeBufferSize,
                pipeBudget.getPermitCount(),
                maxConnectionsPerTransfer);
    }

    static long computeDefaultUploadBufferMemoryBytes(long maxHeapBytes)
    {
        // Example: a 16 GiB heap gives 256 MiB, which is kept; a 4 GiB heap gives 64 MiB, raised
        // to 128 MiB; a 128 GiB heap gives 2 GiB, cut to 1 GiB.
        long heapBasedBudget = Math.max(1, maxHeapBytes / AUTO_UPLOAD_BUFFER_HEAP_DIVISOR);
        return Math.clamp(heapBasedBudget, MIN_UPLOAD_BUFFER_MEMORY_BYTES, MAX_UPLOAD_BUFFER_MEMORY_BYTES);
    }

    /**
     * Paths must be unique. On a duplicate the new upload is dropped unregistered, and because
     * slots are only acquired in openConnection it holds no permits.
     */
    public GreengageDbGpfdistUpload registerSink(String path)
    {
        GreengageDbGpfdistUpload upload = GreengageDbGpfdistUpload.forSink(
                pipeBufferSize,
                connectTimeout,
                idleTimeout,
                maxConnectionsPerTransfer,
                pipeBudget);
        // putIfAbsent makes the check and the insert one atomic step, so two concurrent
        // registrations of one path cannot both succeed.
        if (uploads.putIfAbsent(path, upload) != null) {
            throw new IllegalArgumentException("gpfdist sink already exists for path: " + path);
        }
        return upload;
    }

    public Optional<GreengageDbGpfdistUpload> get(String path)
    {
        return Optional.ofNullable(uploads.get(path));
    }

    /**
     * Removing a path that is not present does nothing; otherwise the upload is closed, which
     * releases its queued pipes and fails its future if it has not completed.
     */
    public void unregister(String path)
    {
        GreengageDbGpfdistUpload upload = uploads.remove(path);
        if (upload != null) {
            upload.close();
        }
    }

    @Override
    public void close()
    {
        for (GreengageDbGpfdistUpload upload : uploads.values()) {
            upload.close();
        }
        uploads.clear();
    }

    /**
     * Tracks one transfer: writers obtain pipe ends from openConnection and report with
     * connectionFinished or connectionFailed, the owner calls finish once no more connections will
     * arrive, and one reader consumes getInputStream.
     */
    public static final class GreengageDbGpfdistUpload
    {
        /**
         * A sentinel that the reader compares by identity; queuing it tells the reader that no
         * more pipes will follow.
         */
        private static final InputStream END_OF_STREAM = new InputStream()
        {
            @Override
            public int read()
            {
                return -1;
            }
        };

        private final TransferInputStream inputStream;
        private final BlockingQueue<InputStream> streamQueue;
        /**
         * Counts connections opened and not yet reported finished; completion requires both this
         * reaching zero and finished being set.
         */
        private final AtomicInteger openConnections = new AtomicInteger();
        private final AtomicInteger activePipeCount = new AtomicInteger();
        private final AtomicInteger maxActivePipeCount = new AtomicInteger();
        private final AtomicLong pipeBackpressureWaitNanos = new AtomicLong();
        private final AtomicLong pipeBackpressureWaitCount = new AtomicLong();
        private final AtomicBoolean finished = new AtomicBoolean();
        private final AtomicBoolean closed = new AtomicBoolean();
        /**
         * Guards signalEnd so the end marker is queued at most once; close also sets it before
         * queuing its own marker.
         */
        private final AtomicBoolean endSignaled = new AtomicBoolean();
        private final CompletableFuture<Void> completion = new CompletableFuture<>();
        private final AtomicReference<Throwable> failure = new AtomicReference<>();
        private final Duration connectTimeout;
        private final Duration idleTimeout;
        private final int pipeBufferSize;
        private final PipeBudget pipeBudget;
        private final Semaphore pipeSlots;

        private GreengageDbGpfdistUpload(
                Duration connectTimeout,
                Duration idleTimeout,
                int pipeBufferSize,
                int maxConnectionsPerTransfer,
                PipeBudget pipeBudget)
        {
            this.connectTimeout = connectTimeout;
            this.idleTimeout = idleTimeout;
            this.pipeBufferSize = pipeBufferSize;
            this.pipeBudget = requireNonNull(pipeBudget, "pipeBudget is null");
            // A count of zero or less leaves no per-upload cap, so only the shared budget limits
            // pipes; the fair semaphore serves waiting writers in arrival order.
            this.pipeSlots = maxConnectionsPerTransfer > 0 ? new Semaphore(maxConnectionsPerTransfer, true) : null;
            this.streamQueue = new LinkedBlockingQueue<>();
            this.inputStream = new TransferInputStream();
        }

        static GreengageDbGpfdistUpload forSink(
                int pipeBufferSize,
                Duration connectTimeout,
                Duration idleTimeout,
                int maxConnectionsPerTransfer,
                PipeBudget pipeBudget)
        {
            return new GreengageDbGpfdistUpload(connectTimeout, idleTimeout, pipeBufferSize, maxConnectionsPerTransfer, pipeBudget);
        }

        InputStream getInputStream()
        {
            return inputStream;
        }

        CompletableFuture<Void> getCompletionFuture()
        {
            return completion;
        }

        /**
         * Counts only this upload's live pipes, for example 3 pipes of 64 KiB give 196608 bytes.
         */
        long getRetainedSizeInBytes()
        {
            return (long) activePipeCount.get() * pipeBufferSize;
        }

        int getActivePipeCount()
        {
            return activePipeCount.get();
        }

        int getMaxActivePipeCount()
        {
            return maxActivePipeCount.get();
        }

        long getPipeBackpressureWaitNanos()
        {
            return pipeBackpressureWaitNanos.get();
        }

        long getPipeBackpressureWaitCount()
        {
            return pipeBackpressureWaitCount.get();
        }

        long getUploadBufferBudgetBytes()
        {
            return pipeBudget.getBudgetBytes();
        }

        long getGlobalRetainedSizeInBytes()
        {
            return pipeBudget.getRetainedSizeInBytes();
        }

        int getGlobalActivePipeCount()
        {
            return pipeBudget.getActivePipeCount();
        }

        int getGlobalMaxActivePipeCount()
        {
            return pipeBudget.getMaxActivePipeCount();
        }

        long getGlobalPipeBackpressureWaitNanos()
        {
            return pipeBudget.getBackpressureWaitNanos();
        }

        long getGlobalPipeBackpressureWaitCount()
        {
            return pipeBudget.getBackpressureWaitCount();
        }

        /**
         * Returns null rather than throwing when the upload is already finished or closed, or
         * becomes terminal while waiting for a slot, so callers must handle null. A returned
         * stream must later be matched by connectionFinished or connectionFailed.
         */
        public OutputStream openConnection()
                throws IOException
        {
            if (closed.get() || finished.get()) {
                return null;
            }

            // Slots are taken before the connection is counted or the pipe is built, so a refused
            // connection changes no counters.
            if (!acquirePipeSlot()) {
                return null;
            }

            TrackedPipedInputStream input = null;
            try {
                openConnections.incrementAndGet();
                // From here on the pipe owns the slots: its constructor counts it as active and
                // its close returns both slots.
                input = new TrackedPipedInputStream(pipeBufferSize);
                PipedOutputStream output = new PipedOutputStream(input);
                streamQueue.add(input);
                // A close that ran after the terminal check has already closed the queued pipes,
                // so this one is closed here and its slots are released.
                if (closed.get()) {
                    input.close();
                }
                return output;
            }
            catch (IOException e) {
                // Once the pipe exists, closing it releases the slots through its release guard;
                // releasing directly as well would return the permits twice.
                if (input != null) {
                    input.close();
                }
                else {
                    releasePipeSlot();
                }
                openConnections.decrementAndGet();
                throw e;
            }
        }

        /**
         * Takes the per-upload slot first and then the global permit. The finally block returns
         * whatever was taken on every path that does not succeed, including exceptions.
         */
        private boolean acquirePipeSlot()
                throws IOException
        {
            boolean transferSlotAcquired = false;
            boolean globalSlotAcquired = false;
            boolean success = false;
            try {
                if (pipeSlots != null) {
                    if (!acquireTransferPipeSlot()) {
                        return false;
                    }
                    transferSlotAcquired = true;
                }

                // Passing isTerminal lets the global wait stop once this upload ends, and the wait
                // time is also added to this upload's own counters.
                if (!pipeBudget.acquire(this::isTerminal, this::recordPipeBackpressureWait)) {
                    return false;
                }
                globalSlotAcquired = true;
                // Checked again because close or fail may have run while the permit was being
                // awaited.
                if (isTerminal()) {
                    return false;
                }
                success = true;
                return true;
            }
            finally {
                if (!success) {
                    if (globalSlotAcquired) {
                        pipeBudget.release();
                    }
                    if (transferSlotAcquired) {
                        pipeSlots.release();
                    }
                }
            }
        }

        /**
         * The fast path takes a free slot without counting a wait. Otherwise it polls in 100 ms
         * steps so it can notice a terminal upload, and a slot taken just as the upload ended is
         * handed back.
         */
        private boolean acquireTransferPipeSlot()
                throws IOException
        {
            if (pipeSlots.tryAcquire()) {
                return true;
            }

            long startNanos = System.nanoTime();
            boolean waited = false;
            try {
                while (true) {
                    if (isTerminal()) {
                        return false;
                    }
                    waited = true;
                    if (pipeSlots.tryAcquire(100, MILLISECONDS)) {
                        if (isTerminal()) {
                            pipeSlots.release();
                            return false;
                        }
                        return true;
                    }
                }
            }
            catch (InterruptedException e) {
                // The interrupt flag is restored, and the upload is failed so that the reader and
                // other writers stop instead of waiting.
                Thread.currentThread().interrupt();
                IOException interrupted = new IOException("gpfdist upload pipe backpressure wait interrupted", e);
                fail(interrupted);
                throw interrupted;
            }
            finally {
                // Each call that had to wait counts once, with its whole elapsed time, whether or
                // not it got a slot.
                if (waited) {
                    recordPipeBackpressureWait(System.nanoTime() - startNanos);
                }
            }
        }

        private void releasePipeSlot()
        {
            pipeBudget.release();
            if (pipeSlots != null) {
                pipeSlots.release();
            }
        }

        private boolean isTerminal()
        {
            return closed.get() || finished.get() || failure.get() != null;
        }

        private void recordPipeBackpressureWait(long waitNanos)
        {
            pipeBackpressureWaitCount.incrementAndGet();
            pipeBackpressureWaitNanos.addAndGet(waitNanos);
        }

        /**
         * finish and this method each complete the transfer when they see finished set and no open
         * connections, so the order of the last writer and finish does not matter; signalEnd makes
         * the second arrival harmless.
         */
        public void connectionFinished()
        {
            int remaining = openConnections.decrementAndGet();
            if (finished.get() && remaining == 0) {
                signalEnd();
                completion.complete(null);
            }
        }

        /**
         * The decrement is guarded so the counter never goes below zero; the first failure then
         * closes the whole upload.
         */
        public void connectionFailed(Throwable throwable)
        {
            if (openConnections.get() > 0) {
                openConnections.decrementAndGet();
            }
            fail(throwable);
        }

        void finish()
        {
            finished.set(true);
            if (openConnections.get() == 0) {
                signalEnd();
                completion.complete(null);
            }
        }

        /**
         * Only the first non-null failure is kept and completes the future; later failures, and
         * null, are ignored.
         */
        void fail(Throwable throwable)
        {
            if (throwable == null) {
                return;
            }
            if (failure.compareAndSet(null, throwable)) {
                completion.completeExceptionally(throwable);
                close();
            }
        }

        /**
         * The compare-and-set makes close run once. A future that already completed normally stays
         * completed; otherwise it fails.
         */
        void close()
        {
            if (!closed.compareAndSet(false, true)) {
                return;
            }
            if (!completion.isDone()) {
                completion.completeExceptionally(new IOException("gpfdist transfer closed before completion"));
            }
            try {
                // Closing the reader's current pipe and every queued pipe runs each pipe's
                // release, which returns its slots.
                inputStream.close();
            }
            catch (IOException ignored) {
            }
            streamQueue.forEach(input -> {
                try {
                    input.close();
                }
                catch (IOException ignored) {
                }
            });
            streamQueue.clear();
            endSignaled.set(true);
            // The marker wakes a reader that is blocked in pollStream, and it then returns end of
            // stream or the recorded failure.
            streamQueue.offer(END_OF_STREAM);
        }

        private void signalEnd()
        {
            if (endSignaled.compareAndSet(false, true)) {
                streamQueue.offer(END_OF_STREAM);
            }
        }

        private void checkFailure()
                throws IOException
        {
            Throwable throwable = failure.get();
            if (throwable != null) {
                throw new IOException("gpfdist transfer failed", throwable);
            }
        }

        /**
         * Counts this upload's live pipes and returns both slots exactly once, even when the
         * reader and close both close the same pipe.
         */
        private final class TrackedPipedInputStream
                extends PipedInputStream
        {
            private final AtomicBoolean released = new AtomicBoolean();

            private TrackedPipedInputStream(int pipeSize)
                    throws IOException
            {
                super(pipeSize);
                int active = activePipeCount.incrementAndGet();
                maxActivePipeCount.accumulateAndGet(active, Math::max);
            }

            @Override
            public void close()
                    throws IOException
            {
                try {
                    // Release sits in finally so the slots come back even if closing the pipe
                    // throws.
                    super.close();
                }
                finally {
                    release();
                }
            }

            private void release()
            {
                if (released.compareAndSet(false, true)) {
                    activePipeCount.decrementAndGet();
                    releasePipeSlot();
                }
            }
        }

        /**
         * Presents the queued pipes as one stream: bytes of one pipe are read until its writer
         * closes it, then the next pipe is taken from the queue.
         */
        private final class TransferInputStream
                extends InputStream
        {
            private InputStream current;
            private boolean seenConnection;

            @Override
            public int read()
                    throws IOException
            {
                byte[] buffer = new byte[1];
                int read = read(buffer, 0, 1);
                if (read == -1) {
                    return -1;
                }
                // Masking maps the byte to 0 through 255, so -1 only ever means end of stream.
                return buffer[0] & 0xff;
            }

            @Override
            public int read(byte[] buffer, int offset, int length)
                    throws IOException
            {
                requireNonNull(buffer, "buffer is null");
                if (length == 0) {
                    return 0;
                }

                // Example with pipes A and B queued: reads return A's bytes until A reports -1,
                // then A is closed, freeing its slots, and B is fetched.
                while (true) {
                    if (current == null) {
                        current = awaitNextStream();
                        if (current == null) {
                            return -1;
                        }
                    }

                    int read = current.read(buffer, offset, length);
                    if (read >= 0) {
                        return read;
                    }

                    current.close();
                    current = null;
                }
            }

            @Override
            public void close()
                    throws IOException
            {
                if (current != null) {
                    try {
                        current.close();
                    }
                    finally {
                        current = null;
                    }
                }
            }

            private InputStream awaitNextStream()
                    throws IOException
            {
                checkFailure();
                // And binds tighter than or, so the queue is polled while the upload is still
                // open, or while entries remain; otherwise the stream ends without waiting.
                if (!finished.get() && !closed.get() || !streamQueue.isEmpty()) {
                    // The first wait allows connectTimeout for a writer to appear; once a pipe has
                    // been read, later gaps are limited by idleTimeout.
                    Duration timeout = seenConnection ? idleTimeout : connectTimeout;
                    InputStream next = pollStream(timeout);
                    // A timed-out poll either reports a failure recorded meanwhile or raises a
                    // timeout; both fail the upload, which closes it and releases its queued
                    // pipes.
                    if (next == null) {
                        Throwable throwable = failure.get();
                        if (throwable != null) {
                            IOException failed = new IOException("gpfdist transfer failed", throwable);
                            GreengageDbGpfdistUpload.this.fail(failed);
                            throw failed;
                        }
                        IOException timeoutException = new IOException("gpfdist connection timeout");
                        GreengageDbGpfdistUpload.this.fail(timeoutException);
                        throw timeoutException;
                    }
                    if (next == END_OF_STREAM) {
                        // A failure recorded before the marker is raised here, so a failed
                        // transfer never looks like a clean end.
                        GreengageDbGpfdistUpload.this.checkFailure();
                        return null;
                    }
                    seenConnection = true;
                    return next;
                }
                return null;
            }

            private InputStream pollStream(Duration timeout)
                    throws IOException
            {
                try {
                    // A null or non-positive timeout waits without limit; for example a timeout of
                    // 0 ms blocks in take.
                    if (timeout == null || timeout.toMillis() <= 0) {
                        return streamQueue.take();
                    }
                    return streamQueue.poll(timeout.toMillis(), MILLISECONDS);
                }
                catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    IOException interrupted = new IOException("gpfdist read interrupted", e);
                    fail(interrupted);
                    throw interrupted;
                }
            }
        }
    }

    /**
     * One fair semaphore shared by all uploads in a registry, with one permit for each pipe buffer
     * that fits in the byte budget.
     */
    static final class PipeBudget
    {
        private final long budgetBytes;
        private final int pipeBufferSize;
        private final int permitCount;
        private final Semaphore permits;
        private final AtomicInteger activePipeCount = new AtomicInteger();
        private final AtomicInteger maxActivePipeCount = new AtomicInteger();
        private final AtomicLong backpressureWaitNanos = new AtomicLong();
        private final AtomicLong backpressureWaitCount = new AtomicLong();

        PipeBudget(long budgetBytes, int pipeBufferSize)
        {
            if (budgetBytes <= 0) {
                throw new IllegalArgumentException("budgetBytes must be positive");
            }
            if (pipeBufferSize <= 0) {
                throw new IllegalArgumentException("pipeBufferSize must be positive");
            }
            this.budgetBytes = budgetBytes;
            this.pipeBufferSize = pipeBufferSize;
            // Example: a 128 MiB budget with 64 KiB pipes gives 2048 permits. A budget smaller
            // than one pipe still gives 1 permit, and very large ratios stop at Integer.MAX_VALUE.
            this.permitCount = Math.max(1, toIntExact(Math.min(Integer.MAX_VALUE, budgetBytes / pipeBufferSize)));
            this.permits = new Semaphore(permitCount, true);
        }

        /**
         * Returns false without holding a permit if the terminal check passes before or just after
         * one is taken. Waits run in 100 ms steps, and an interrupt restores the flag and throws
         * without failing the upload.
         */
        boolean acquire(BooleanSupplier terminal, LongConsumer localWaitRecorder)
                throws IOException
        {
            requireNonNull(terminal, "terminal is null");
            requireNonNull(localWaitRecorder, "localWaitRecorder is null");
            if (permits.tryAcquire()) {
                if (terminal.getAsBoolean()) {
                    permits.release();
                    return false;
                }
                recordAcquired();
                return true;
            }

            long startNanos = System.nanoTime();
            boolean waited = false;
            try {
                while (true) {
                    if (terminal.getAsBoolean()) {
                        return false;
                    }
                    waited = true;
                    if (permits.tryAcquire(100, MILLISECONDS)) {
                        if (terminal.getAsBoolean()) {
                            permits.release();
                            return false;
                        }
                        recordAcquired();
                        return true;
                    }
                }
            }
            catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new IOException("gpfdist upload buffer budget wait interrupted", e);
            }
            finally {
                // Wait time goes to both the shared counters and the caller's recorder, so each
                // upload and the whole registry see it.
                if (waited) {
                    long waitNanos = System.nanoTime() - startNanos;
                    backpressureWaitCount.incrementAndGet();
                    backpressureWaitNanos.addAndGet(waitNanos);
                    localWaitRecorder.accept(waitNanos);
                }
            }
        }

        /**
         * Each true result from acquire must be matched by exactly one call here, or the active
         * count and permits drift.
         */
        void release()
        {
            activePipeCount.decrementAndGet();
            permits.release();
        }

        private void recordAcquired()
        {
            int active = activePipeCount.incrementAndGet();
            maxActivePipeCount.accumulateAndGet(active, Math::max);
        }

        long getBudgetBytes()
        {
            return budgetBytes;
        }

        int getPermitCount()
        {
            return permitCount;
        }

        /**
         * Covers pipes from every upload sharing this budget, at pipeBufferSize bytes each.
         */
        long getRetainedSizeInBytes()
        {
            return (long) activePipeCount.get() * pipeBufferSize;
        }

        int getActivePipeCount()
        {
            return activePipeCount.get();
        }

        int getMaxActivePipeCount()
        {
            return maxActivePipeCount.get();
        }

        long getBackpressureWaitNanos()
        {
            return backpressureWaitNanos.get();
        }

        long getBackpressureWaitCount()
        {
            return backpressureWaitCount.get();
        }
    }
}
