package io.trino.plugin.adb.connector.protocol.gpfdist.load;

/**
 * Provides and manages a pool of PageProcessor instances for concurrent data loading operations.
 * <p>
 * This provider maintains a collection of PageProcessor instances that can be reused across
 * multiple page processing operations.
 * </p>
 */
public interface PageProcessorProvider
{
    /**
     * Adds a PageProcessor instance back to the provider pool.
     * <p>
     * This method returns a PageProcessor to the pool for reuse.
     * </p>
     *
     * @param pageProcessor PageProcessor instance to return to the pool
     * @return true if the processor was successfully added to the pool
     */
    boolean add(PageProcessor pageProcessor);

    /**
     * Retrieves a PageProcessor instance from the provider pool.
     *
     * @return PageProcessor instance for data loading operations
     */
    PageProcessor take();

    /**
     * Releases all provider resources.
     */
    void close();
}
