/*
 * Contract for one cached pool entry: obtain a connection if the pool is still open, or attempt to
 * close it.
 */
package io.trino.plugin.adb.connector.connection.pool;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Optional;

public interface CachedDataSourceEntry
{
    Optional<Connection> tryOpenConnection()
            throws SQLException;

    boolean tryCloseDataSource();
}
