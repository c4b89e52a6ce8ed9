package io.trino.plugin.adb.connector.cursor.process;

import com.google.common.base.Preconditions;

import io.airlift.log.Logger;
import io.airlift.slice.Slice;
import io.trino.plugin.adb.connector.cursor.context.GpCursorContext;
import io.trino.plugin.adb.connector.protocol.gpfdist.ConnectorRow;
import io.trino.plugin.adb.connector.protocol.gpfdist.DataTransferQueryExecutor;
import io.trino.spi.StandardErrorCode;
import io.trino.spi.TrinoException;
import io.trino.spi.connector.RecordCursor;
import io.trino.spi.type.Type;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.atomic.AtomicLong;

/**
 * A cursor for reading data from Greenplum parallel cursors.
 *
 * <p>This class implements the {@link RecordCursor} interface and provides
 * functionality to read data from Greenplum parallel cursors using gpfdist.
 */
public class GpCursorRecordCursor implements RecordCursor {
    private static final Logger log = Logger.get(GpCursorRecordCursor.class);

    /**
     * Accumulated across advanceNextPosition calls, including time spent blocked in take waiting
     * for rows.
     */
    private final AtomicLong readTimeNanos = new AtomicLong();

    private final GpCursorContext context;
    private final DataTransferQueryExecutor dataTransferQueryExecutor;
    private final List<Type> columnTypes;
    private final GpCursorBufferedRowProcessingService rowProcessingService;

    /**
     * Set only by close. A read failure releases the context without setting this flag.
     */
    private boolean isClosed;
    private boolean isQueryStarted;
    private ConnectorRow currentRow;
    private long unloadedRows;

    private CompletableFuture<Void> cursorQueryFuture;

    /**
     * Constructs a new {@code GpCursorRecordCursor} with the specified parameters.
     *
     * @param context the context containing configuration and state for this cursor
     * @param dataTransferQueryExecutor the executor for transferring data from the parallel cursor
     * @param columnTypes the list of column types matching the selected columns
     */
    public GpCursorRecordCursor(
            GpCursorContext context,
            DataTransferQueryExecutor dataTransferQueryExecutor,
            List<Type> columnTypes) {
        this.context = context;
        this.dataTransferQueryExecutor = dataTransferQueryExecutor;
        this.columnTypes = columnTypes;
        this.rowProcessingService = context.getRowProcessingService();
    }

    /**
     * Advances to the next position in the cursor.
     *
     * @return true if there are more rows available, false otherwise
     */
    @Override
    public boolean advanceNextPosition() {
        if (isClosed) {
            return false;
        }
        long startNanoSec = System.nanoTime();

        try {
            // The transfer query starts lazily on the first advance, so a cursor that is never
            // read starts no transfer.
            if (!isQueryStarted) {
                this.cursorQueryFuture = executeTransferDataQuery();
                this.isQueryStarted = true;
            }

            // Blocks until a row is buffered or the transfer has stopped. Null means it stopped
            // with nothing left.
            this.currentRow = rowProcessingService.take();
            // Checked even when a row was returned, so a transfer failure surfaces on the next
            // advance instead of after the buffer drains.
            if (rowProcessingService.getProcessingError() != null) {
                throw rowProcessingService.getProcessingError();
            }

            if (this.currentRow != null) {
                this.unloadedRows++;
                // Bytes move from the memory counter to the completed counter as the row is handed
                // over. A 200 byte row adds 200 to completed bytes and subtracts 200 from buffered
                // memory.
                context.getCompletedBytes().addAndGet(this.currentRow.getEstimatedSize());
                context.getMemoryUsage().addAndGet(-this.currentRow.getEstimatedSize());
                return true;
            }

            log.info("Data retrieving is finished for gp parallel cursor %s. Unloaded rows %s.",
                    context.getCursorName(),
                    this.unloadedRows);
            return false;
        } catch (Throwable e) {
            /*
             * Fail the transfer future unless the transfer has already stopped,
             * then release the buffered rows.
             */
            if (!context.getRowProcessingService().getIsStopped().get()) {
                cursorQueryFuture.completeExceptionally(e);
            }
            // Clears the buffer but leaves isClosed false, so a later close clears it again.
            closeCtx();

            // Every failure, including one raised by the transfer, is wrapped as
            // GENERIC_INTERNAL_ERROR with the original as its cause.
            throw new TrinoException(StandardErrorCode.GENERIC_INTERNAL_ERROR,
                    "Failed to unload data from adb: " + e.getMessage(),
                    e);
        } finally {
            readTimeNanos.addAndGet(System.nanoTime() - startNanoSec);
        }
    }

    /**
     * Executes the data transfer query for this cursor.
     *
     * @return a CompletableFuture that will be completed when the data transfer is complete
     */
    private CompletableFuture<Void> executeTransferDataQuery() {
        // whenComplete returns a derived future, and that derived stage is what the cursor keeps
        // and fails in advanceNextPosition.
        return dataTransferQueryExecutor.execute().whenComplete((v, error) -> {
            // Both branches stop the buffer so a consumer blocked in take wakes. On failure the
            // error is stored alongside the stop, and the next advance rethrows it.
            if (error != null) {
                context.getRowProcessingService().stopExceptionally(error);
                throw new CompletionException(error);
            }
            context.getRowProcessingService().stop();
        });
    }

    /**
     * Returns the number of bytes processed so far.
     *
     * @return the number of bytes processed
     */
    @Override
    public long getCompletedBytes() {
        return context.getCompletedBytes().get();
    }

    /**
     * Returns the time spent reading data in nanoseconds.
     *
     * @return the time spent reading data in nanoseconds
     */
    @Override
    public long getReadTimeNanos() {
        return readTimeNanos.get();
    }

    /**
     * Returns the current memory usage in bytes.
     *
     * @return the current memory usage in bytes
     */
    @Override
    public long getMemoryUsage() {
        return context.getMemoryUsage().get();
    }

    /**
     * Returns the type of the column at the specified index.
     *
     * @param field the index of the column
     * @return the type of the column
     * @throws IllegalArgumentException if the field index is out of bounds
     */
    @Override
    public Type getType(int field) {
        Preconditions.checkArgument(field < columnTypes.size());
        return columnTypes.get(field);
    }

    /**
     * Returns the boolean value of the column at the specified index.
     *
     * @param field the index of the column
     * @return the boolean value of the column
     * @throws ClassCastException if the column is not of boolean type
     */
    @Override
    public boolean getBoolean(int field) {
        // The unchecked cast in get resolves to the declared return type here. For primitive
        // getters a null value unboxes to NullPointerException, so isNull must be checked first.
        return get(field);
    }

    /**
     * Returns the long value of the column at the specified index.
     *
     * @param field the index of the column
     * @return the long value of the column
     * @throws ClassCastException if the column is not of long type
     */
    @Override
    public long getLong(int field) {
        return get(field);
    }

    /**
     * Returns the double value of the column at the specified index.
     *
     * @param field the index of the column
     * @return the double value of the column
     * @throws ClassCastException if the column is not of double type
     */
    @Override
    public double getDouble(int field) {
        return get(field);
    }

    /**
     * Returns the slice value of the column at the specified index.
     *
     * @param field the index of the column
     * @return the slice value of the column
     * @throws ClassCastException if the column is not of slice type
     */
    @Override
    public Slice getSlice(int field) {
        return get(field);
    }

    /**
     * Returns the object value of the column at the specified index.
     *
     * @param field the index of the column
     * @return the object value of the column
     */
    @Override
    public Object getObject(int field) {
        return get(field);
    }

    /**
     * Checks if the column at the specified index is null.
     *
     * @param field the index of the column
     * @return true if the column is null, false otherwise
     */
    @Override
    public boolean isNull(int field) {
        return get(field) == null;
    }

    @SuppressWarnings("unchecked")
    private <T> T get(int field) {
        // Valid only after advanceNextPosition has returned true; before the first row currentRow
        // is null.
        return (T) this.currentRow.getColumnValues().get(field).value();
    }

    /**
     * Closes this cursor and releases all associated resources.
     *
     * <p>This method:
     *   <li>Marks the cursor as closed
     *   <li>Closes the context and its resources
     */
    @Override
    public void close() {
        // A second close does nothing.
        if (!isClosed) {
            isClosed = true;
            closeCtx();
        }
    }

    private void closeCtx() {
        this.context.close();
    }
}
