/*
 * Passes every ConnectorPageSource call straight to the wrapped source, except that runtime
 * exceptions raised while fetching a page or closing go through rewriteException together with the
 * split's predicate and are thrown as its result.
 */
package io.trino.plugin.greengagedb.client.source;

import io.trino.spi.connector.ConnectorPageSource;
import io.trino.spi.connector.SourcePage;
import io.trino.spi.metrics.Metrics;

import java.io.IOException;
import java.util.Optional;
import java.util.OptionalLong;
import java.util.concurrent.CompletableFuture;

import static io.trino.plugin.greengagedb.client.GreengageDbErrorHandler.rewriteException;
import static java.util.Objects.requireNonNull;

/**
 * Wraps the page source of any read path so that failures while reading are reported with the
 * connector's error codes and the split's predicate.
 */
public class GreengageDbPageSource
        implements ConnectorPageSource
{
    private final ConnectorPageSource delegate;
    /**
     * The split's predicate, or empty when the split has none; it is only handed to
     * rewriteException.
     */
    private final Optional<String> splitPredicate;

    public GreengageDbPageSource(ConnectorPageSource delegate, Optional<String> splitPredicate)
    {
        this.delegate = requireNonNull(delegate, "delegate is null");
        this.splitPredicate = requireNonNull(splitPredicate, "splitPredicate is null");
    }

    @Override
    public long getCompletedBytes()
    {
        return delegate.getCompletedBytes();
    }

    @Override
    public OptionalLong getCompletedPositions()
    {
        return delegate.getCompletedPositions();
    }

    @Override
    public long getReadTimeNanos()
    {
        return delegate.getReadTimeNanos();
    }

    @Override
    public boolean isFinished()
    {
        return delegate.isFinished();
    }

    @Override
    public SourcePage getNextSourcePage()
    {
        try {
            // Only fetching a page and closing are guarded; the statistics, isFinished and
            // isBlocked calls let any exception through unchanged.
            return delegate.getNextSourcePage();
        }
        catch (RuntimeException e) {
            throw rewriteException(e, splitPredicate);
        }
    }

    @Override
    public long getMemoryUsage()
    {
        return delegate.getMemoryUsage();
    }

    @Override
    public CompletableFuture<?> isBlocked()
    {
        return delegate.isBlocked();
    }

    @Override
    public Metrics getMetrics()
    {
        return delegate.getMetrics();
    }

    @Override
    public void close()
            throws IOException
    {
        try {
            // An IOException from the delegate propagates as it is; only runtime exceptions are
            // rewritten.
            delegate.close();
        }
        catch (RuntimeException e) {
            throw rewriteException(e, splitPredicate);
        }
    }
}
