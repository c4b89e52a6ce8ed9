/*
 * Streams rows unloaded from adb into Trino as a RecordCursor. The first advanceNextPosition call
 * starts the data transfer query asynchronously. Rows are then taken from the buffered row
 * processing service held by the shared ReadContext until it yields null. The transfer query's
 * completion callback stops that service, either normally or with the query's error. Completed
 * bytes and memory usage are counters kept in the ReadContext, and any failure or close() closes
 * the context and removes it from the ContextManager.
 */
package io.trino.plugin.adb.connector.protocol.gpfdist.unload.process;

import com.google.common.base.Preconditions;

import io.airlift.log.Logger;
import io.airlift.slice.Slice;
import io.trino.plugin.adb.connector.decode.ColumnValue;
import io.trino.plugin.adb.connector.protocol.gpfdist.ConnectorRow;
import io.trino.plugin.adb.connector.protocol.gpfdist.ContextManager;
import io.trino.plugin.adb.connector.protocol.gpfdist.DataTransferQueryExecutor;
import io.trino.plugin.adb.connector.protocol.gpfdist.unload.context.ReadContext;
import io.trino.spi.StandardErrorCode;
import io.trino.spi.TrinoException;
import io.trino.spi.connector.RecordCursor;
import io.trino.spi.type.Type;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.atomic.AtomicLong;

public class GpfdistRecordCursor
        implements RecordCursor
{
    private static final Logger log = Logger.get(GpfdistRecordCursor.class);
    /**
     * Accumulates wall time spent inside advanceNextPosition, including time blocked waiting for
     * the next row.
     */
    private final AtomicLong readTimeNanos = new AtomicLong();
    private final ReadContext readContext;
    private final ContextManager<ReadContext> contextManager;
    private final DataTransferQueryExecutor dataTransferQueryExecutor;
    private final List<Type> columnTypes;
    private final GpfdistBufferedRowProcessingService rowProcessingService;
    /**
     * Set by close() so the context is closed and deregistered only once; once set,
     * advanceNextPosition returns false without touching the service.
     */
    private boolean isClosed;
    /**
     * Ensures the transfer query is executed at most once per cursor, on the first advance rather
     * than at construction.
     */
    private boolean isQueryStarted;
    private ConnectorRow currentRow;
    private long unloadedRows;
    /**
     * Kept so that a failure seen on the reading side can be pushed into the running transfer
     * query.
     */
    private CompletableFuture<Void> dataTransferQueryFuture;

    public GpfdistRecordCursor(ContextManager<ReadContext> contextManager, ReadContext readContext, DataTransferQueryExecutor dataTransferQueryExecutor, List<Type> columnTypes)
    {
        this.readContext = readContext;
        this.contextManager = contextManager;
        this.dataTransferQueryExecutor = dataTransferQueryExecutor;
        this.columnTypes = columnTypes;
        this.rowProcessingService = readContext.getRowProcessingService();
    }

    @Override
    public boolean advanceNextPosition()
    {
        if (isClosed) {
            return false;
        }

        long startNanoSec = System.nanoTime();

        try {
            if (!isQueryStarted) {
                dataTransferQueryFuture = executeTransferDataQuery();
                isQueryStarted = true;
            }

            // take() returns the next decoded row or null. The processing error is checked after
            // take(), so an error recorded by the service fails this call even when a row was
            // returned.
            currentRow = rowProcessingService.take();
            if (rowProcessingService.getProcessingError() != null) {
                throw rowProcessingService.getProcessingError();
            }

            if (currentRow != null) {
                unloadedRows++;
                // The row's estimated size moves from memory usage to completed bytes. For
                // example, a row estimated at 100 bytes adds 100 to completed bytes and subtracts
                // 100 from memory usage.
                readContext.getCompletedBytes().addAndGet(currentRow.getEstimatedSize());
                readContext.getMemoryUsage().addAndGet(-currentRow.getEstimatedSize());
                return true;
            }
            log.info("Data processing is finished. Unloaded rows %s. Processing result: %s", unloadedRows, readContext.getRowProcessingService().getSegmentDataProcessors().values());
            return false;
        }
        catch (Throwable e) {
            // The failure is forwarded into the transfer query future only while the processing
            // service has not yet been stopped.
            if (!readContext.getRowProcessingService().getIsStopped().get()) {
                dataTransferQueryFuture.completeExceptionally(e);
            }

            log.warn(
                    "Processed rows to target: %d. Unloading from adb result: %s",
                    unloadedRows,
                    readContext.getRowProcessingService().getSegmentDataProcessors().values());
            //close resources on the first adb error
            closeCtx();
            // Every failure, including a processing error rethrown above, reaches Trino as
            // GENERIC_INTERNAL_ERROR, with the original cause attached.
            throw new TrinoException(StandardErrorCode.GENERIC_INTERNAL_ERROR, "Failed to unload data from adb: " + e.getMessage(), e);
        }
        finally {
            readTimeNanos.addAndGet(System.nanoTime() - startNanoSec);
        }
    }

    private CompletableFuture<Void> executeTransferDataQuery()
    {
        // whenComplete returns a new future. On error, the callback calls stopExceptionally on the
        // service and rethrows wrapped in CompletionException; on success it calls stop().
        return dataTransferQueryExecutor.execute().whenComplete((v, error) -> {
            log.debug("Data transfer query finished for contextId: %s", readContext.getId());
            if (error != null) {
                readContext.getRowProcessingService().stopExceptionally(error);
                throw new CompletionException(error);
            }

            readContext.getRowProcessingService().stop();
        });
    }

    @Override
    public long getCompletedBytes()
    {
        return readContext.getCompletedBytes().get();
    }

    @Override
    public long getReadTimeNanos()
    {
        return readTimeNanos.get();
    }

    @Override
    public long getMemoryUsage()
    {
        return readContext.getMemoryUsage().get();
    }

    @Override
    public Type getType(int field)
    {
        // Rejects an index at or past the column count with IllegalArgumentException.
        Preconditions.checkArgument(field < columnTypes.size());
        return columnTypes.get(field);
    }

    @Override
    public boolean getBoolean(int field)
    {
        return get(field);
    }

    @Override
    public long getLong(int field)
    {
        return get(field);
    }

    @Override
    public double getDouble(int field)
    {
        return get(field);
    }

    @Override
    public Slice getSlice(int field)
    {
        return get(field);
    }

    @Override
    public Object getObject(int field)
    {
        return get(field);
    }

    @Override
    public boolean isNull(int field)
    {
        return get(field) == null;
    }

    @SuppressWarnings("unchecked")
    private <T> T get(int field)
    {
        ColumnValue value = currentRow.getColumnValues().get(field);
        return (T) value.value();
    }

    @Override
    public void close()
    {
        if (!isClosed) {
            isClosed = true;
            closeCtx();
        }
    }

    /**
     * The context is removed from the ContextManager in finally, so it is deregistered even if
     * readContext.close() throws.
     */
    private void closeCtx()
    {
        try {
            readContext.close();
        }
        finally {
            contextManager.remove(readContext.getId());
        }
    }
}
