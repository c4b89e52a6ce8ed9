package io.trino.plugin.adb.connector.cursor.context;

import io.airlift.log.Logger;
import io.trino.plugin.adb.connector.cursor.process.GpCursorBufferedRowProcessingService;
import io.trino.plugin.adb.connector.table.AdbJdbcSplit;
import io.trino.plugin.jdbc.JdbcColumnHandle;
import io.trino.plugin.jdbc.JdbcTableHandle;

import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Context for processing the request to greenplum parallel cursor.
 * Holds all necessary information for reading a single split.
 *
 */
public class GpCursorContext {
    /**
     * Used only by close, to record which cursor was released.
     */
    private static final Logger log = Logger.get(GpCursorContext.class);

    /* The name of the parallel cursor. */
    private final String cursorName;

    /**
     * Already intersected with the split's dynamic filter by GpCursorRecordSetProvider, so it can
     * be narrower than the handle the engine planned with.
     */
    private final JdbcTableHandle tableHandle;
    private final List<JdbcColumnHandle> columnHandles;
    private final AdbJdbcSplit split;

    /* Buffers the retrieved rows. */
    private final GpCursorBufferedRowProcessingService rowProcessingService;
    /**
     * Copied from the plugin configuration by the record set provider; this class does not check
     * its range.
     */
    private final int retrieveCursorBatchSize;

    /* Counter of bytes already handed over to the engine. */
    private final AtomicLong completedBytes = new AtomicLong();
 
    /**
     * Constructs a new {@code GpCursorContext} with the specified parameters.
     *
     * @param cursorName            the name of the cursor to be retrieved
     * @param tableHandle           the table handle providing table metadata
     * @param columnHandles         the list of column handles defining selected columns
     * @param split                 the split being processed
     * @param rowProcessingService  the service responsible for processing row buffers
     * @param retrieveCursorBatchSize the batch size to be used when retrieving the cursor
     */
    public GpCursorContext(
            String cursorName,
            JdbcTableHandle tableHandle,
            List<JdbcColumnHandle> columnHandles,
            AdbJdbcSplit split,
            GpCursorBufferedRowProcessingService rowProcessingService,
            int retrieveCursorBatchSize) {
        this.cursorName = cursorName;
        this.tableHandle = tableHandle;
        this.columnHandles = columnHandles;
        this.split = split;
        this.rowProcessingService = rowProcessingService;
        this.retrieveCursorBatchSize = retrieveCursorBatchSize;
    }

    /**
     * Returns the name of the cursor to be retrieved.
     *
     * @return the cursor name
     */
    public String getCursorName() {
        return cursorName;
    }

    /**
     * Returns the table handle containing table metadata.
     *
     * @return the table handle
     */
    public JdbcTableHandle getTableHandle() {
        return tableHandle;
    }

    /**
     * Returns the list of column handles defining selected columns.
     *
     * @return the list of column handles
     */
    public List<JdbcColumnHandle> getColumnHandles() {
        return columnHandles;
    }

    /**
     * Returns the split being processed.
     *
     * @return the split
     */
    public AdbJdbcSplit getSplit() {
        return split;
    }

    /**
     * Returns the atomic long that stores the number of completed bytes.
     *
     * @return the completed bytes counter
     */
    public AtomicLong getCompletedBytes() {
        // Returned as a live counter, not a value. The record cursor adds each row's estimated
        // size here as it hands the row over, and reads it back for getCompletedBytes.
        return completedBytes;
    }

    /**
     * Returns the service responsible for processing row buffers.
     *
     * @return the row processing service
     */
    public GpCursorBufferedRowProcessingService getRowProcessingService() {
        return rowProcessingService;
    }

    /**
     * Returns the batch size to be used when retrieving the cursor.
     *
     * @return the batch size
     */
    public int getRetrieveCursorBatchSize() {
        return retrieveCursorBatchSize;
    }

    /**
     * Returns the atomic long that stores memory usage in bytes.
     *
     * @return the memory usage counter
     */
    public AtomicLong getMemoryUsage() {
        // This is not a separate counter but the row processing service's own instance, so the
        // producer's increments in put and the record cursor's decrements after take meet in one
        // value.
        return rowProcessingService.getUsedBufferedRowsMemory();
    }

    /**
     * Closes this context and releases all associated resources.
     *
     * <p>This method:
     *   <li>Clears the row processing service buffers
     *   <li>Logs debug information about the closed cursor
     */
    public void close() {
        // Can run more than once for one cursor: once on a read failure and again on close.
        // Clearing an already empty queue has no further effect.
        rowProcessingService.clear();
        log.debug("Closed context for cursor: %s", cursorName);
    }
}
