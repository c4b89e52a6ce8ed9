/*
 * Holds the shared state of one read: its id, the unload metadata, the row decoder and the
 * buffered row service that decoded rows flow through. It adds two pieces of state of its own. The
 * first is a byte counter that callers advance through the returned AtomicLong. The second is an
 * error slot set by fail. Memory usage is delegated to the row service. Closing clears that
 * service, which also stops it.
 */
package io.trino.plugin.adb.connector.protocol.gpfdist.unload.context;

import io.airlift.log.Logger;
import io.trino.plugin.adb.connector.decode.RowDecoder;
import io.trino.plugin.adb.connector.protocol.gpfdist.Context;
import io.trino.plugin.adb.connector.protocol.gpfdist.metadata.ContextId;
import io.trino.plugin.adb.connector.protocol.gpfdist.metadata.GpfdistMetadata;
import io.trino.plugin.adb.connector.protocol.gpfdist.metadata.GpfdistUnloadMetadata;
import io.trino.plugin.adb.connector.protocol.gpfdist.unload.process.GpfdistBufferedRowProcessingService;

import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

public class ReadContext
        implements Context
{
    private static final Logger log = Logger.get(ReadContext.class);

    private final ContextId id;
    private final GpfdistUnloadMetadata metadata;
    private final RowDecoder<String> rowDecoder;
    private final GpfdistBufferedRowProcessingService rowProcessingService;

    private final AtomicLong completedBytes = new AtomicLong();
    private final AtomicReference<Throwable> error = new AtomicReference<>();

    public ReadContext(
            GpfdistUnloadMetadata metadata,
            RowDecoder<String> rowDecoder,
            GpfdistBufferedRowProcessingService rowProcessingService)
    {
        // The id is built from the metadata's external table.
        this(new ContextId(metadata.getExternalTable()), metadata, rowDecoder, rowProcessingService);
    }

    public ReadContext(
            ContextId id,
            GpfdistUnloadMetadata metadata,
            RowDecoder<String> rowDecoder,
            GpfdistBufferedRowProcessingService rowProcessingService)
    {
        this.id = id;
        this.metadata = metadata;
        this.rowDecoder = rowDecoder;
        this.rowProcessingService = rowProcessingService;
    }

    @Override
    public ContextId getId()
    {
        return id;
    }

    /**
     * Each call replaces the stored cause, so only the latest failure is kept; getError returns
     * null until the first call.
     */
    @Override
    public void fail(Throwable cause)
    {
        error.set(cause);
    }

    @Override
    public Throwable getError()
    {
        return error.get();
    }

    @Override
    public GpfdistMetadata getMetadata()
    {
        return metadata;
    }

    public RowDecoder<String> getRowDecoder()
    {
        return rowDecoder;
    }

    /**
     * Returns the live counter, not a copy, so increments by one caller are seen by every holder
     * of this context.
     */
    public AtomicLong getCompletedBytes()
    {
        return completedBytes;
    }

    /**
     * Also a live counter, shared with the row service rather than a snapshot of it.
     */
    public AtomicLong getMemoryUsage()
    {
        return rowProcessingService.getUsedBufferedRowsMemory();
    }

    public GpfdistBufferedRowProcessingService getRowProcessingService()
    {
        return rowProcessingService;
    }

    /**
     * After clear the service is stopped and empty, so a waiting take returns null instead of
     * blocking.
     */
    @Override
    public void close()
    {
        rowProcessingService.clear();
        log.debug("Closed read context %s", id);
    }
}
