/*
 * Opens JDBC connections through the session's cached data source entry, retrying until a
 * configured timeout runs out. The constructor enables the pool. openConnection then repeatedly
 * fetches the session's entry and asks it for a connection, sleeping 100 ms after each empty
 * attempt. Any exception ends the loop at once and is rethrown as an internal Trino error. If the
 * time runs out first, the method throws an SQLException.
 */
package io.trino.plugin.adb.connector.connection;

import io.airlift.log.Logger;
import io.trino.plugin.adb.connector.connection.pool.CachedDataSourceEntry;
import io.trino.plugin.adb.connector.connection.pool.JdbcDataSourcePool;
import io.trino.plugin.jdbc.ConnectionFactory;
import io.trino.spi.StandardErrorCode;
import io.trino.spi.TrinoException;
import io.trino.spi.connector.ConnectorSession;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Optional;

public class AdbCachedJdbcConnectionFactory
        implements ConnectionFactory
{
    private static final Logger log = Logger.get(AdbCachedJdbcConnectionFactory.class);
    /**
     * Pause between attempts when the entry has no connection to give.
     */
    private static final int RETRY_GETTING_CONNECTION_DELAY_MS = 100;

    private final AdbConnectionConfig connectionConfig;
    private final JdbcDataSourcePool connectionPool;

    public AdbCachedJdbcConnectionFactory(AdbConnectionConfig connectionConfig, JdbcDataSourcePool connectionPool)
    {
        this.connectionConfig = connectionConfig;
        this.connectionPool = connectionPool;
        // Enabled here, so the pool is switched on before any call to openConnection.
        this.connectionPool.enable();
    }

    @Override
    public Connection openConnection(ConnectorSession session)
            throws SQLException
    {
        long startTimeMs = System.currentTimeMillis();
        // The deadline is fixed from the start time. With a zero timeout the body never runs and
        // the method throws at once; with the 30 second default there is room for at most about
        // 300 empty attempts.
        while ((startTimeMs + connectionConfig.getOpenConnectionTimeout().toMillis()) > System.currentTimeMillis()) {
            try {
                CachedDataSourceEntry cachedDataSourceEntry = connectionPool.get(session);
                Optional<Connection> connectionOptional = cachedDataSourceEntry.tryOpenConnection();
                if (connectionOptional.isEmpty()) {
                    // An InterruptedException from this sleep is caught below and reported like
                    // any other failure.
                    Thread.sleep(RETRY_GETTING_CONNECTION_DELAY_MS);
                    continue;
                }
                return connectionOptional.get();
            }
            catch (Exception e) {
                String errMsg = "Failed to open connection" + e.getMessage();
                log.error(e, errMsg);
                throw new TrinoException(StandardErrorCode.GENERIC_INTERNAL_ERROR, errMsg, e);
            }
        }
        throw new SQLException(String.format("Failed to open connection. Timeout %s exceeded", connectionConfig.getOpenConnectionTimeout()));
    }
}
