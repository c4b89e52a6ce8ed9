/*
 * Supplies a cached pool entry per session, with an enable step and AutoCloseable shutdown.
 */
package io.trino.plugin.adb.connector.connection.pool;

import io.trino.spi.connector.ConnectorSession;

public interface JdbcDataSourcePool
        extends AutoCloseable
{
    void enable();

    CachedDataSourceEntry get(ConnectorSession session);
}
