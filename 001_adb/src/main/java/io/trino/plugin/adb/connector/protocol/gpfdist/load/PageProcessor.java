package io.trino.plugin.adb.connector.protocol.gpfdist.load;

import io.trino.spi.Page;

/**
 * Processes data pages and prepares them for transfer to Greenplum via gpfdist protocol.
 */
public interface PageProcessor
{
    /**
     * Processes a single data page for transfer to Greenplum.
     *
     * @param page Data page containing rows to be transferred to Greenplum
     */
    void process(Page page);

    /**
     * Stops the page processing pipeline.
     * <p>
     * Performs the final operations needed to complete the data transfer.
     * </p>
     */
    void stop();
}
