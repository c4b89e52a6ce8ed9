/*
 * Wraps one registered upload as a handle for the code that consumes it. The URI, input stream and
 * completion future are captured once at creation. finish, fail and every metric getter call
 * through to the upload each time, so the metrics reflect the upload's current state. close runs
 * its close callback only once; when created by the server, that callback unregisters the upload's
 * path. close does not itself call finish or fail.
 */
package io.trino.plugin.greengagedb.gpfdist.server;

import java.io.InputStream;
import java.net.URI;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;
import java.util.function.IntSupplier;
import java.util.function.LongSupplier;

import static java.util.Objects.requireNonNull;

public final class GreengageDbGpfdistSink
        implements AutoCloseable
{
    private final URI uri;
    private final InputStream inputStream;
    private final CompletableFuture<Void> completion;
    /**
     * Runs on the first close(); kept separate from onFinish and onFail so that closing neither
     * completes nor fails the upload.
     */
    private final Runnable onFinish;
    private final Runnable onClose;
    private final Consumer<Throwable> onFail;
    /**
     * These suppliers are read on every getter call rather than snapshotted, so repeated calls can
     * return different values.
     */
    private final LongSupplier retainedSizeSupplier;
    private final IntSupplier activePipeCountSupplier;
    private final IntSupplier maxActivePipeCountSupplier;
    private final LongSupplier pipeBackpressureWaitNanosSupplier;
    private final LongSupplier pipeBackpressureWaitCountSupplier;
    private final LongSupplier uploadBufferBudgetBytesSupplier;
    /**
     * The global suppliers come from the upload's global accessors and report totals beyond this
     * upload, next to the per-upload figures above.
     */
    private final LongSupplier globalRetainedSizeSupplier;
    private final IntSupplier globalActivePipeCountSupplier;
    private final IntSupplier globalMaxActivePipeCountSupplier;
    private final LongSupplier globalPipeBackpressureWaitNanosSupplier;
    private final LongSupplier globalPipeBackpressureWaitCountSupplier;
    /**
     * Guards onClose so that repeated or concurrent close() calls run it once.
     */
    private final AtomicBoolean closed = new AtomicBoolean();

    /**
     * Package-private, so outside callers get instances through create or forTesting. Every
     * argument must be non-null, otherwise a NullPointerException is thrown with the parameter
     * name.
     */
    GreengageDbGpfdistSink(
            URI uri,
            InputStream inputStream,
            CompletableFuture<Void> completion,
            Runnable onFinish,
            Runnable onClose,
            Consumer<Throwable> onFail,
            LongSupplier retainedSizeSupplier,
            IntSupplier activePipeCountSupplier,
            IntSupplier maxActivePipeCountSupplier,
            LongSupplier pipeBackpressureWaitNanosSupplier,
            LongSupplier pipeBackpressureWaitCountSupplier,
            LongSupplier uploadBufferBudgetBytesSupplier,
            LongSupplier globalRetainedSizeSupplier,
            IntSupplier globalActivePipeCountSupplier,
            IntSupplier globalMaxActivePipeCountSupplier,
            LongSupplier globalPipeBackpressureWaitNanosSupplier,
            LongSupplier globalPipeBackpressureWaitCountSupplier)
    {
        this.uri = requireNonNull(uri, "uri is null");
        this.inputStream = requireNonNull(inputStream, "inputStream is null");
        this.completion = requireNonNull(completion, "completion is null");
        this.onFinish = requireNonNull(onFinish, "onFinish is null");
        this.onClose = requireNonNull(onClose, "onClose is null");
        this.onFail = requireNonNull(onFail, "onFail is null");
        this.retainedSizeSupplier = requireNonNull(retainedSizeSupplier, "retainedSizeSupplier is null");
        this.activePipeCountSupplier = requireNonNull(activePipeCountSupplier, "activePipeCountSupplier is null");
        this.maxActivePipeCountSupplier = requireNonNull(maxActivePipeCountSupplier, "maxActivePipeCountSupplier is null");
        this.pipeBackpressureWaitNanosSupplier = requireNonNull(pipeBackpressureWaitNanosSupplier, "pipeBackpressureWaitNanosSupplier is null");
        this.pipeBackpressureWaitCountSupplier = requireNonNull(pipeBackpressureWaitCountSupplier, "pipeBackpressureWaitCountSupplier is null");
        this.uploadBufferBudgetBytesSupplier = requireNonNull(uploadBufferBudgetBytesSupplier, "uploadBufferBudgetBytesSupplier is null");
        this.globalRetainedSizeSupplier = requireNonNull(globalRetainedSizeSupplier, "globalRetainedSizeSupplier is null");
        this.globalActivePipeCountSupplier = requireNonNull(globalActivePipeCountSupplier, "globalActivePipeCountSupplier is null");
        this.globalMaxActivePipeCountSupplier = requireNonNull(globalMaxActivePipeCountSupplier, "globalMaxActivePipeCountSupplier is null");
        this.globalPipeBackpressureWaitNanosSupplier = requireNonNull(globalPipeBackpressureWaitNanosSupplier, "globalPipeBackpressureWaitNanosSupplier is null");
        this.globalPipeBackpressureWaitCountSupplier = requireNonNull(globalPipeBackpressureWaitCountSupplier, "globalPipeBackpressureWaitCountSupplier is null");
    }

    /**
     * The input stream and completion future are fetched once here and held. Every other argument
     * is a method reference bound to the upload, so the sink keeps that upload reachable for its
     * whole life.
     */
    static GreengageDbGpfdistSink create(URI uri, GreengageDbGpfdistUploadRegistry.GreengageDbGpfdistUpload upload, Runnable onClose)
    {
        requireNonNull(upload, "upload is null");
        return new GreengageDbGpfdistSink(
                uri,
                upload.getInputStream(),
                upload.getCompletionFuture(),
                upload::finish,
                onClose,
                upload::fail,
                upload::getRetainedSizeInBytes,
                upload::getActivePipeCount,
                upload::getMaxActivePipeCount,
                upload::getPipeBackpressureWaitNanos,
                upload::getPipeBackpressureWaitCount,
                upload::getUploadBufferBudgetBytes,
                upload::getGlobalRetainedSizeInBytes,
                upload::getGlobalActivePipeCount,
                upload::getGlobalMaxActivePipeCount,
                upload::getGlobalPipeBackpressureWaitNanos,
                upload::getGlobalPipeBackpressureWaitCount);
    }

    /**
     * Creates a sink from an upload for unit/integration tests without a real HTTP server.
     *
     * <p>The returned sink uses a placeholder URI and close callback.</p>
     */
    public static GreengageDbGpfdistSink forTesting(GreengageDbGpfdistUploadRegistry.GreengageDbGpfdistUpload upload)
    {
        return create(URI.create("http://testing/upload"), upload, () -> {});
    }

    public URI getUri()
    {
        return uri;
    }

    public InputStream getInputStream()
    {
        return inputStream;
    }

    public CompletableFuture<Void> getCompletionFuture()
    {
        return completion;
    }

    /**
     * Delegates to the upload and ignores the closed flag, so it can still be called after
     * close().
     */
    public void finish()
    {
        onFinish.run();
    }

    /**
     * Passes the throwable to the upload unchanged and, like finish, is not blocked by close().
     */
    public void fail(Throwable throwable)
    {
        onFail.accept(throwable);
    }

    /**
     * Retained bytes for this upload only, read from the upload at call time.
     */
    public long getRetainedSizeInBytes()
    {
        return retainedSizeSupplier.getAsLong();
    }

    /**
     * The active and maximum pipe counts both come from the upload at call time.
     */
    public int getActivePipeCount()
    {
        return activePipeCountSupplier.getAsInt();
    }

    public int getMaxActivePipeCount()
    {
        return maxActivePipeCountSupplier.getAsInt();
    }

    /**
     * Backpressure wait time in nanoseconds and the wait count are separate counters, so an
     * average wait is the nanos value divided by the count.
     */
    public long getPipeBackpressureWaitNanos()
    {
        return pipeBackpressureWaitNanosSupplier.getAsLong();
    }

    public long getPipeBackpressureWaitCount()
    {
        return pipeBackpressureWaitCountSupplier.getAsLong();
    }

    /**
     * The buffer budget is read live as well, so it can be compared with getRetainedSizeInBytes at
     * the same moment.
     */
    public long getUploadBufferBudgetBytes()
    {
        return uploadBufferBudgetBytesSupplier.getAsLong();
    }

    /**
     * Global retained bytes are read through the upload's global accessor at call time.
     */
    public long getGlobalRetainedSizeInBytes()
    {
        return globalRetainedSizeSupplier.getAsLong();
    }

    /**
     * The global active and maximum pipe counts are read live as well.
     */
    public int getGlobalActivePipeCount()
    {
        return globalActivePipeCountSupplier.getAsInt();
    }

    public int getGlobalMaxActivePipeCount()
    {
        return globalMaxActivePipeCountSupplier.getAsInt();
    }

    /**
     * The global wait nanos and wait count pair up the same way as the per-upload counters.
     */
    public long getGlobalPipeBackpressureWaitNanos()
    {
        return globalPipeBackpressureWaitNanosSupplier.getAsLong();
    }

    public long getGlobalPipeBackpressureWaitCount()
    {
        return globalPipeBackpressureWaitCountSupplier.getAsLong();
    }

    @Override
    public void close()
    {
        // Only the call that flips the flag runs onClose, and the input stream is not closed here.
        if (closed.compareAndSet(false, true)) {
            onClose.run();
        }
    }
}
