/*
 * Builds the page source for each split, choosing among the stock JDBC reader, a parallel-cursor
 * worker reader and a gpfdist reader. createPageSource casts the split, lets
 * createPageSourceInternal pick and build the reader, and wraps the result with the split's
 * additional predicate; any runtime failure during that work is passed through rewriteException
 * with the same predicate. Non-JDBC table handles and Greengage splits that ask for a JDBC read go
 * straight to the delegate. Every other split is routed by GreengageReadPathSelector, using the
 * session, table handle, columns and whether the gpfdist reader supports those column types.
 */
package io.trino.plugin.greengagedb.client.source;

import com.google.inject.Inject;

import io.airlift.log.Logger;
import io.trino.plugin.greengagedb.client.GreengageDbClient;
import io.trino.plugin.greengagedb.config.GreengageDbConfig;
import io.trino.plugin.greengagedb.config.GreengageDbGpfdistConfig;
import io.trino.plugin.greengagedb.gpfdist.read.GreengageDbGpfdistReadOrchestrator;
import io.trino.plugin.greengagedb.gpfdist.server.GreengageDbGpfdistServerManager;
import io.trino.plugin.greengagedb.split.GreengageDbJdbcSplit;
import io.trino.plugin.greengagedb.split.ParallelCursorWorkerSplit;
import io.trino.plugin.jdbc.ForBaseJdbc;
import io.trino.plugin.jdbc.ForJdbcClient;
import io.trino.plugin.jdbc.JdbcClient;
import io.trino.plugin.jdbc.JdbcColumnHandle;
import io.trino.plugin.jdbc.JdbcPageSourceProvider;
import io.trino.plugin.jdbc.JdbcSplit;
import io.trino.plugin.jdbc.JdbcTableHandle;
import io.trino.plugin.jdbc.QueryBuilder;
import io.trino.spi.connector.ColumnHandle;
import io.trino.spi.connector.ConnectorPageSource;
import io.trino.spi.connector.ConnectorPageSourceProvider;
import io.trino.spi.connector.ConnectorSession;
import io.trino.spi.connector.ConnectorSplit;
import io.trino.spi.connector.ConnectorTableCredentials;
import io.trino.spi.connector.ConnectorTableHandle;
import io.trino.spi.connector.ConnectorTransactionHandle;
import io.trino.spi.connector.DynamicFilter;

import java.util.List;
import java.util.Optional;
import java.util.concurrent.ExecutorService;

import static io.trino.plugin.greengagedb.client.GreengageDbErrorHandler.rewriteException;
import static java.util.Objects.requireNonNull;

public class GreengageDbPageSourceProvider
        implements ConnectorPageSourceProvider
{
    // =========================
    // Logger and dependencies
    // =========================
    private static final Logger log = Logger.get(GreengageDbPageSourceProvider.class);

    /**
     * Stock JDBC provider, used for each path that does not build a Greengage-specific reader.
     */
    private final JdbcPageSourceProvider delegate;
    private final GreengageDbClient client;
    private final QueryBuilder queryBuilder;
    private final GreengageDbGpfdistServerManager gpfdistServerManager;
    private final GreengageDbGpfdistConfig gpfdistConfig;
    private final GreengageDbConfig greengageDbConfig;
    private final GreengageReadPathSelector readPathSelector;
    /**
     * One slot controller and one executor belong to this provider, so all parallel-cursor page
     * sources it creates share them.
     */
    private final ParallelCursorSlotController parallelCursorSlotController;
    private final ExecutorService executor;

    @Inject
    public GreengageDbPageSourceProvider(
            JdbcPageSourceProvider delegate,
            @ForBaseJdbc JdbcClient client,
            QueryBuilder queryBuilder,
            GreengageDbGpfdistServerManager gpfdistServerManager,
            GreengageDbGpfdistConfig gpfdistConfig,
            GreengageDbConfig greengageDbConfig,
            GreengageReadPathSelector readPathSelector,
            ParallelCursorSlotController parallelCursorSlotController,
            @ForJdbcClient ExecutorService executor)
    {
        this.delegate = requireNonNull(delegate, "delegate is null");
        this.client = requireGreengageDbClient(client);
        this.queryBuilder = requireNonNull(queryBuilder, "queryBuilder is null");
        this.gpfdistServerManager = requireNonNull(gpfdistServerManager, "gpfdistServerManager is null");
        this.gpfdistConfig = requireNonNull(gpfdistConfig, "gpfdistConfig is null");
        this.greengageDbConfig = requireNonNull(greengageDbConfig, "greengageDbConfig is null");
        this.readPathSelector = requireNonNull(readPathSelector, "readPathSelector is null");
        this.parallelCursorSlotController = requireNonNull(parallelCursorSlotController, "parallelCursorSlotController is null");
        this.executor = requireNonNull(executor, "executor is null");
    }

    /**
     * Fails at injection time when the base JDBC binding is not a GreengageDbClient, naming the
     * actual class, rather than on the first read.
     */
    private static GreengageDbClient requireGreengageDbClient(JdbcClient client)
    {
        requireNonNull(client, "client is null");
        if (client instanceof GreengageDbClient greengageDbClient) {
            return greengageDbClient;
        }
        throw new IllegalStateException("Expected GreengageDbClient but got " + client.getClass().getName());
    }

    // =========================
    // Request entrypoint
    // =========================
    @Override
    public ConnectorPageSource createPageSource(
            ConnectorTransactionHandle transaction,
            ConnectorSession session,
            ConnectorSplit split,
            ConnectorTableHandle table,
            Optional<ConnectorTableCredentials> tableCredentials,
            List<ColumnHandle> columns,
            DynamicFilter dynamicFilter)
    {
        // The cast sits outside the try, so a split that is not a JdbcSplit fails with a
        // ClassCastException that is not rewritten.
        JdbcSplit jdbcSplit = (JdbcSplit) split;
        try {
            // Exceptions from routing, including the selector's NOT_SUPPORTED error when fallback
            // is not allowed, reach the catch below and are rewritten.
            ConnectorPageSource pageSource = createPageSourceInternal(session, jdbcSplit, table, tableCredentials, columns, dynamicFilter, split, transaction);
            return new GreengageDbPageSource(pageSource, jdbcSplit.getAdditionalPredicate());
        }
        catch (RuntimeException e) {
            throw rewriteException(e, jdbcSplit.getAdditionalPredicate());
        }
    }

    // =========================
    // Read-path routing
    // =========================
    private ConnectorPageSource createPageSourceInternal(
            ConnectorSession session,
            JdbcSplit jdbcSplit,
            ConnectorTableHandle table,
            Optional<ConnectorTableCredentials> tableCredentials,
            List<ColumnHandle> columns,
            DynamicFilter dynamicFilter,
            ConnectorSplit split,
            ConnectorTransactionHandle transaction)
    {
        // A column that is not a JdbcColumnHandle throws ClassCastException here, which is inside
        // the try of createPageSource and so is rewritten.
        List<JdbcColumnHandle> jdbcColumns = columns.stream()
                .map(JdbcColumnHandle.class::cast)
                .toList();

        // The pattern binds jdbcTableHandle for use below; other handle types skip the selector
        // and its logging entirely.
        if (!(table instanceof JdbcTableHandle jdbcTableHandle)) {
            return delegate.createPageSource(transaction, session, split, table, tableCredentials, columns, dynamicFilter);
        }
        // Checked before the selector, so a split that forces JDBC never triggers a selector
        // decision or a strict-mode failure.
        if (jdbcSplit instanceof GreengageDbJdbcSplit greengageSplit && greengageSplit.isForceJdbcRead()) {
            log.debug(
                    "Read path decision for query %s: selected=JDBC because split requested JDBC read",
                    session.getQueryId());
            return delegate.createPageSource(transaction, session, split, table, tableCredentials, columns, dynamicFilter);
        }

        // The gpfdist column check is computed here and passed in, so the selector itself never
        // inspects column types.
        PageSourceDecision decision = readPathSelector.decide(session, jdbcTableHandle, jdbcColumns, GreengageDbGpfdistPageSource.supportsColumns(jdbcColumns));

        // The reasons list is logged only when non-empty, to keep the common case short.
        if (!decision.reasons().isEmpty()) {
            log.debug(
                    "Read path decision for query %s: requested=%s selected=%s fallback=%s reasons=%s",
                    session.getQueryId(),
                    decision.requestedReadMode(),
                    decision.selectedReadPath(),
                    decision.fallbackApplied(),
                    String.join(", ", decision.reasons()));
        }
        else {
            log.debug(
                    "Read path decision for query %s: requested=%s selected=%s fallback=%s",
                    session.getQueryId(),
                    decision.requestedReadMode(),
                    decision.selectedReadPath(),
                    decision.fallbackApplied());
        }

        return switch (decision.selectedReadPath()) {
            case JDBC -> delegate.createPageSource(transaction, session, split, table, tableCredentials, columns, dynamicFilter);
            case PARALLEL_CURSOR -> {
                // A PARALLEL_CURSOR decision needs a worker split; any other split type falls back
                // to the delegate below instead of failing.
                if (jdbcSplit instanceof ParallelCursorWorkerSplit parallelCursorSplit) {
                    // Narrows the table handle by the split's dynamic filter before building the
                    // worker query; keys are cast to ColumnHandle so the domain type matches
                    // intersectedWithConstraint.
                    JdbcTableHandle effectiveTable = jdbcTableHandle.intersectedWithConstraint(
                            jdbcSplit.getDynamicFilter().transformKeys(ColumnHandle.class::cast));
                    yield new ParallelCursorWorkerPageSource(
                            client,
                            queryBuilder,
                            session,
                            parallelCursorSplit,
                            effectiveTable,
                            jdbcColumns,
                            parallelCursorSlotController,
                            executor,
                            greengageDbConfig);
                }
                log.debug(
                        "Read path decision for query %s: selected=JDBC because split is not a PARALLEL_CURSOR worker split",
                        session.getQueryId());
                yield delegate.createPageSource(transaction, session, split, table, tableCredentials, columns, dynamicFilter);
            }
            // Each gpfdist page source gets a fresh sink from the shared server manager and its
            // own read orchestrator.
            case GPFDIST -> new GreengageDbGpfdistPageSource(
                    session,
                    jdbcColumns,
                    gpfdistConfig,
                    gpfdistServerManager.get().createSink(),
                    new GreengageDbGpfdistReadOrchestrator(client, queryBuilder, gpfdistConfig),
                    jdbcSplit,
                    jdbcTableHandle);
        };
    }
}
