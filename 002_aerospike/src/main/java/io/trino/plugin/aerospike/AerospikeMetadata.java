/*
 * Answers the engine's metadata calls from the cluster's namespaces and sets, read through
 * AerospikeSession with each query's session credentials, plus table descriptions from the
 * supplier and a fixed secondary-index table. Lookups match a Trino name to a cluster name
 * ignoring case through find, then build an AerospikeTableHandle. applyFilter, applyLimit and
 * applyProjection then copy that handle with narrower scans. Writes are allowed only in queries
 * without retries: beginCreateTable and beginInsert give handles to the page sink, and the finish
 * calls invalidate the set in the session.
 */
package io.trino.plugin.aerospike;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.inject.Inject;

import io.airlift.slice.Slice;
import io.trino.plugin.aerospike.config.AerospikeClientConfig;
import io.trino.plugin.aerospike.query.AerospikeSecondaryIndex;
import io.trino.plugin.aerospike.schema.SchemaTableDescription;
import io.trino.plugin.aerospike.schema.SchemaTableDescriptionSupplier;
import io.trino.plugin.aerospike.session.AuthDetails;
import io.trino.plugin.aerospike.statistics.StatisticsProvider;
import io.trino.spi.TrinoException;
import io.trino.spi.connector.Assignment;
import io.trino.spi.connector.ColumnHandle;
import io.trino.spi.connector.ColumnMetadata;
import io.trino.spi.connector.ConnectorInsertTableHandle;
import io.trino.spi.connector.ConnectorMetadata;
import io.trino.spi.connector.ConnectorOutputMetadata;
import io.trino.spi.connector.ConnectorOutputTableHandle;
import io.trino.spi.connector.ConnectorSession;
import io.trino.spi.connector.ConnectorTableHandle;
import io.trino.spi.connector.ConnectorTableLayout;
import io.trino.spi.connector.ConnectorTableMetadata;
import io.trino.spi.connector.ConnectorTableVersion;
import io.trino.spi.connector.Constraint;
import io.trino.spi.connector.ConstraintApplicationResult;
import io.trino.spi.connector.LimitApplicationResult;
import io.trino.spi.connector.ProjectionApplicationResult;
import io.trino.spi.connector.RetryMode;
import io.trino.spi.connector.SchemaNotFoundException;
import io.trino.spi.connector.SchemaTableName;
import io.trino.spi.connector.SchemaTablePrefix;
import io.trino.spi.expression.ConnectorExpression;
import io.trino.spi.predicate.TupleDomain;
import io.trino.spi.statistics.ComputedStatistics;
import io.trino.spi.statistics.TableStatistics;

import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import static io.trino.plugin.aerospike.session.AerospikeSessionProperties.getAuthDetails;
import static io.trino.spi.StandardErrorCode.NOT_SUPPORTED;
import static io.trino.spi.type.BigintType.BIGINT;
import static io.trino.spi.type.VarcharType.VARCHAR;
import static java.util.Objects.requireNonNull;

/**
 * Namespaces are schemas and sets are tables. Each schema also holds the secondary-index table
 * and the described tables of that namespace. Names are matched ignoring case and kept in the
 * cluster's case.
 */
public class AerospikeMetadata
        implements ConnectorMetadata
{
    /**
     * The fixed columns of the secondary-index table, in this order: five varchar fields, then a
     * bigint ratio.
     */
    private static final List<AerospikeColumnHandle> SECONDARY_INDEX_COLUMNS = ImmutableList.of(
            new AerospikeColumnHandle(AerospikeSecondaryIndex.NAMESPACE, VARCHAR),
            new AerospikeColumnHandle(AerospikeSecondaryIndex.SET, VARCHAR),
            new AerospikeColumnHandle(AerospikeSecondaryIndex.BIN, VARCHAR),
            new AerospikeColumnHandle(AerospikeSecondaryIndex.INDEX_NAME, VARCHAR),
            new AerospikeColumnHandle(AerospikeSecondaryIndex.INDEX_TYPE, VARCHAR),
            new AerospikeColumnHandle(AerospikeSecondaryIndex.BIN_VALUES_RATIO, BIGINT));

    private final AerospikeSession aerospikeSession;
    private final AerospikeClientConfig config;
    private final SchemaTableDescriptionSupplier descriptions;
    private final StatisticsProvider statisticsProvider;

    @Inject
    public AerospikeMetadata(
            AerospikeSession aerospikeSession,
            AerospikeClientConfig config,
            SchemaTableDescriptionSupplier descriptions,
            StatisticsProvider statisticsProvider)
    {
        this.aerospikeSession = requireNonNull(aerospikeSession, "aerospikeSession is null");
        this.config = requireNonNull(config, "config is null");
        this.descriptions = requireNonNull(descriptions, "descriptions is null");
        this.statisticsProvider = requireNonNull(statisticsProvider, "statisticsProvider is null");
    }

    @Override
    public List<String> listSchemaNames(ConnectorSession session)
    {
        // Namespaces that differ only in case fold into one schema. For example, Test and test
        // give test once.
        return aerospikeSession.getSchemaNames(getAuthDetails(session)).stream()
                .map(name -> name.toLowerCase(Locale.ENGLISH))
                .distinct()
                .collect(ImmutableList.toImmutableList());
    }

    @Override
    public List<SchemaTableName> listTables(ConnectorSession session, Optional<String> schemaName)
    {
        AuthDetails auth = getAuthDetails(session);
        List<String> namespaces = aerospikeSession.getSchemaNames(auth);
        // A LinkedHashSet keeps first-seen order and drops a table that appears both as a set and
        // as a description, or a set named like the secondary-index table.
        Set<SchemaTableName> tables = new LinkedHashSet<>();
        for (String namespace : namespaces) {
            // With no schema given, every namespace is listed. With one, only namespaces equal to
            // it ignoring case are listed.
            if (schemaName.isPresent() && !namespace.equalsIgnoreCase(schemaName.get())) {
                continue;
            }
            aerospikeSession.getTableNames(auth, namespace).forEach(set -> tables.add(new SchemaTableName(namespace, set)));
            // Descriptions are listed only under namespaces the cluster returns, matched ignoring
            // case.
            descriptions.get().keySet().stream()
                    .filter(name -> name.getSchemaName().equalsIgnoreCase(namespace))
                    .forEach(tables::add);
            // Every namespace lists the secondary-index table, even one with no sets.
            tables.add(new SchemaTableName(namespace, config.getSecondaryIndexTableName()));
        }
        return ImmutableList.copyOf(tables);
    }

    @Override
    public ConnectorTableHandle getTableHandle(
            ConnectorSession session,
            SchemaTableName tableName,
            Optional<ConnectorTableVersion> startVersion,
            Optional<ConnectorTableVersion> endVersion)
    {
        // Any table version, start or end, is refused.
        if (startVersion.isPresent() || endVersion.isPresent()) {
            throw new TrinoException(NOT_SUPPORTED, "This connector does not support versioned tables");
        }
        AuthDetails auth = getAuthDetails(session);
        // A null handle, which the engine reads as table not found, is returned when no namespace
        // matches.
        Optional<String> namespace = find(aerospikeSession.getSchemaNames(auth), tableName.getSchemaName());
        if (namespace.isEmpty()) {
            return null;
        }
        // The secondary-index name is checked with equals before descriptions and sets, so it
        // hides a set or description of the same name.
        if (tableName.getTableName().equals(config.getSecondaryIndexTableName())) {
            return new AerospikeTableHandle(namespace.get(), config.getSecondaryIndexTableName(), SECONDARY_INDEX_COLUMNS);
        }
        // A description takes precedence over a set of the same name. Its lookup uses the engine's
        // SchemaTableName as given.
        SchemaTableDescription description = descriptions.get().get(tableName);
        if (description != null) {
            return new AerospikeTableHandle(description.getSchemaName(), description.getTableName(), description.getColumns());
        }
        // Otherwise the set is matched ignoring case, and its handle comes from the session's
        // table for the cluster's own namespace and set names. No match returns null.
        return find(aerospikeSession.getTableNames(auth, namespace.get()), tableName.getTableName())
                .map(set -> aerospikeSession.getTable(auth, namespace.get(), set).getTableHandle())
                .orElse(null);
    }

    /**
     * Returns the first name equal to the given one ignoring case, so of two names that differ
     * only in case, the earlier in the list wins.
     */
    private static Optional<String> find(List<String> names, String lowerCaseName)
    {
        return names.stream().filter(name -> name.equalsIgnoreCase(lowerCaseName)).findFirst();
    }

    @Override
    public ConnectorTableMetadata getTableMetadata(ConnectorSession session, ConnectorTableHandle table)
    {
        AerospikeTableHandle handle = (AerospikeTableHandle) table;
        return new ConnectorTableMetadata(handle.getSchemaTableName(), columnMetadata(handle));
    }

    private static List<ColumnMetadata> columnMetadata(AerospikeTableHandle handle)
    {
        return handle.getColumns().stream()
                .map(AerospikeColumnHandle::getColumnMetadata)
                .collect(ImmutableList.toImmutableList());
    }

    @Override
    public Map<String, ColumnHandle> getColumnHandles(ConnectorSession session, ConnectorTableHandle tableHandle)
    {
        // When two columns give the same metadata name, putIfAbsent keeps the first in the
        // handle's order, and the LinkedHashMap keeps that order into the copy.
        Map<String, ColumnHandle> columns = new LinkedHashMap<>();
        for (AerospikeColumnHandle column : ((AerospikeTableHandle) tableHandle).getColumns()) {
            columns.putIfAbsent(column.getColumnMetadata().getName(), column);
        }
        return ImmutableMap.copyOf(columns);
    }

    @Override
    public ColumnMetadata getColumnMetadata(ConnectorSession session, ConnectorTableHandle tableHandle, ColumnHandle columnHandle)
    {
        return ((AerospikeColumnHandle) columnHandle).getColumnMetadata();
    }

    @Override
    public Map<SchemaTableName, List<ColumnMetadata>> listTableColumns(ConnectorSession session, SchemaTablePrefix prefix)
    {
        // With a table in the prefix, only that table is tried. Otherwise the tables listed for
        // the prefix's schema are tried, or those of all schemas when none is given. Tables whose
        // handle is null are skipped rather than failing the listing.
        List<SchemaTableName> tables = prefix.getTable().isPresent()
                ? ImmutableList.of(prefix.toSchemaTableName())
                : listTables(session, prefix.getSchema());
        ImmutableMap.Builder<SchemaTableName, List<ColumnMetadata>> columns = ImmutableMap.builder();
        for (SchemaTableName table : tables) {
            AerospikeTableHandle handle = (AerospikeTableHandle) getTableHandle(session, table, Optional.empty(), Optional.empty());
            if (handle != null) {
                columns.put(table, columnMetadata(handle));
            }
        }
        // buildKeepingLast keeps the later entry for a repeated table instead of throwing.
        return columns.buildKeepingLast();
    }

    /**
     * Keeps the whole filter for Trino to check again: key lookups, index queries and filter
     * expressions only narrow the records read.
     */
    @Override
    public Optional<ConstraintApplicationResult<ConnectorTableHandle>> applyFilter(ConnectorSession session, ConnectorTableHandle table, Constraint constraint)
    {
        AerospikeTableHandle handle = (AerospikeTableHandle) table;
        // The new summary narrows the handle's constraint. For example, id in (1, 2, 3), then id
        // in (2, 4), gives id = 2.
        TupleDomain<ColumnHandle> newConstraint = handle.getConstraint().intersect(constraint.getSummary());
        // An unchanged constraint returns empty, which tells the optimizer nothing changed and
        // stops it applying the same filter again.
        if (newConstraint.equals(handle.getConstraint())) {
            return Optional.empty();
        }
        // The remaining filter is the full summary and expression, so Trino evaluates all of it
        // again. The last argument, false, asks for no precalculated statistics.
        return Optional.of(new ConstraintApplicationResult<>(handle.withConstraint(newConstraint), constraint.getSummary(), constraint.getExpression(), false));
    }

    /**
     * Each split reads at most the limit, so the limit is not guaranteed for the whole scan.
     */
    @Override
    public Optional<LimitApplicationResult<ConnectorTableHandle>> applyLimit(ConnectorSession session, ConnectorTableHandle table, long limit)
    {
        AerospikeTableHandle handle = (AerospikeTableHandle) table;
        // A handle already limited to 10 ignores a later limit of 20 or 10, while a limit of 5
        // gives a new handle. The two false flags mark the limit as not guaranteed and ask for no
        // precalculated statistics.
        if (handle.getLimit().isPresent() && handle.getLimit().getAsLong() <= limit) {
            return Optional.empty();
        }
        return Optional.of(new LimitApplicationResult<>(handle.withLimit(limit), false, false));
    }

    @Override
    public Optional<ProjectionApplicationResult<ConnectorTableHandle>> applyProjection(
            ConnectorSession session,
            ConnectorTableHandle table,
            List<ConnectorExpression> projections,
            Map<String, ColumnHandle> assignments)
    {
        AerospikeTableHandle handle = (AerospikeTableHandle) table;
        // distinct relies on the handle's equals, so one column assigned to two variables is read
        // once.
        List<AerospikeColumnHandle> columns = assignments.values().stream()
                .map(AerospikeColumnHandle.class::cast)
                .distinct()
                .collect(ImmutableList.toImmutableList());
        // The two lists are compared as sets, so the same columns in another order count as no
        // change and return empty.
        if (handle.getProjectedColumns().isPresent() && new HashSet<>(handle.getProjectedColumns().get()).equals(new HashSet<>(columns))) {
            return Optional.empty();
        }
        // Each variable keeps its name and handle, with the column's type. The projections go back
        // unchanged, so Trino still computes any expression on top of the columns.
        List<Assignment> newAssignments = assignments.entrySet().stream()
                .map(entry -> new Assignment(entry.getKey(), entry.getValue(), ((AerospikeColumnHandle) entry.getValue()).getType()))
                .collect(ImmutableList.toImmutableList());
        return Optional.of(new ProjectionApplicationResult<>(handle.withProjectedColumns(columns), projections, newAssignments, false));
    }

    @Override
    public TableStatistics getTableStatistics(ConnectorSession session, ConnectorTableHandle tableHandle)
    {
        AerospikeTableHandle handle = (AerospikeTableHandle) tableHandle;
        // The secondary-index table reports empty statistics, while sets ask the provider with the
        // session's credentials.
        if (handle.getTableName().equals(config.getSecondaryIndexTableName())) {
            return TableStatistics.empty();
        }
        return statisticsProvider.getTableStatistics(getAuthDetails(session), handle.getSchemaName(), handle.getTableName());
    }

    @Override
    public ConnectorOutputTableHandle beginCreateTable(
            ConnectorSession session,
            ConnectorTableMetadata tableMetadata,
            Optional<ConnectorTableLayout> layout,
            RetryMode retryMode,
            boolean replace)
    {
        // Retry mode is checked first, so a query with retries fails before any cluster lookup.
        checkWrite(retryMode);
        if (replace) {
            throw new TrinoException(NOT_SUPPORTED, "This connector does not support replacing tables");
        }
        SchemaTableName tableName = tableMetadata.getTable();
        // The schema must match a namespace ignoring case. Nothing is created in the cluster here;
        // the handle only carries the name and columns for the page sink.
        if (find(aerospikeSession.getSchemaNames(getAuthDetails(session)), tableName.getSchemaName()).isEmpty()) {
            throw new SchemaNotFoundException(tableName.getSchemaName());
        }
        // Columns keep the order of the table metadata.
        List<AerospikeColumnHandle> columns = tableMetadata.getColumns().stream()
                .map(column -> new AerospikeColumnHandle(column.getName(), column.getType()))
                .collect(ImmutableList.toImmutableList());
        return new AerospikeOutputTableHandle(tableName, columns);
    }

    @Override
    public Optional<ConnectorOutputMetadata> finishCreateTable(
            ConnectorSession session,
            ConnectorOutputTableHandle tableHandle,
            Collection<Slice> fragments,
            Collection<ComputedStatistics> computedStatistics)
    {
        // Fragments and statistics are ignored. After the sinks have stored the records, the only
        // work left is to invalidate the set in the session.
        aerospikeSession.invalidateTable(((AerospikeOutputTableHandle) tableHandle).getSchemaTableName());
        return Optional.empty();
    }

    @Override
    public ConnectorInsertTableHandle beginInsert(ConnectorSession session, ConnectorTableHandle tableHandle, List<ColumnHandle> columns, RetryMode retryMode)
    {
        checkWrite(retryMode);
        AerospikeTableHandle handle = (AerospikeTableHandle) tableHandle;
        // Only the exact secondary-index name is refused; any other handle, described or not, is
        // accepted.
        if (handle.getTableName().equals(config.getSecondaryIndexTableName())) {
            throw new TrinoException(NOT_SUPPORTED, "The secondary-index table cannot be written");
        }
        // The columns keep the engine's order, which is the channel order of the pages.
        return new AerospikeInsertTableHandle(
                handle.getSchemaTableName(),
                columns.stream().map(AerospikeColumnHandle.class::cast).collect(ImmutableList.toImmutableList()));
    }

    @Override
    public Optional<ConnectorOutputMetadata> finishInsert(
            ConnectorSession session,
            ConnectorInsertTableHandle insertHandle,
            List<ConnectorTableHandle> sourceTableHandles,
            Collection<Slice> fragments,
            Collection<ComputedStatistics> computedStatistics)
    {
        aerospikeSession.invalidateTable(((AerospikeInsertTableHandle) insertHandle).getSchemaTableName());
        return Optional.empty();
    }

    private static void checkWrite(RetryMode retryMode)
    {
        // Only NO_RETRIES passes, and every other retry mode fails the query when it starts.
        if (retryMode != RetryMode.NO_RETRIES) {
            throw new TrinoException(NOT_SUPPORTED, "This connector does not support query retries");
        }
    }
}
