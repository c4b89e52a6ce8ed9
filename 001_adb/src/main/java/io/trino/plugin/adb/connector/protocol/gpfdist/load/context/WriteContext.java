package io.trino.plugin.adb.connector.protocol.gpfdist.load.context;

import io.airlift.log.Logger;
import io.airlift.units.DataSize;
import io.trino.plugin.adb.connector.protocol.gpfdist.Context;
import io.trino.plugin.adb.connector.protocol.gpfdist.load.PageProcessorProvider;
import io.trino.plugin.adb.connector.protocol.gpfdist.metadata.ContextId;
import io.trino.plugin.adb.connector.protocol.gpfdist.metadata.GpfdistLoadMetadata;
import io.trino.plugin.adb.connector.protocol.gpfdist.metadata.GpfdistMetadata;

import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Context for managing write operations from Trino to Greenplum via GPFDIST protocol.
 * <p>
 * Tracks resources, errors, and metadata throughout the lifecycle of a data write operation,
 * coordinating between Trino's internal structures and the GPFDIST protocol requirements.
 * </p>
 */
public class WriteContext
        implements Context
{
    private static final Logger log = Logger.get(WriteContext.class);

    private final ContextId id;
    private final GpfdistLoadMetadata metadata;

    /**
     * Both counters are atomic because processor threads update them while the page sink reads
     * them. Memory usage counts retained bytes of pages written but not yet flushed.
     */
    private final AtomicLong completedBytes = new AtomicLong();
    private final AtomicLong memoryUsage = new AtomicLong();
    /**
     * Holds only the latest failure passed to fail. Processors read it at stop to choose an error
     * packet.
     */
    private final AtomicReference<Throwable> error = new AtomicReference<>();
    private final PageProcessorProvider pageProcessorProvider;

    private final DataSize writeBufferSize;

    /**
     * Creates a write context for a GPFDIST write operation.
     *
     * @param metadata           GPFDIST load metadata for the target table
     * @param writeBufferSize    Size of write buffer
     * @param pageProcessorProvider Provider for page processing pipelines
     */
    public WriteContext(GpfdistLoadMetadata metadata, DataSize writeBufferSize, PageProcessorProvider pageProcessorProvider)
    {
        // The context id is built from the external table name in the metadata.
        this(new ContextId(metadata.getExternalTable()), metadata, writeBufferSize, pageProcessorProvider);
    }

    /**
     * Creates a write context with specific context id.
     *
     * @param id                 Unique context identifier
     * @param metadata           GPFDIST load metadata for the target table
     * @param writeBufferSize    Size of write buffer
     * @param pageProcessorProvider Provider for page processing pipelines
     */
    public WriteContext(ContextId id, GpfdistLoadMetadata metadata, DataSize writeBufferSize, PageProcessorProvider pageProcessorProvider)
    {
        this.id = id;
        this.metadata = metadata;
        this.writeBufferSize = writeBufferSize;
        this.pageProcessorProvider = pageProcessorProvider;
    }

    /**
     * Retrieves the unique context identifier.
     *
     * @return Context ID for this write operation
     */
    @Override
    public ContextId getId()
    {
        return id;
    }

    /**
     * Retrieves the metadata associated with this context.
     *
     * @return Metadata for the write operation
     */
    @Override
    public GpfdistMetadata getMetadata()
    {
        return metadata;
    }

    public AtomicLong getCompletedBytes()
    {
        return completedBytes;
    }

    public AtomicLong getMemoryUsage()
    {
        return memoryUsage;
    }

    public DataSize getWriteBufferSize()
    {
        return writeBufferSize;
    }

    @Override
    public void fail(Throwable e)
    {
        // A later call replaces any earlier error without checking it.
        error.set(e);
    }

    @Override
    public Throwable getError()
    {
        return error.get();
    }

    public PageProcessorProvider getPageProcessorProvider()
    {
        return pageProcessorProvider;
    }

    @Override
    public void close()
    {
        // Only the processor provider is released here. The error and both counters stay readable
        // afterwards.
        pageProcessorProvider.close();
        log.debug("Closed write context %s", id);
    }
}
