/*
 * Chooses, for each write, between a gpfdist streaming page sink and the regular JDBC page sink.
 * For insert and create-table-as handles it first checks the gpfdist session property, falling
 * back to the catalog setting when the lookup throws. When gpfdist is on, it builds a
 * GreengageDbGpfdistPageSink from the handle's column names and types, the server's insert block
 * size, a per-instance sink id, the session registry and the insert orchestrator. Otherwise it
 * wraps the JDBC delegate in a lazy sink that creates it on a shared thread pool. Merge sinks
 * always go straight to the JDBC delegate.
 */
package io.trino.plugin.greengagedb.client.sink;

import com.google.inject.Inject;

import io.trino.plugin.greengagedb.config.GreengageDbGpfdistConfig;
import io.trino.plugin.greengagedb.config.GreengageDbGpfdistServerConfig;
import io.trino.plugin.greengagedb.config.GreengageDbSessionProperties;
import io.trino.plugin.greengagedb.gpfdist.stream.SessionRegistry;
import io.trino.plugin.greengagedb.gpfdist.write.GreengageDbGpfdistInsertOrchestrator;
import io.trino.plugin.jdbc.JdbcOutputTableHandle;
import io.trino.plugin.jdbc.JdbcPageSinkProvider;
import io.trino.spi.connector.ConnectorInsertTableHandle;
import io.trino.spi.connector.ConnectorMergeSink;
import io.trino.spi.connector.ConnectorMergeTableHandle;
import io.trino.spi.connector.ConnectorOutputTableHandle;
import io.trino.spi.connector.ConnectorPageSink;
import io.trino.spi.connector.ConnectorPageSinkId;
import io.trino.spi.connector.ConnectorPageSinkProvider;
import io.trino.spi.connector.ConnectorSession;
import io.trino.spi.connector.ConnectorTableCredentials;
import io.trino.spi.connector.ConnectorTransactionHandle;
import io.trino.spi.type.Type;

import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

public class GreengageDbGpfdistPageSinkProvider
        implements ConnectorPageSinkProvider
{
    private final ConnectorPageSinkProvider delegate;
    private final SessionRegistry sessionRegistry;
    private final GreengageDbGpfdistServerConfig serverConfig;
    private final GreengageDbGpfdistInsertOrchestrator streamingInsert;
    private final GreengageDbGpfdistConfig gpfdistConfig;
    /**
     * Shared by every gpfdist sink this provider builds and incremented once per sink, so two
     * sinks get different ids even when Trino gives them the same page sink id.
     */
    private final AtomicLong sinkInstanceCounter;
    /**
     * A cached pool starts threads on demand and reuses idle ones; it is shared by all lazy JDBC
     * sinks from this provider to run delegate creation.
     */
    private final ExecutorService sessionExecutor;

    @Inject
    public GreengageDbGpfdistPageSinkProvider(
            JdbcPageSinkProvider delegate,
            SessionRegistry sessionRegistry,
            GreengageDbGpfdistServerConfig serverConfig,
            GreengageDbGpfdistInsertOrchestrator streamingInsert,
            GreengageDbGpfdistConfig gpfdistConfig)
    {
        this.delegate = Objects.requireNonNull(delegate, "delegate is null");
        this.sessionRegistry = Objects.requireNonNull(sessionRegistry, "sessionRegistry is null");
        this.serverConfig = Objects.requireNonNull(serverConfig, "serverConfig is null");
        this.streamingInsert = Objects.requireNonNull(streamingInsert, "streamingInsert is null");
        this.gpfdistConfig = Objects.requireNonNull(gpfdistConfig, "gpfdistConfig is null");
        this.sinkInstanceCounter = new AtomicLong();
        // The daemon flag means these threads do not keep the JVM running on their own.
        this.sessionExecutor = Executors.newCachedThreadPool(daemonThreadsNamed("greengagedb-jdbc-writer-session"));
    }

    /**
     * Threads are named prefix-1, prefix-2 and so on; the counter belongs to this factory, so
     * numbering starts at 1 for each factory built.
     */
    private static ThreadFactory daemonThreadsNamed(String namePrefix)
    {
        AtomicInteger counter = new AtomicInteger();
        return runnable -> {
            Thread thread = new Thread(runnable);
            thread.setName(namePrefix + "-" + counter.incrementAndGet());
            thread.setDaemon(true);
            return thread;
        };
    }

    /**
     * Any handle that is not a JdbcOutputTableHandle yields empty lists; in createGpfdistPageSink
     * such a handle still fails in toOutputHandle right after.
     */
    private static ColumnInfo extractColumns(Object tableHandle)
    {
        if (tableHandle instanceof JdbcOutputTableHandle jdbc) {
            return new ColumnInfo(jdbc.getColumnNames(), jdbc.getColumnTypes());
        }
        return new ColumnInfo(List.of(), List.of());
    }

    private static JdbcOutputTableHandle toOutputHandle(Object tableHandle)
    {
        if (tableHandle instanceof JdbcOutputTableHandle jdbc) {
            return jdbc;
        }
        throw new IllegalArgumentException("Streaming insert requires JdbcOutputTableHandle");
    }

    /**
     * A page sink id of 7 with instance number 3 gives "7-3".
     */
    private static String formatPageSinkId(ConnectorPageSinkId pageSinkId, long sinkInstanceId)
    {
        return pageSinkId.getId() + "-" + sinkInstanceId;
    }

    /**
     * Overload without table credentials; it forwards with Optional.empty() to the overriding
     * method below.
     */
    public ConnectorPageSink createPageSink(
            ConnectorTransactionHandle transaction,
            ConnectorSession session,
            ConnectorInsertTableHandle tableHandle,
            ConnectorPageSinkId pageSinkId)
    {
        return createPageSink(transaction, session, tableHandle, Optional.empty(), pageSinkId);
    }

    @Override
    public ConnectorPageSink createPageSink(
            ConnectorTransactionHandle transaction,
            ConnectorSession session,
            ConnectorInsertTableHandle tableHandle,
            Optional<ConnectorTableCredentials> tableCredentials,
            ConnectorPageSinkId pageSinkId)
    {
        // The gpfdist path does not use the transaction handle or the table credentials.
        if (isGpfdistEnabled(session)) {
            return createGpfdistPageSink(session, tableHandle, pageSinkId);
        }
        // Nothing is created here; the supplier captures the call's arguments so the delegate sink
        // is built later on sessionExecutor.
        return new GreengageDbLazyJdbcPageSink(
                () -> delegate.createPageSink(transaction, session, tableHandle, tableCredentials, pageSinkId),
                sessionExecutor);
    }

    /**
     * Same forwarding as the insert overload, for create-table-as handles.
     */
    public ConnectorPageSink createPageSink(
            ConnectorTransactionHandle transaction,
            ConnectorSession session,
            ConnectorOutputTableHandle tableHandle,
            ConnectorPageSinkId pageSinkId)
    {
        return createPageSink(transaction, session, tableHandle, Optional.empty(), pageSinkId);
    }

    @Override
    public ConnectorPageSink createPageSink(
            ConnectorTransactionHandle transaction,
            ConnectorSession session,
            ConnectorOutputTableHandle tableHandle,
            Optional<ConnectorTableCredentials> tableCredentials,
            ConnectorPageSinkId pageSinkId)
    {
        if (isGpfdistEnabled(session)) {
            return createGpfdistPageSink(session, tableHandle, pageSinkId);
        }
        return new GreengageDbLazyJdbcPageSink(
                () -> delegate.createPageSink(transaction, session, tableHandle, tableCredentials, pageSinkId),
                sessionExecutor);
    }

    /**
     * Overload without table credentials; merges never take the gpfdist path.
     */
    public ConnectorMergeSink createMergeSink(
            ConnectorTransactionHandle transactionHandle,
            ConnectorSession session,
            ConnectorMergeTableHandle mergeHandle,
            ConnectorPageSinkId pageSinkId)
    {
        return createMergeSink(transactionHandle, session, mergeHandle, Optional.empty(), pageSinkId);
    }

    @Override
    public ConnectorMergeSink createMergeSink(
            ConnectorTransactionHandle transactionHandle,
            ConnectorSession session,
            ConnectorMergeTableHandle mergeHandle,
            Optional<ConnectorTableCredentials> tableCredentials,
            ConnectorPageSinkId pageSinkId)
    {
        return delegate.createMergeSink(transactionHandle, session, mergeHandle, tableCredentials, pageSinkId);
    }

    /**
     * Takes Object so both insert and output handles can share this path; a handle that is not a
     * JdbcOutputTableHandle makes it throw IllegalArgumentException.
     */
    private ConnectorPageSink createGpfdistPageSink(
            ConnectorSession session,
            Object tableHandle,
            ConnectorPageSinkId pageSinkId)
    {
        // The configured insert block size is turned into a byte count and passed on as the sink's
        // block size.
        long blockBytes = serverConfig.getInsertBlockBytes().toBytes();
        ColumnInfo columns = extractColumns(tableHandle);
        JdbcOutputTableHandle output = toOutputHandle(tableHandle);
        return new GreengageDbGpfdistPageSink(
                session,
                output,
                pageSinkId,
                formatPageSinkId(pageSinkId, sinkInstanceCounter.incrementAndGet()),
                columns.names(),
                columns.types(),
                sessionRegistry,
                blockBytes,
                streamingInsert);
    }

    /**
     * Any RuntimeException from the session property lookup, such as the property not being
     * registered for this session, selects the catalog-level setting.
     */
    private boolean isGpfdistEnabled(ConnectorSession session)
    {
        try {
            return GreengageDbSessionProperties.isGpfdistEnabled(session);
        }
        catch (RuntimeException ignored) {
            // Session property unavailable; use the catalog configuration
            return gpfdistConfig.isEnabled();
        }
    }

    /**
     * Pairs the column names and types taken from the output handle.
     */
    private record ColumnInfo(List<String> names, List<Type> types) {}
}
