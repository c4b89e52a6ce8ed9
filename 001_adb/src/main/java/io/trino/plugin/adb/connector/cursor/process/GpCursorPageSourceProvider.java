/*
 * Builds a page source for each split, choosing the Greenplum parallel cursor path or the plain
 * JDBC path by the split's runtime type. Both delegates are built once in the constructor from the
 * same client and are reused for every split.
 */
package io.trino.plugin.adb.connector.cursor.process;

import com.google.inject.Inject;

import dev.failsafe.RetryPolicy;

import io.trino.plugin.adb.AdbPluginConfig;
import io.trino.plugin.adb.connector.cursor.connection.ConnectionFactoryProvider;
import io.trino.plugin.adb.connector.table.AdbJdbcSplit;
import io.trino.plugin.jdbc.ForBaseJdbc;
import io.trino.plugin.jdbc.ForJdbcClient;
import io.trino.plugin.jdbc.JdbcClient;
import io.trino.plugin.jdbc.JdbcPageSourceProvider;
import io.trino.plugin.jdbc.JdbcTableHandle;
import io.trino.spi.connector.ColumnHandle;
import io.trino.spi.connector.ConnectorPageSource;
import io.trino.spi.connector.ConnectorPageSourceProvider;
import io.trino.spi.connector.ConnectorSession;
import io.trino.spi.connector.ConnectorSplit;
import io.trino.spi.connector.ConnectorTableCredentials;
import io.trino.spi.connector.ConnectorTableHandle;
import io.trino.spi.connector.ConnectorTransactionHandle;
import io.trino.spi.connector.DynamicFilter;
import io.trino.spi.connector.RecordPageSource;

import java.util.List;
import java.util.Optional;
import java.util.concurrent.ExecutorService;

public class GpCursorPageSourceProvider implements ConnectorPageSourceProvider {
    private final GpCursorRecordSetProvider recordSetProvider;
    private final JdbcPageSourceProvider regularPageSourceProvider;

    @Inject
    public GpCursorPageSourceProvider(
            @ForBaseJdbc JdbcClient client,
            AdbPluginConfig pluginConfig,
            ConnectionFactoryProvider connectionFactoryProvider,
            @ForJdbcClient ExecutorService recordSetExecutor,
            RetryPolicy<Object> policy) {
        // The record set provider casts the client to AdbSqlClient, so the injected base client
        // must be one.
        this.recordSetProvider = new GpCursorRecordSetProvider(client, pluginConfig, connectionFactoryProvider);
        // Only the plain JDBC path uses the injected executor and retry policy.
        this.regularPageSourceProvider = new JdbcPageSourceProvider(client, recordSetExecutor, policy);
    }

    @Override
    public ConnectorPageSource createPageSource(
            ConnectorTransactionHandle transaction,
            ConnectorSession session,
            ConnectorSplit split,
            ConnectorTableHandle table,
            Optional<ConnectorTableCredentials> tableCredentials,
            List<ColumnHandle> columns,
            DynamicFilter dynamicFilter) {
        // Unconditional cast: a table handle of another type fails here with ClassCastException.
        JdbcTableHandle tableHandle = (JdbcTableHandle) table;

        // Cursor splits ignore the tableCredentials and dynamicFilter arguments; the record set
        // provider narrows the table with the split's own dynamic filter instead.
        if (split instanceof AdbJdbcSplit adbJdbcSplit) {
            return new RecordPageSource(
                    recordSetProvider.getRecordSet(transaction, session, adbJdbcSplit, tableHandle, columns));
        }

        // Any other split goes to the standard JDBC provider with every argument.
        return regularPageSourceProvider.createPageSource(
                transaction, session, split, tableHandle, tableCredentials, columns, dynamicFilter);
    }
}
