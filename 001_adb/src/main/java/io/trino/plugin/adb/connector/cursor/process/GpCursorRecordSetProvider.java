package io.trino.plugin.adb.connector.cursor.process;

import io.trino.plugin.adb.AdbPluginConfig;
import io.trino.plugin.adb.connector.AdbSqlClient;
import io.trino.plugin.adb.connector.cursor.connection.ConnectionFactoryProvider;
import io.trino.plugin.adb.connector.cursor.context.GpCursorContext;
import io.trino.plugin.adb.connector.cursor.query.GpCursorExecutor;
import io.trino.plugin.adb.connector.protocol.gpfdist.ExecutorServiceProvider;
import io.trino.plugin.adb.connector.table.AdbJdbcSplit;
import io.trino.plugin.jdbc.JdbcClient;
import io.trino.plugin.jdbc.JdbcColumnHandle;
import io.trino.plugin.jdbc.JdbcTableHandle;
import io.trino.spi.connector.ColumnHandle;
import io.trino.spi.connector.ConnectorRecordSetProvider;
import io.trino.spi.connector.ConnectorSession;
import io.trino.spi.connector.ConnectorSplit;
import io.trino.spi.connector.ConnectorTableHandle;
import io.trino.spi.connector.ConnectorTransactionHandle;
import io.trino.spi.connector.RecordSet;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;

/**
 * Provides {@link RecordSet} instances for retrieving data from Greenplum parallel cursors.
 *
 * <p>This class implements the {@link ConnectorRecordSetProvider} interface and is responsible
 * for creating the necessary components to read data from Greenplum parallel cursors using gpfdist.
 */
public class GpCursorRecordSetProvider implements ConnectorRecordSetProvider {
    private final AdbSqlClient client;

    private final ExecutorService gpCursorQueryThreadExecutor;
    private final ExecutorService gpCursorSegmentEndpointQueryThreadExecutor;

    private final AdbPluginConfig pluginConfig;
    private final ConnectionFactoryProvider connectionFactoryProvider;

    /**
     * Constructs a new {@code GpCursorRecordSetProvider} with the specified parameters.
     *
     * @param client the JDBC client for database operations
     * @param pluginConfig the plugin configuration
     * @param connectionFactoryProvider the provider for connection factories
     */
    public GpCursorRecordSetProvider(
            JdbcClient client,
            AdbPluginConfig pluginConfig,
            ConnectionFactoryProvider connectionFactoryProvider) {
        // The injected client must be an AdbSqlClient; any other JdbcClient fails here at
        // construction.
        this.client = (AdbSqlClient) client;
        // Shared static executors from ExecutorServiceProvider. They are not created per provider,
        // and nothing in this class shuts them down.
        this.gpCursorQueryThreadExecutor = ExecutorServiceProvider.GP_CURSOR_EXECUTOR_SERVICE;
        this.gpCursorSegmentEndpointQueryThreadExecutor =
                ExecutorServiceProvider.GP_CURSOR_SEGMENT_ENDPOINT_QUERY_EXECUTOR_SERVICE;
        this.pluginConfig = pluginConfig;
        this.connectionFactoryProvider = connectionFactoryProvider;
    }

    /**
     * Creates a {@link RecordSet} for reading data from a Greenplum parallel cursor.
     *
     * <p>This method:
     *   <li>Generates a unique cursor name
     *   <li>Initializes a {@link GpCursorBufferedRowProcessingService}
     *   <li>Creates a {@link GpCursorContext} with the provided parameters
     *   <li>Creates a {@link GpCursorExecutor} to manage the data transfer
     *   <li>Returns a new {@link GpCursorRecordSet} instance configured with the created context and executor
     *
     * @param transaction the transaction handle
     * @param session the connector session
     * @param split the connector split with partition information
     * @param table the table handle
     * @param columns the columns to select
     * @return a {@link RecordSet} for reading data from the Greenplum parallel cursor
     */
    @Override
    public RecordSet getRecordSet(
            ConnectorTransactionHandle transaction,
            ConnectorSession session,
            ConnectorSplit split,
            ConnectorTableHandle table,
            List<? extends ColumnHandle> columns) {
        // Every column must be a JdbcColumnHandle; any other type throws ClassCastException while
        // the list is built.
        AdbJdbcSplit adbJdbcSplit = (AdbJdbcSplit) split;
        List<JdbcColumnHandle> jdbcColumnHandles = columns.stream()
                .map(columnHandle -> (JdbcColumnHandle) columnHandle)
                .toList();

        // A fresh buffer for each split, so each record set has its own byte limit and memory
        // counter.
        GpCursorBufferedRowProcessingService rowProcessingService = new GpCursorBufferedRowProcessingService(pluginConfig);
        // Each call gets a new cursor name. The table handle stored in the context carries the
        // split's dynamic filter intersected with the table constraint; the filter keys are cast
        // to ColumnHandle to match that call.
        GpCursorContext context = new GpCursorContext(
                generateCursorName(),
                ((JdbcTableHandle) table).intersectedWithConstraint(adbJdbcSplit
                        .getDynamicFilter()
                        .transformKeys(ColumnHandle.class::cast)),
                jdbcColumnHandles,
                adbJdbcSplit,
                rowProcessingService,
                pluginConfig.getGpParallelCursorRetrieveBatchSize());
        GpCursorExecutor executor = new GpCursorExecutor(client, session, connectionFactoryProvider,
                gpCursorQueryThreadExecutor, gpCursorSegmentEndpointQueryThreadExecutor, context);
        return new GpCursorRecordSet(context, executor);
    }

    private String generateCursorName() {
        // Dashes are removed from the UUID, leaving a 32 hex digit suffix: 36 characters minus 4
        // dashes, appended after gp_parallel_cursor_.
        return String.format("gp_parallel_cursor_%s", UUID.randomUUID().toString().replaceAll("-", ""));
    }
}
