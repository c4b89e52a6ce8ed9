/*
 * Defers building the wrapped page sink until the first append or finish, then chains every call
 * onto the future that creation returns. appendPage records its future in lastAppend, and finish
 * waits on that future before finishing the delegate. abort acts only once creation has started.
 * The metric getters report zero, and closeIdleWriters does nothing, until creation has completed
 * and stored the sink in the volatile delegate field.
 */
package io.trino.plugin.greengagedb.client.sink;

import io.airlift.slice.Slice;
import io.trino.spi.Page;
import io.trino.spi.connector.ConnectorPageSink;

import java.util.Collection;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.function.Supplier;

/**
 * Creates the delegate page sink on first use, on the given executor.
 */
public class GreengageDbLazyJdbcPageSink
        implements ConnectorPageSink
{
    private final Supplier<ConnectorPageSink> delegateFactory;
    private final Executor executor;
    /**
     * Guarded by this object's lock; it stays null until the first appendPage or finish.
     */
    private CompletableFuture<ConnectorPageSink> delegateFuture;
    /**
     * Set when creation completes and read without locking by the metric methods.
     */
    private volatile ConnectorPageSink delegate;
    /**
     * Starts completed, so finish on a sink with no appends goes straight to creating and
     * finishing the delegate.
     */
    private volatile CompletableFuture<?> lastAppend = CompletableFuture.completedFuture(null);

    public GreengageDbLazyJdbcPageSink(Supplier<ConnectorPageSink> delegateFactory, Executor executor)
    {
        this.delegateFactory = Objects.requireNonNull(delegateFactory, "delegateFactory is null");
        this.executor = Objects.requireNonNull(executor, "executor is null");
    }

    @Override
    public CompletableFuture<?> appendPage(Page page)
    {
        // If creation fails, this future completes with that failure and the page is never passed
        // on; thenApply turns the delegate's result into null so every append returns the same
        // kind of future.
        CompletableFuture<?> appended = delegateFuture()
                .thenCompose(sink -> sink.appendPage(page).thenApply(ignored -> (Void) null));
        // Only the latest append is kept, and finish waits on it alone.
        lastAppend = appended;
        return appended;
    }

    @Override
    public CompletableFuture<Collection<Slice>> finish()
    {
        // If the recorded append failed, finish fails too and the delegate's finish is never
        // called.
        return lastAppend
                .thenCompose(ignored -> delegateFuture())
                .thenCompose(ConnectorPageSink::finish);
    }

    @Override
    public void abort()
    {
        // No append or finish has started creation yet, so there is no delegate to abort.
        CompletableFuture<ConnectorPageSink> started = startedDelegate();
        if (started == null) {
            return;
        }
        // The abort waits for creation to end; if creation failed, sink is null and nothing is
        // aborted.
        started.whenComplete((sink, error) -> {
            if (sink != null) {
                sink.abort();
            }
        });
    }

    @Override
    public long getCompletedBytes()
    {
        // The volatile field is read once into a local so the null check and the call use the same
        // sink.
        ConnectorPageSink created = delegate;
        return created == null ? 0L : created.getCompletedBytes();
    }

    @Override
    public long getMemoryUsage()
    {
        ConnectorPageSink created = delegate;
        return created == null ? 0L : created.getMemoryUsage();
    }

    @Override
    public long getValidationCpuNanos()
    {
        ConnectorPageSink created = delegate;
        return created == null ? 0L : created.getValidationCpuNanos();
    }

    @Override
    public void closeIdleWriters()
    {
        ConnectorPageSink created = delegate;
        if (created != null) {
            created.closeIdleWriters();
        }
    }

    /**
     * The lock makes concurrent first callers share one future, so the factory runs only once.
     */
    private synchronized CompletableFuture<ConnectorPageSink> delegateFuture()
    {
        if (delegateFuture == null) {
            delegateFuture = CompletableFuture.supplyAsync(() -> Objects.requireNonNull(delegateFactory.get(), "delegateFactory returned null"), executor);
            // Publishes the sink for the lock-free getters once the supplier on the executor
            // returns it.
            delegateFuture.thenAccept(sink -> delegate = sink);
        }
        return delegateFuture;
    }

    /**
     * Locked so it sees the value that delegateFuture() set, since that field is not volatile.
     */
    private synchronized CompletableFuture<ConnectorPageSink> startedDelegate()
    {
        return delegateFuture;
    }
}
