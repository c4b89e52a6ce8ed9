/*
 * Wraps one Hikari data source so that handing out a connection and closing the pool never
 * overlap. Both methods hold the same lock, so a connection is only requested while the pool is
 * open. The pool is only closed when none of its connections are active.
 */
package io.trino.plugin.adb.connector.connection.pool;

import com.zaxxer.hikari.HikariDataSource;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Optional;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class AdbCachedDataSourceEntry
        implements CachedDataSourceEntry
{
    private final Lock lock = new ReentrantLock();
    private final HikariDataSource dataSource;

    public AdbCachedDataSourceEntry(HikariDataSource dataSource)
    {
        this.dataSource = dataSource;
    }

    public Optional<Connection> tryOpenConnection()
            throws SQLException
    {
        this.lock.lock();

        try {
            // An empty result means an earlier tryCloseDataSource already closed the pool.
            // Hikari's getConnection can still throw SQLException, for example when no connection
            // frees up in time.
            return !this.dataSource.isClosed() ? Optional.of(this.dataSource.getConnection()) : Optional.empty();
        }
        finally {
            this.lock.unlock();
        }
    }

    public boolean tryCloseDataSource()
    {
        this.lock.lock();

        try {
            // The data source is only closed once none of its connections are in use
            if (this.dataSource.getHikariPoolMXBean().getActiveConnections() != 0) {
                return false;
            }
            else {
                this.dataSource.close();
                return true;
            }
        }
        finally {
            this.lock.unlock();
        }
    }
}
