package io.trino.plugin.adb.connector.protocol.gpfdist.load.process;

import com.google.common.collect.ImmutableList;

import io.airlift.log.Logger;
import io.airlift.slice.Slice;
import io.airlift.slice.Slices;
import io.trino.plugin.adb.connector.protocol.gpfdist.ContextManager;
import io.trino.plugin.adb.connector.protocol.gpfdist.ExecutorServiceProvider;
import io.trino.plugin.adb.connector.protocol.gpfdist.load.PageProcessor;
import io.trino.plugin.adb.connector.protocol.gpfdist.load.context.WriteContext;
import io.trino.plugin.adb.connector.protocol.gpfdist.metadata.ContextId;
import io.trino.plugin.adb.connector.protocol.gpfdist.metadata.GpfdistLoadMetadata;
import io.trino.spi.Page;
import io.trino.spi.StandardErrorCode;
import io.trino.spi.TrinoException;
import io.trino.spi.connector.ConnectorPageSink;

import java.util.Collection;
import java.util.Queue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;

/**
 * Manages the writing of data pages from Trino to Greenplum via the GPFDIST protocol.
 * <p>
 * Component responsible for processing data pages and coordinating their
 * transfer to Greenplum with memory management and buffering capabilities.
 * Handles asynchronous processing of pages.
 * </p>
 */
public class GpfdistPageSink
        implements ConnectorPageSink
{
    private static final Logger log = Logger.get(GpfdistPageSink.class);

    private final WriteContext writeContext;
    /**
     * Holds the futures of pages still in flight. finish drains and joins them.
     */
    private final Queue<CompletableFuture<?>> pageFutureQueue = new ConcurrentLinkedQueue<>();
    private final ContextManager<WriteContext> writeContextManager;
    private final ExecutorService executorService;

    private final CompletableFuture<Void> queryLoadFuture;

    /**
     * Initializes the data writer for a specific GPFDIST load operation.
     *
     * @param contextId            Store id of the write context
     * @param writeContextManager  Manager for write contexts
     * @param queryLoadFuture      Future representing the completion of the query loading operation
     */
    public GpfdistPageSink(ContextId contextId, ContextManager<WriteContext> writeContextManager, CompletableFuture<Void> queryLoadFuture)
    {
        this.writeContext = writeContextManager.get(contextId).orElseThrow(() ->
                new IllegalArgumentException("WriteContext not found by contextId: " + contextId));
        this.queryLoadFuture = queryLoadFuture;

        this.writeContextManager = writeContextManager;
        // The executor is a shared static one, not owned by this sink.
        this.executorService = ExecutorServiceProvider.WRITE_DATA_EXECUTOR_SERVICE;
    }

    /**
     * Appends a data page to the write operation queue.
     * <p>
     * Manages memory constraints by blocking writes when the configured buffer size is exceeded.
     * Returns a future that completes when the operation can proceed.
     * </p>
     *
     * @param page Data page to be processed
     * @return Future representing the completion of the data transfer
     */
    @Override
    public CompletableFuture<?> appendPage(Page page)
    {
        // Once the load query has failed, failProcess always throws, so this page is never
        // processed.
        if (queryLoadFuture.isCompletedExceptionally()) {
            failProcess();
        }

        CompletableFuture<?> pageProcessingFuture = processPage(page);
        pageFutureQueue.add(pageProcessingFuture);

        // Backpressure: memory usage counts unflushed retained bytes. Within the buffer size the
        // call is not blocked. Above it, the oldest pending future is removed and returned for
        // Trino to wait on, so finish will not join it.
        if (writeContext.getMemoryUsage().get() <= writeContext.getWriteBufferSize().toBytes()) {
            return NOT_BLOCKED;
        }

        return pageFutureQueue.poll();
    }

    private void failProcess()
    {
        try {
            pageFutureQueue.clear();
            writeContext.close();
            throw new TrinoException(StandardErrorCode.GENERIC_INTERNAL_ERROR, writeContext.getError());
        }
        finally {
            // The try block always throws, so the context is removed here on every path.
            writeContextManager.remove(writeContext.getId());
        }
    }

    private CompletableFuture<?> processPage(Page page)
    {
        return CompletableFuture.runAsync(() -> {
            // A processor goes back to the pool only after success. After a failure, process has
            // already closed its stream.
            PageProcessor pageProcessor = writeContext.getPageProcessorProvider().take();
            pageProcessor.process(page);
            writeContext.getPageProcessorProvider().add(pageProcessor);
        }, executorService);
    }

    @Override
    public CompletableFuture<Collection<Slice>> finish()
    {
        // The order matters: first all page futures finish, then the context closes, then the load
        // query is awaited, and only then is the result built.
        return finishPageProcessing()
                .thenCompose(v -> closeCtx())
                .thenCompose(v -> queryLoadFuture)
                .thenApply(v -> createFinishResult())
                .whenComplete((collection, e) -> {
                    // A failure at any stage fails and removes the context and is rethrown. On
                    // success, only the removal happens.
                    if (e != null) {
                        log.error("Failed to load data into adb: %s", e);
                        failContext(e);
                        throw new CompletionException(e);
                    }
                    writeContextManager.remove(writeContext.getId());
                });
    }

    private CompletableFuture<Void> finishPageProcessing()
    {
        return CompletableFuture.runAsync(() -> {
            try {
                // poll keeps draining while appendPage may still add futures.
                while (!pageFutureQueue.isEmpty()) {
                    CompletableFuture<?> pageFuture = pageFutureQueue.poll();
                    pageFuture.join();
                }
            }
            catch (Exception e) {
                String errMsg = "Failed to finish page processing: " + e.getMessage();
                log.error(e, errMsg);
                throw new TrinoException(StandardErrorCode.GENERIC_USER_ERROR, errMsg, e);
            }
        }, executorService);
    }

    private CompletableFuture<Void> closeCtx()
    {
        // No executor is given, so this runs on the common fork-join pool.
        return CompletableFuture.runAsync(writeContext::close);
    }

    private Collection<Slice> createFinishResult()
    {
        // The result is one 8-byte slice holding the page sink id as a long at offset 0.
        Slice value = Slices.allocate(8);
        GpfdistLoadMetadata metadata = (GpfdistLoadMetadata) writeContext.getMetadata();
        value.setLong(0, metadata.getPageSinkId().getId());
        return ImmutableList.of(value);
    }

    @Override
    public void abort()
    {
        // Failing the load future makes any later appendPage throw. Failing the context makes
        // processors send an error packet at stop.
        TrinoException error = new TrinoException(StandardErrorCode.USER_CANCELED, "Query has been aborted");
        queryLoadFuture.completeExceptionally(error);
        failContext(error);
    }

    private void failContext(Throwable e)
    {
        try {
            pageFutureQueue.clear();
            writeContext.fail(e);
            writeContext.close();
        }
        finally {
            writeContextManager.remove(writeContext.getId());
        }
    }

    @Override
    public long getCompletedBytes()
    {
        return writeContext.getCompletedBytes().get();
    }

    @Override
    public long getMemoryUsage()
    {
        return writeContext.getMemoryUsage().get();
    }
}
