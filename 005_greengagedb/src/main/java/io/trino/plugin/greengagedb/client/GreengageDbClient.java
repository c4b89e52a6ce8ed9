/*
 * Connects Trino to a GreengageDB cluster over JDBC by extending the generic JDBC client with
 * Greengage catalog queries, split planning, DDL, DML and pushdown. Reads start in getSplits,
 * which picks one JDBC split or a fan-out across primary segments from session properties, catalog
 * config, cluster topology, relation metadata and, for PARALLEL_CURSOR reads, an optional
 * row-count estimate. Table creation, comments and column DDL go through a shared table DDL
 * helper, and merge and delete staging go through a DML helper that calls back into this client.
 * Tables with no declared primary key are keyed by a generated row id column or by the
 * gp_segment_id and ctid system columns. Type mapping, predicate, projection, aggregation, join,
 * TopN and limit pushdown are handed to dedicated helpers built once in the constructor.
 */
package io.trino.plugin.greengagedb.client;

import com.google.common.base.Splitter;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.inject.Inject;

import io.airlift.log.Logger;
import io.trino.plugin.base.mapping.IdentifierMapping;
import io.trino.plugin.base.mapping.RemoteIdentifiers;
import io.trino.plugin.greengagedb.config.GreengageDbConfig;
import io.trino.plugin.greengagedb.config.GreengageDbConfig.ReadMode;
import io.trino.plugin.greengagedb.config.GreengageDbConfig.ScanParallelism;
import io.trino.plugin.greengagedb.config.GreengageDbCreateTableConfig;
import io.trino.plugin.greengagedb.config.GreengageDbSessionProperties;
import io.trino.plugin.greengagedb.dml.GreengageDmlSupport;
import io.trino.plugin.greengagedb.geospatial.GreengageGeospatialCapabilitiesProvider;
import io.trino.plugin.greengagedb.metadata.GreengageColumnsReader;
import io.trino.plugin.greengagedb.metadata.GreengageTableDdlSupport;
import io.trino.plugin.greengagedb.metadata.GreengageTablePropertiesDao;
import io.trino.plugin.greengagedb.metadata.GreengageTableSqlBuilder;
import io.trino.plugin.greengagedb.pushdown.GreengagePushdown;
import io.trino.plugin.greengagedb.split.GreengageClusterInfoProvider;
import io.trino.plugin.greengagedb.split.GreengageDbClusterInfo;
import io.trino.plugin.greengagedb.split.GreengageSplitPlanner;
import io.trino.plugin.greengagedb.stats.GreengageStatisticsReader;
import io.trino.plugin.greengagedb.type.GreengageTypeMappings;
import io.trino.plugin.jdbc.BaseJdbcClient;
import io.trino.plugin.jdbc.BaseJdbcConfig;
import io.trino.plugin.jdbc.ColumnMapping;
import io.trino.plugin.jdbc.ConnectionFactory;
import io.trino.plugin.jdbc.JdbcColumnHandle;
import io.trino.plugin.jdbc.JdbcExpression;
import io.trino.plugin.jdbc.JdbcJoinCondition;
import io.trino.plugin.jdbc.JdbcMergeTableHandle;
import io.trino.plugin.jdbc.JdbcMetadata;
import io.trino.plugin.jdbc.JdbcNamedRelationHandle;
import io.trino.plugin.jdbc.JdbcOutputTableHandle;
import io.trino.plugin.jdbc.JdbcQueryEventListener;
import io.trino.plugin.jdbc.JdbcSortItem;
import io.trino.plugin.jdbc.JdbcSplit;
import io.trino.plugin.jdbc.JdbcStatisticsConfig;
import io.trino.plugin.jdbc.JdbcTableHandle;
import io.trino.plugin.jdbc.JdbcTypeHandle;
import io.trino.plugin.jdbc.JdbcWriteSessionProperties;
import io.trino.plugin.jdbc.PreparedQuery;
import io.trino.plugin.jdbc.QueryBuilder;
import io.trino.plugin.jdbc.RemoteTableName;
import io.trino.plugin.jdbc.WriteMapping;
import io.trino.plugin.jdbc.expression.ParameterizedExpression;
import io.trino.plugin.jdbc.logging.RemoteQueryModifier;
import io.trino.spi.NodeManager;
import io.trino.spi.TrinoException;
import io.trino.spi.connector.AggregateFunction;
import io.trino.spi.connector.ColumnHandle;
import io.trino.spi.connector.ColumnMetadata;
import io.trino.spi.connector.ColumnPosition;
import io.trino.spi.connector.ConnectorSession;
import io.trino.spi.connector.ConnectorSplitSource;
import io.trino.spi.connector.ConnectorTableHandle;
import io.trino.spi.connector.ConnectorTableMetadata;
import io.trino.spi.connector.FixedSplitSource;
import io.trino.spi.connector.JoinStatistics;
import io.trino.spi.connector.JoinType;
import io.trino.spi.connector.RetryMode;
import io.trino.spi.connector.SchemaTableName;
import io.trino.spi.expression.ConnectorExpression;
import io.trino.spi.security.ConnectorIdentity;
import io.trino.spi.statistics.TableStatistics;
import io.trino.spi.type.CharType;
import io.trino.spi.type.Type;
import io.trino.spi.type.TypeManager;
import io.trino.spi.type.VarcharType;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.OptionalLong;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.function.Consumer;

import static com.google.common.base.Throwables.throwIfInstanceOf;
import static com.google.common.base.Verify.verify;
import static com.google.common.collect.ImmutableList.toImmutableList;
import static com.google.common.collect.ImmutableSet.toImmutableSet;
import static io.trino.plugin.base.TemporaryTables.generateTemporaryTableName;
import static io.trino.plugin.greengagedb.config.GreengageDbConfig.ReadMode.PARALLEL_CURSOR;
import static io.trino.plugin.greengagedb.config.GreengageDbConfig.ScanParallelism.SINGLE;
import static io.trino.plugin.jdbc.DefaultJdbcMetadata.MERGE_ROW_ID;
import static io.trino.plugin.jdbc.JdbcErrorCode.JDBC_ERROR;
import static io.trino.plugin.jdbc.TypeHandlingJdbcSessionProperties.getUnsupportedTypeHandling;
import static io.trino.plugin.jdbc.UnsupportedTypeHandling.CONVERT_TO_VARCHAR;
import static io.trino.spi.StandardErrorCode.ALREADY_EXISTS;
import static io.trino.spi.StandardErrorCode.NOT_SUPPORTED;
import static io.trino.spi.type.BigintType.BIGINT;
import static io.trino.spi.type.IntegerType.INTEGER;
import static io.trino.spi.type.VarcharType.VARCHAR;
import static java.lang.String.format;
import static java.util.Locale.ENGLISH;
import static java.util.Objects.requireNonNull;

/**
 * All fields are final and set only in the constructor; choices that vary per query, such as scan
 * parallelism, read mode and fan-out limits, are read from the ConnectorSession passed to each
 * call.
 */
public class GreengageDbClient
        extends BaseJdbcClient
{
    /**
     * Name of the bigserial column added to new tables when addTrinoRowIdColumn is configured;
     * getPrimaryKeys matches it case-insensitively among declared keys, but hasTrinoRowIdColumn
     * matches it exactly.
     */
    public static final String TRINO_ROW_ID_COLUMN = "__trino_row_id";

    private static final Logger log = Logger.get(GreengageDbClient.class);
    /**
     * PostgreSQL's SQLSTATE for a duplicate table; createTable maps it to ALREADY_EXISTS and every
     * other SQL failure to JDBC_ERROR.
     */
    private static final String DUPLICATE_TABLE_SQLSTATE = "42P07";
    // Row count at or below which a PARALLEL_CURSOR read is planned as a single JDBC split.
    private static final long PARALLEL_CURSOR_SMALL_TABLE_JDBC_THRESHOLD = 1_000_000L;

    /**
     * The relkind codes are the PostgreSQL catalog kinds for ordinary, partitioned, view,
     * materialized view and foreign relations. The NOT EXISTS drops any relation listed as a child
     * in pg_inherits, so partitions and inherited child tables are not listed on their own. The
     * text ends inside the WHERE clause so getTableNames can append a schema condition and the
     * ORDER BY.
     */
    private static final String LIST_TABLES_SQL = """
        SELECT n.nspname AS schema_name, c.relname AS table_name
        FROM pg_catalog.pg_class c
        JOIN pg_catalog.pg_namespace n ON n.oid = c.relnamespace
        WHERE c.relkind IN ('r', 'p', 'v', 'm', 'f')
          AND NOT EXISTS (
                SELECT 1
                FROM pg_catalog.pg_inherits i
                WHERE i.inhrelid = c.oid
            )
        """;

    private final GreengageTypeMappings typeMappings;
    /**
     * Relation types given to the base metadata lookups through getTableTypes; the system types
     * are present only when includeSystemTables is set.
     */
    private final List<String> tableTypes;
    private final boolean statisticsEnabled;
    private final GreengagePushdown pushdown;
    /**
     * Configured JDBC fetch size; when empty, getPreparedStatement derives one from the column
     * count.
     */
    private final Optional<Integer> fetchSize;
    private final boolean includeSystemTables;
    /**
     * Configured system schema names, lowercased in the constructor so isSystemSchema can compare
     * them against a lowercased schema name.
     */
    private final Set<String> systemSchemas;
    /**
     * The entries of systemSchemas that end in an underscore; a schema name starting with one of
     * them counts as a system schema.
     */
    private final Set<String> systemSchemaPrefixes;
    private final GreengageColumnsReader columnsReader;
    private final GreengageTablePropertiesDao tablePropertiesDao;
    private final GreengageTableDdlSupport tableDdlSupport;
    private final GreengageDmlSupport dmlSupport;
    private final GreengageClusterInfoProvider clusterInfoProvider;
    private final GreengageStatisticsReader statisticsReader;
    private final String baseConnectionUrl;
    /**
     * Catalog-level fan-out cap; a session value overrides it, and it in turn overrides maxSplits.
     */
    private final Optional<Integer> segmentFanoutLimit;
    private final Optional<String> endpointHostOverride;
    /**
     * Fallback cap, used only when neither the session nor the catalog sets a segment fan-out
     * limit.
     */
    private final Optional<Integer> maxSplits;
    private final NodeManager nodeManager;
    private final boolean addTrinoRowIdColumn;
    /**
     * Connector-wide read mode, used for split planning only when the session read mode property
     * cannot be read.
     */
    private final GreengageDbConfig.ReadMode readMode;
    /**
     * Listeners whose cleanupQuery getTableHandle calls after building a handle for a prepared
     * query.
     */
    private final Set<JdbcQueryEventListener> queryEventListeners;

    @Inject
    public GreengageDbClient(
            BaseJdbcConfig config,
            GreengageDbConfig greengageDbConfig,
            GreengageDbCreateTableConfig createTableConfig,
            JdbcStatisticsConfig statisticsConfig,
            ConnectionFactory connectionFactory,
            QueryBuilder queryBuilder,
            TypeManager typeManager,
            IdentifierMapping identifierMapping,
            RemoteQueryModifier queryModifier,
            NodeManager nodeManager,
            GreengageGeospatialCapabilitiesProvider geospatialCapabilitiesProvider,
            Set<JdbcQueryEventListener> queryEventListeners)
    {
        // The double quote is the identifier quote that the inherited quoted methods wrap around
        // remote names.
        super("\"", connectionFactory, queryBuilder, config.getJdbcTypesMappedToVarchar(), identifierMapping, queryModifier, true);
        this.baseConnectionUrl = requireNonNull(config.getConnectionUrl(), "connectionUrl is null");
        this.endpointHostOverride = greengageDbConfig.getEndpointHostOverride();
        this.typeMappings = new GreengageTypeMappings(typeManager);

        ImmutableList.Builder<String> tableTypes = ImmutableList.builder();
        tableTypes.add("TABLE", "PARTITIONED TABLE", "VIEW", "MATERIALIZED VIEW", "FOREIGN TABLE");
        this.includeSystemTables = greengageDbConfig.isIncludeSystemTables();
        // Lowercasing here pairs with the lowercasing in isSystemSchema, so configured names match
        // schema names in any case.
        this.systemSchemas = greengageDbConfig.getSystemSchemas().stream()
                .map(schemaName -> schemaName.toLowerCase(ENGLISH))
                .collect(toImmutableSet());
        this.systemSchemaPrefixes = systemSchemas.stream()
                .filter(schemaName -> schemaName.endsWith("_"))
                .collect(toImmutableSet());
        // With system tables included, filterRemoteSchema also stops hiding system schemas, so
        // both settings widen listing together.
        if (includeSystemTables) {
            tableTypes.add("SYSTEM TABLE", "SYSTEM VIEW");
        }
        this.tableTypes = tableTypes.build();
        GreengageTableSqlBuilder tableSqlBuilder = new GreengageTableSqlBuilder(createTableConfig, identifierMapping);
        // The reader is given a callback into this client's metadata-based column lookup, plus the
        // connection factory so it can open its own connections.
        this.columnsReader = new GreengageColumnsReader(connectionFactory, (remoteTableName, metadata) ->
                getColumns(remoteTableName, metadata));
        this.tablePropertiesDao = new GreengageTablePropertiesDao(identifierMapping);
        // The DDL helper receives this client's write type mapping and two quoted overloads so the
        // statements it builds use the same type and identifier rules as the rest of the client.
        this.tableDdlSupport = new GreengageTableDdlSupport(
                createTableConfig,
                tableSqlBuilder,
                identifierMapping,
                this::toWriteMapping,
                this::quoted,
                this::quoted);
        // The DML helper receives callbacks into this client, including its overridden beginUpdate
        // and beginDelete and the base staging and cleanup steps, so merge staging runs through
        // the same code as plain updates and deletes.
        this.dmlSupport = new GreengageDmlSupport(
                connectionFactory,
                this::supportsMerge,
                this::quoted,
                this::quoted,
                session -> this,
                this::beginInsertTable,
                this::beginUpdate,
                this::beginDelete,
                this::rollbackTemporaryTableCreation,
                (session, connection, sql) -> execute(session, connection, sql),
                this::dropTable,
                (session, connection, handle, pageSinkIds, closer) ->
                        constructPageSinkIdsTable(session, connection, handle, pageSinkIds, closer));
        this.clusterInfoProvider = new GreengageClusterInfoProvider(connectionFactory);
        this.statisticsReader = new GreengageStatisticsReader(connectionFactory);
        this.statisticsEnabled = statisticsConfig.isEnabled();
        // isCollatable is passed so the pushdown helper can tell which columns hold
        // collation-sensitive character data.
        this.pushdown = new GreengagePushdown(typeMappings, GreengageDbClient::isCollatable, geospatialCapabilitiesProvider, this::quoted);
        this.fetchSize = greengageDbConfig.getFetchSize();
        this.segmentFanoutLimit = greengageDbConfig.getSegmentFanoutLimit();
        this.maxSplits = greengageDbConfig.getMaxSplits();
        this.nodeManager = requireNonNull(nodeManager, "nodeManager is null");
        this.addTrinoRowIdColumn = greengageDbConfig.isAddTrinoRowIdColumn();
        this.readMode = greengageDbConfig.getReadMode();
        // An immutable copy, so the set can't change after injection.
        this.queryEventListeners = ImmutableSet.copyOf(queryEventListeners);
    }

    /**
     * A name starting with a configured prefix returns whether that prefix is in systemSchemas;
     * prefixes are drawn from systemSchemas, so such a name always counts as system. Otherwise the
     * exact lowercased name must be listed. Example: with {"pg_", "information_schema"},
     * "PG_Toast" lowercases to "pg_toast", starts with "pg_" and is a system schema, while
     * "public" matches neither rule.
     */
    public static boolean isSystemSchema(String schemaName, Set<String> systemSchemas, Set<String> systemSchemaPrefixes)
    {
        String lowerCase = schemaName.toLowerCase(ENGLISH);
        for (String prefix : systemSchemaPrefixes) {
            if (lowerCase.startsWith(prefix)) {
                return systemSchemas.contains(prefix);
            }
        }
        return systemSchemas.contains(lowerCase);
    }

    /**
     * Only char and varchar columns are checked; for those, a missing remote type name throws
     * JDBC_ERROR instead of being guessed.
     */
    protected static boolean isCollatable(JdbcColumnHandle column)
    {
        if (!(column.getColumnType() instanceof CharType) && !(column.getColumnType() instanceof VarcharType)) {
            // Not a character column, so we don't need to consider collation.
            return false;
        }

        String jdbcTypeName = column.getJdbcTypeHandle().jdbcTypeName()
                .orElseThrow(() -> new TrinoException(JDBC_ERROR, "Type name is missing: " + column.getJdbcTypeHandle()));

        return isCollatable(jdbcTypeName);
    }

    /**
     * bpchar is the PostgreSQL catalog name for char(n); the three names listed are the character
     * types that take a collation.
     */
    private static boolean isCollatable(String jdbcTypeName)
    {
        return "bpchar".equals(jdbcTypeName) || "varchar".equals(jdbcTypeName) || "text".equals(jdbcTypeName);
    }

    /**
     * Key columns used when a table has neither a declared primary key nor the generated row id
     * column. ctid is exposed as VARCHAR while keeping its remote type name tid, and the pair of
     * columns serves as the row key for update and delete staging.
     */
    private static List<JdbcColumnHandle> getRowIdColumns()
    {
        return ImmutableList.of(
                JdbcColumnHandle.builder()
                        .setColumnName("gp_segment_id")
                        .setJdbcTypeHandle(new JdbcTypeHandle(Types.INTEGER, Optional.of("int4"), Optional.of(10), Optional.of(0), Optional.empty(), Optional.empty()))
                        .setColumnType(INTEGER)
                        .setNullable(false)
                        .build(),
                JdbcColumnHandle.builder()
                        .setColumnName("ctid")
                        .setJdbcTypeHandle(new JdbcTypeHandle(Types.VARCHAR, Optional.of("tid"), Optional.empty(), Optional.empty(), Optional.empty(), Optional.empty()))
                        .setColumnType(VARCHAR)
                        .setNullable(false)
                        .build());
    }

    /**
     * Handle for the generated row id column, typed as int8 and BIGINT to match the bigserial
     * column that addTrinoRowIdColumn creates.
     */
    private static JdbcColumnHandle getTrinoRowIdColumnHandle()
    {
        return JdbcColumnHandle.builder()
                .setColumnName(TRINO_ROW_ID_COLUMN)
                .setJdbcTypeHandle(new JdbcTypeHandle(Types.BIGINT, Optional.of("int8"), Optional.of(19), Optional.of(0), Optional.empty(), Optional.empty()))
                .setColumnType(BIGINT)
                .setNullable(false)
                .build();
    }

    /**
     * Gives the row-key columns names a staging table can declare, since gp_segment_id and ctid
     * are system column names on the remote side; all other keys pass through unchanged.
     */
    private static List<JdbcColumnHandle> sanitizeRowIdColumnNames(List<JdbcColumnHandle> primaryKeys)
    {
        return primaryKeys.stream()
                .map(GreengageDbClient::sanitizeRowIdColumnName)
                .collect(toImmutableList());
    }

    /**
     * Only the name changes; builderFrom keeps the type handle, Trino type and nullability of the
     * original column.
     */
    private static JdbcColumnHandle sanitizeRowIdColumnName(JdbcColumnHandle column)
    {
        if (!isSystemRowIdColumnName(column.getColumnName())) {
            return column;
        }
        return JdbcColumnHandle.builderFrom(column)
                .setColumnName(safeRowIdColumnName(column.getColumnName()))
                .build();
    }

    /**
     * Matched ignoring case, so "CTID" is renamed as well as "ctid".
     */
    private static boolean isSystemRowIdColumnName(String name)
    {
        return "gp_segment_id".equalsIgnoreCase(name) || "ctid".equalsIgnoreCase(name);
    }

    /**
     * Example: "ctid" becomes "trino_rowid_ctid" and "gp_segment_id" becomes
     * "trino_rowid_gp_segment_id".
     */
    private static String safeRowIdColumnName(String name)
    {
        return "trino_rowid_" + name;
    }

    /**
     * The base filter runs first and can reject a schema even when system tables are included;
     * only schemas it accepts reach the system-schema check.
     */
    @Override
    protected boolean filterRemoteSchema(String schemaName)
    {
        if (!super.filterRemoteSchema(schemaName)) {
            return false;
        }
        if (includeSystemTables) {
            return true;
        }
        return !isSystemSchema(schemaName, systemSchemas, systemSchemaPrefixes);
    }

    /**
     * Relations that are not named, and sessions with SINGLE scan parallelism, get the base single
     * split. Otherwise the method loads cluster and relation metadata, resolves a fan-out cap in
     * the order session, config, legacy maxSplits, then an automatic value, and hands the counts
     * to the split planner. PARALLEL_CURSOR reads are split per worker node; other modes are split
     * by segment under the cap. A pushed-down LIMIT, or a small PARALLEL_CURSOR table, tells the
     * planner to force a single split.
     */
    @Override
    public ConnectorSplitSource getSplits(ConnectorSession session, JdbcTableHandle tableHandle)
    {
        ScanParallelism scanParallelism = GreengageDbSessionProperties.getEffectiveScanParallelism(session);
        log.debug("Determining splits for %s with scan parallelism %s", tableHandle.getRelationHandle(), scanParallelism);

        if (scanParallelism == SINGLE) {
            log.debug("Determining scan parallelism to SINGLE for %s", tableHandle.getRelationHandle());
            return super.getSplits(session, tableHandle);
        }

        // Fall back to single-node execution for non-named relations (SQL expressions)
        if (!tableHandle.isNamedRelation()) {
            log.debug("Determining scan parallelism to SINGLE: not a named relation");
            return super.getSplits(session, tableHandle);
        }

        // Cluster metadata is loaded before relation metadata, so an empty segment list fails the
        // query before any catalog lookup on the table.
        GreengageDbClusterInfo clusterInfo = clusterInfoProvider.getClusterInfo(session);
        if (clusterInfo.isEmpty()) {
            throw new TrinoException(JDBC_ERROR, "GreengageDB cluster metadata returned no primary segments");
        }

        // Load split-planning metadata to decide whether segment fan-out is safe, then choose the segment cap for this read.
        SplitPlanningInfo splitPlanningInfo = loadSplitPlanningInfo(session, tableHandle);
        List<String> distributionColumns = splitPlanningInfo.distributionColumns();
        boolean replicated = splitPlanningInfo.replicated();
        boolean segmentPredicateAllowed = splitPlanningInfo.segmentPredicateAllowed();
        // segmentCount drives how many segment splits can exist, and workerCount is read from the
        // node manager at planning time, so it reflects only the workers known right now.
        int segmentCount = clusterInfo.getSegmentIds().size();
        int workerCount = nodeManager.getWorkerNodes().size();
        Optional<Integer> sessionSegmentFanoutLimit = getSessionSegmentFanoutLimit(session);
        SplitCapDecision splitCapDecision = resolveSplitCap(sessionSegmentFanoutLimit, segmentFanoutLimit, maxSplits);
        ReadMode readMode = getSplitPlanningReadMode(session);
        boolean gpfdistFanoutMode = usesGpfdistFanout(readMode, session);
        int primaryHostCount = countPrimaryHosts(clusterInfo);
        int segmentsPerHost = calculateSegmentsPerHost(segmentCount, primaryHostCount);
        // After this call the cap is always present: an explicit cap is kept, and the auto source
        // is replaced by a computed value.
        splitCapDecision = resolveAutoSplitCap(splitCapDecision, gpfdistFanoutMode, segmentCount, workerCount, primaryHostCount);
        // Only PARALLEL_CURSOR reads with statistics enabled look up a row count; every other case
        // gets empty and skips the small-table check.
        Optional<Long> splitPlanningRowCount = getSplitPlanningRowCount(session, tableHandle, readMode, splitCapDecision);
        // Small PARALLEL_CURSOR tables with a known row count are read through a single JDBC split.
        boolean forceSingleSplitForSmallTable = shouldForceSingleSplitForSmallParallelCursor(
                readMode,
                splitCapDecision,
                splitPlanningRowCount,
                PARALLEL_CURSOR_SMALL_TABLE_JDBC_THRESHOLD);
        if (forceSingleSplitForSmallTable) {
            log.info("Greengage split fanout decision query=%s relation=%s forced JDBC for small PARALLEL_CURSOR table rowCount=%s threshold=%s",
                    session.getQueryId(),
                    tableHandle.getRelationHandle(),
                    splitPlanningRowCount.orElseThrow(),
                    PARALLEL_CURSOR_SMALL_TABLE_JDBC_THRESHOLD);
        }

        // PARALLEL_CURSOR plans by worker list rather than by the fan-out cap, so the cap decision
        // is not logged on this path.
        if (readMode == PARALLEL_CURSOR) {
            log.info("Greengage PARALLEL_CURSOR worker split decision query=%s relation=%s segmentCount=%s workers=%s forceJdbc=%s replicated=%s segmentPredicateAllowed=%s",
                    session.getQueryId(),
                    tableHandle.getRelationHandle(),
                    segmentCount,
                    nodeManager.getWorkerNodes().size(),
                    tableHandle.getLimit().isPresent() || forceSingleSplitForSmallTable,
                    replicated,
                    segmentPredicateAllowed);
            // The worker list is copied into an immutable list so the planner sees a fixed
            // snapshot of the nodes.
            return new FixedSplitSource(GreengageSplitPlanner.buildParallelCursorWorkerSplits(
                    segmentCount,
                    List.copyOf(nodeManager.getWorkerNodes()),
                    replicated,
                    tableHandle.getLimit().isPresent() || forceSingleSplitForSmallTable,
                    segmentPredicateAllowed,
                    distributionColumns));
        }

        // Logged at info level only for automatic caps and at debug level otherwise, so fan-out
        // sizing that was not configured stays visible.
        logSplitCapDecision(session, tableHandle, splitCapDecision, readMode, gpfdistFanoutMode, segmentCount, workerCount, primaryHostCount, segmentsPerHost,
                sessionSegmentFanoutLimit, segmentFanoutLimit, maxSplits);
        // The first flag forces a single split for a LIMIT or a small table, and the second
        // records the small-table case on its own.
        return new FixedSplitSource(GreengageSplitPlanner.buildSplits(
                segmentCount,
                workerCount,
                splitCapDecision.cap(),
                replicated,
                tableHandle.getLimit().isPresent() || forceSingleSplitForSmallTable,
                forceSingleSplitForSmallTable,
                segmentPredicateAllowed,
                distributionColumns));
    }

    /**
     * Returns empty without touching the database unless statistics are enabled and the read mode
     * is PARALLEL_CURSOR; a present count is used only for the small-table comparison.
     */
    private Optional<Long> getSplitPlanningRowCount(
            ConnectorSession session,
            JdbcTableHandle tableHandle,
            ReadMode splitPlanningReadMode,
            SplitCapDecision splitCapDecision)
    {
        if (!statisticsEnabled || splitPlanningReadMode != PARALLEL_CURSOR || splitCapDecision.source().isEmpty()) {
            return Optional.empty();
        }
        try {
            return statisticsReader.readTableRowCount(session, tableHandle);
        }
        catch (SQLException | RuntimeException e) {
            // The row count only guards split planning; a failed read leaves the guard off.
            log.debug(e, "Failed to read table row count for small-table split planning guard: %s", tableHandle.getRelationHandle());
            return Optional.empty();
        }
    }

    /**
     * True only for PARALLEL_CURSOR with a positive threshold and a known count at or below it.
     * Example with threshold 1,000,000: 750,000 rows gives true, 2,000,000 rows gives false, and
     * an unknown count gives false.
     */
    static boolean shouldForceSingleSplitForSmallParallelCursor(
            ReadMode splitPlanningReadMode,
            SplitCapDecision splitCapDecision,
            Optional<Long> rowCount,
            long threshold)
    {
        return splitPlanningReadMode == PARALLEL_CURSOR &&
                threshold > 0 &&
                rowCount.isPresent() &&
                rowCount.orElseThrow() <= threshold;
    }

    /**
     * cap is the split limit, empty only before resolveAutoSplitCap fills it; source records which
     * setting supplied it and is written to the logs.
     */
    record SplitCapDecision(Optional<Integer> cap, String source)
    {
    }

    /**
     * The first present value wins, so a session limit of 8 beats a config limit of 32 and a
     * legacy maxSplits of 64; with all three empty the source is "auto" and the cap is empty.
     */
    static SplitCapDecision resolveSplitCap(
            Optional<Integer> sessionSegmentFanoutLimit,
            Optional<Integer> configSegmentFanoutLimit,
            Optional<Integer> legacyMaxSplits)
    {
        if (sessionSegmentFanoutLimit.isPresent()) {
            return new SplitCapDecision(sessionSegmentFanoutLimit, "session");
        }
        if (configSegmentFanoutLimit.isPresent()) {
            return new SplitCapDecision(configSegmentFanoutLimit, "config");
        }
        if (legacyMaxSplits.isPresent()) {
            return new SplitCapDecision(legacyMaxSplits, "legacy");
        }
        return new SplitCapDecision(Optional.empty(), "auto");
    }

    /**
     * Leaves an explicit cap untouched. Otherwise gpfdist fan-out uses the planner's gpfdist
     * formula of segments and workers, while other modes also weigh in the primary host count.
     */
    static SplitCapDecision resolveAutoSplitCap(
            SplitCapDecision decision,
            boolean gpfdistFanoutMode,
            int segmentCount,
            int workerCount,
            int primaryHostCount)
    {
        if (decision.cap().isPresent()) {
            return decision;
        }
        if (gpfdistFanoutMode) {
            return new SplitCapDecision(
                    Optional.of(GreengageSplitPlanner.calculateAutoGpfdistFanoutCap(segmentCount, workerCount)),
                    "auto-gpfdist");
        }
        return new SplitCapDecision(
                Optional.of(GreengageSplitPlanner.calculateAutoFanoutCap(segmentCount, workerCount, primaryHostCount)),
                "auto");
    }

    /**
     * Each segment counts under its host name, or under its address when the host name is null or
     * blank; names are lowercased so case variants collapse. The result is at least 1, so a
     * cluster with no usable host names still counts as one host.
     */
    private static int countPrimaryHosts(GreengageDbClusterInfo clusterInfo)
    {
        long primaryHosts = clusterInfo.getSegments().stream()
                .map(segment -> segment.host() != null && !segment.host().isBlank() ? segment.host() : segment.address())
                .filter(host -> host != null && !host.isBlank())
                .map(host -> host.toLowerCase(ENGLISH))
                .distinct()
                .count();
        return Math.max(1, (int) primaryHosts);
    }

    /**
     * Ceiling division with both inputs raised to at least 1. Example: 16 segments on 3 hosts
     * gives (16 + 3 - 1) / 3 = 6; 0 segments on 0 hosts gives 1.
     */
    private static int calculateSegmentsPerHost(int segmentCount, int primaryHostCount)
    {
        int adjustedSegmentCount = Math.max(1, segmentCount);
        int adjustedPrimaryHostCount = Math.max(1, primaryHostCount);
        return (adjustedSegmentCount + adjustedPrimaryHostCount - 1) / adjustedPrimaryHostCount;
    }

    /**
     * cap().orElseThrow() cannot fail here because getSplits calls this only after
     * resolveAutoSplitCap has filled the cap.
     */
    private void logSplitCapDecision(
            ConnectorSession session,
            JdbcTableHandle tableHandle,
            SplitCapDecision splitCapDecision,
            ReadMode readMode,
            boolean gpfdistFanoutMode,
            int segmentCount,
            int workerCount,
            int primaryHostCount,
            int segmentsPerHost,
            Optional<Integer> sessionSegmentFanoutLimit,
            Optional<Integer> configSegmentFanoutLimit,
            Optional<Integer> legacyMaxSplits)
    {
        if (splitCapDecision.source().startsWith("auto")) {
            log.info("Greengage split fanout decision query=%s relation=%s source=%s readMode=%s gpfdistFanoutMode=%s segmentCount=%s workerCount=%s primaryHostCount=%s segmentsPerHost=%s effectiveCap=%s sessionCap=%s configCap=%s legacyCap=%s",
                    session.getQueryId(),
                    tableHandle.getRelationHandle(),
                    splitCapDecision.source(),
                    readMode,
                    gpfdistFanoutMode,
                    segmentCount,
                    workerCount,
                    primaryHostCount,
                    segmentsPerHost,
                    splitCapDecision.cap().orElseThrow(),
                    sessionSegmentFanoutLimit,
                    configSegmentFanoutLimit,
                    legacyMaxSplits);
        }
        else {
            log.debug("Greengage split fanout decision query=%s relation=%s source=%s readMode=%s gpfdistFanoutMode=%s segmentCount=%s workerCount=%s primaryHostCount=%s segmentsPerHost=%s effectiveCap=%s sessionCap=%s configCap=%s legacyCap=%s",
                    session.getQueryId(),
                    tableHandle.getRelationHandle(),
                    splitCapDecision.source(),
                    readMode,
                    gpfdistFanoutMode,
                    segmentCount,
                    workerCount,
                    primaryHostCount,
                    segmentsPerHost,
                    splitCapDecision.cap().orElseThrow(),
                    sessionSegmentFanoutLimit,
                    configSegmentFanoutLimit,
                    legacyMaxSplits);
        }
    }

    /**
     * An empty result makes resolveSplitCap fall through to the catalog config and then to
     * maxSplits.
     */
    private Optional<Integer> getSessionSegmentFanoutLimit(ConnectorSession session)
    {
        try {
            return GreengageDbSessionProperties.getEffectiveSegmentFanoutLimit(session);
        }
        catch (RuntimeException e) {
            // Sessions without Greengage's session properties registered
            // fall back to catalog defaults.
            log.warn(e,
                    "Session property greengagedb.%s is not registered; using connector segment fanout defaults (config=%s, legacyMaxSplits=%s)",
                    "segment_fanout_limit",
                    segmentFanoutLimit,
                    maxSplits);
            return Optional.empty();
        }
    }

    /**
     * A session read mode, when readable, overrides the connector-wide readMode field for this
     * query's split planning.
     */
    private ReadMode getSplitPlanningReadMode(ConnectorSession session)
    {
        try {
            return GreengageDbSessionProperties.getEffectiveReadMode(session);
        }
        catch (RuntimeException e) {
            log.warn(e,
                    "Session property greengagedb.%s is not registered; using connector read mode %s for split fanout planning",
                    "read_mode",
                    readMode);
            return readMode;
        }
    }

    /**
     * GPFDIST always fans out as gpfdist and AUTO does so when the session enables gpfdist; every
     * other mode gets false. If the property cannot be read, AUTO is treated as gpfdist-capable.
     */
    private boolean usesGpfdistFanout(ReadMode readMode, ConnectorSession session)
    {
        if (readMode == ReadMode.GPFDIST) {
            return true;
        }
        if (readMode != ReadMode.AUTO) {
            return false;
        }
        try {
            return GreengageDbSessionProperties.isGpfdistEnabled(session);
        }
        catch (RuntimeException e) {
            log.warn(e,
                    "Session property greengagedb.%s is not registered; treating AUTO read mode as gpfdist-capable for split fanout planning",
                    "gpfdist_enabled");
            return true;
        }
    }

    /**
     * Defaults are not replicated, no distribution columns and segment predicates allowed; they
     * are used when the relation is unnamed, has no schema or is not found in the catalog.
     */
    private SplitPlanningInfo loadSplitPlanningInfo(ConnectorSession session, JdbcTableHandle tableHandle)
    {
        if (!tableHandle.isNamedRelation()) {
            return SplitPlanningInfo.defaults();
        }

        RemoteTableName remoteTableName = tableHandle.getRequiredNamedRelation().getRemoteTableName();
        Optional<RelationSplitMetadata> splitMetadata = inspectRelationSplitMetadata(session, remoteTableName);
        if (splitMetadata.isEmpty()) {
            return SplitPlanningInfo.defaults();
        }

        RelationSplitMetadata metadata = splitMetadata.orElseThrow();
        // Tables always allow the per-segment predicate, but a view allows it only if it has a
        // column named gp_segment_id. Only relkind "v" counts as a view here, so materialized
        // views take the table path.
        boolean segmentPredicateAllowed = !metadata.view() || metadata.exposesGpSegmentId();
        if (!segmentPredicateAllowed) {
            log.debug("Disabling split predicate for view %s because it does not expose gp_segment_id", remoteTableName);
        }

        return new SplitPlanningInfo(
                metadata.replicated(),
                metadata.distributionColumns(),
                segmentPredicateAllowed);
    }

    /**
     * Reads one catalog row for the relation: its kind, its distribution policy text and whether
     * it has a live user column named gp_segment_id. A relation with no schema name or no catalog
     * row yields empty; SQL errors are raised as JDBC_ERROR.
     */
    private Optional<RelationSplitMetadata> inspectRelationSplitMetadata(ConnectorSession session, RemoteTableName remoteTableName)
    {
        if (remoteTableName.getSchemaName().isEmpty()) {
            return Optional.empty();
        }

        // attnum > 0 skips system columns and NOT attisdropped skips dropped columns, so only
        // user-visible columns count, compared ignoring case.
        String sql = """
                SELECT c.relkind,
                       pg_catalog.pg_get_table_distributedby(c.oid) AS distribution_policy,
                       EXISTS (
                           SELECT 1
                           FROM pg_catalog.pg_attribute a
                           WHERE a.attrelid = c.oid
                             AND a.attnum > 0
                             AND NOT a.attisdropped
                             AND lower(a.attname) = lower(?)
                       ) AS exposes_gp_segment_id
                FROM pg_catalog.pg_class c
                JOIN pg_catalog.pg_namespace n ON n.oid = c.relnamespace
                WHERE n.nspname = ?
                  AND c.relname = ?
                """;

        try (Connection connection = connectionFactory.openConnection(session);
                PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.setString(1, "gp_segment_id");
            statement.setString(2, remoteTableName.getSchemaName().orElseThrow());
            statement.setString(3, remoteTableName.getTableName());

            try (ResultSet resultSet = statement.executeQuery()) {
                // No matching row, for example a table dropped after the handle was made, yields
                // empty and the caller falls back to the defaults.
                if (!resultSet.next()) {
                    return Optional.empty();
                }
                String relationKind = resultSet.getString("relkind");
                String distributionPolicy = resultSet.getString("distribution_policy");
                boolean view = "v".equals(relationKind);
                boolean exposesGpSegmentId = resultSet.getBoolean("exposes_gp_segment_id");
                return Optional.of(new RelationSplitMetadata(
                        isReplicatedDistribution(distributionPolicy),
                        parseDistributionColumns(distributionPolicy),
                        view,
                        exposesGpSegmentId));
            }
        }
        catch (SQLException e) {
            throw new TrinoException(JDBC_ERROR, "Failed to inspect relation metadata for split planning", e);
        }
    }

    /**
     * A null policy counts as not replicated; otherwise any policy text containing REPLICATED, in
     * any case, does.
     */
    private static boolean isReplicatedDistribution(String distributionPolicy)
    {
        if (distributionPolicy == null) {
            return false;
        }
        return distributionPolicy.toUpperCase(ENGLISH).contains("REPLICATED");
    }

    /**
     * Returns the comma-separated names inside the first parentheses of a DISTRIBUTED BY policy.
     * Example: "DISTRIBUTED BY (a, b)" gives ["a", "b"], while "DISTRIBUTED RANDOMLY", null or
     * text without parentheses gives an empty list.
     */
    private static List<String> parseDistributionColumns(String distributionPolicy)
    {
        if (distributionPolicy == null) {
            return List.of();
        }
        String normalized = distributionPolicy.toUpperCase(ENGLISH);
        if (!normalized.contains("DISTRIBUTED BY")) {
            return List.of();
        }
        // Indexes are taken from the original text rather than the uppercased copy, so the
        // returned names keep their original case.
        int start = distributionPolicy.indexOf('(');
        int end = distributionPolicy.indexOf(')', start + 1);
        // start <= 0 rejects both a missing parenthesis (-1) and one at the very start, since
        // DISTRIBUTED BY must come before it.
        if (start <= 0 || end <= start) {
            return List.of();
        }
        // Whitespace around names is trimmed and empty pieces such as those from "(a,,b)" are
        // dropped; quoted names keep their quotes.
        return Splitter.on(',').trimResults().omitEmptyStrings().splitToList(distributionPolicy.substring(start + 1, end));
    }

    /**
     * Raw catalog facts for one relation, before loadSplitPlanningInfo turns view and
     * exposesGpSegmentId into a single predicate flag.
     */
    private record RelationSplitMetadata(boolean replicated, List<String> distributionColumns, boolean view, boolean exposesGpSegmentId)
    {
    }

    /**
     * The values getSplits passes to the split planner for one relation.
     */
    private record SplitPlanningInfo(boolean replicated, List<String> distributionColumns, boolean segmentPredicateAllowed)
    {
        private static SplitPlanningInfo defaults()
        {
            return new SplitPlanningInfo(false, List.of(), true);
        }
    }

    /**
     * Runs LIST_TABLES_SQL directly, either for one schema or for all, instead of the base
     * metadata call, so inheritance children are left out. Names are mapped back to Trino names
     * and system schemas are filtered out unless included.
     */
    @Override
    public List<SchemaTableName> getTableNames(ConnectorSession session, Optional<String> schema)
    {
        try (Connection connection = connectionFactory.openConnection(session)) {
            ConnectorIdentity identity = session.getIdentity();
            Optional<String> remoteSchema = schema.map(schemaName ->
                    getIdentifierMapping().toRemoteSchemaName(getRemoteIdentifiers(connection), identity, schemaName));
            // A requested schema that the filter rejects returns no tables without running the
            // listing query.
            if (remoteSchema.isPresent() && !filterRemoteSchema(remoteSchema.get())) {
                return ImmutableList.of();
            }

            // The optional condition joins the open WHERE clause of LIST_TABLES_SQL, and the ORDER
            // BY gives a stable listing order.
            String sql = LIST_TABLES_SQL + (remoteSchema.isPresent() ? " AND n.nspname = ?" : "") +
                    " ORDER BY n.nspname, c.relname";

            try (PreparedStatement statement = connection.prepareStatement(sql)) {
                if (remoteSchema.isPresent()) {
                    statement.setString(1, remoteSchema.get());
                }
                try (ResultSet resultSet = statement.executeQuery()) {
                    ImmutableList.Builder<SchemaTableName> tables = ImmutableList.builder();
                    while (resultSet.next()) {
                        String remoteSchemaName = resultSet.getString("schema_name");
                        String tableSchema = getIdentifierMapping().fromRemoteSchemaName(remoteSchemaName);
                        String tableName = getIdentifierMapping().fromRemoteTableName(
                                remoteSchemaName,
                                resultSet.getString("table_name"));
                        // This filter is what hides system schemas when all schemas are listed; it
                        // is applied to the mapped Trino schema name.
                        if (filterRemoteSchema(tableSchema)) {
                            tables.add(new SchemaTableName(tableSchema, tableName));
                        }
                    }
                    return tables.build();
                }
            }
        }
        catch (SQLException e) {
            throw new TrinoException(JDBC_ERROR, e);
        }
    }

    /**
     * The table is created under its final name in one step, so no staging rename is needed; when
     * configured, the row id column is then added over a separate connection.
     */
    @Override
    public void createTable(ConnectorSession session, ConnectorTableMetadata tableMetadata)
    {
        try {
            createTable(session, tableMetadata, tableMetadata.getTable().getTableName());
            if (addTrinoRowIdColumn) {
                addTrinoRowIdColumn(session, tableMetadata.getTable());
            }
        }
        catch (SQLException e) {
            // A duplicate-table error can come from the CREATE or from the row id column step;
            // only that SQLSTATE becomes ALREADY_EXISTS.
            boolean exists = DUPLICATE_TABLE_SQLSTATE.equals(e.getSQLState());
            throw new TrinoException(exists ? ALREADY_EXISTS : JDBC_ERROR, e);
        }
    }

    /**
     * The base hook is replaced because every create path in this client builds its statements
     * through tableDdlSupport with remote identifiers, so any call that reaches this method fails.
     */
    @Override
    protected List<String> createTableSqls(RemoteTableName remoteTableName, List<String> columns, ConnectorTableMetadata tableMetadata)
    {
        throw new UnsupportedOperationException("GreengageDB createTableSqls should use remote identifier-aware overload");
    }

    @Override
    public void setTableComment(ConnectorSession session, JdbcTableHandle handle, Optional<String> comment)
    {
        execute(session, tableDdlSupport.buildTableCommentSql(handle.asPlainTable().getRemoteTableName(), comment));
    }

    /**
     * Builds column definitions with remote names, creates the table named remoteTargetTableName
     * and returns a handle naming remoteTable as the final table and remoteTargetTableName as the
     * table to write into. The page sink id column is declared in the table but left out of the
     * handle's written columns and types, which are recorded separately as pageSinkIdColumnName.
     */
    @Override
    protected JdbcOutputTableHandle createTable(
            ConnectorSession session,
            Connection connection,
            ConnectorTableMetadata tableMetadata,
            RemoteIdentifiers remoteIdentifiers,
            String catalog,
            String remoteSchema,
            String remoteTable,
            String remoteTargetTableName,
            Optional<ColumnMetadata> pageSinkIdColumn)
            throws SQLException
    {
        List<ColumnMetadata> columns = tableMetadata.getColumns();
        ImmutableList.Builder<String> columnNames = ImmutableList.builderWithExpectedSize(columns.size());
        ImmutableList.Builder<Type> columnTypes = ImmutableList.builderWithExpectedSize(columns.size());
        // Sized for the user columns plus one slot when a page sink id column will be appended.
        ImmutableList.Builder<String> columnDefinitions = ImmutableList.builderWithExpectedSize(columns.size() + (pageSinkIdColumn.isPresent() ? 1 : 0));
        ImmutableList.Builder<String> columnDefinitionNames = ImmutableList.builderWithExpectedSize(columns.size() + (pageSinkIdColumn.isPresent() ? 1 : 0));
        IdentifierMapping identifierMapping = getIdentifierMapping();
        for (ColumnMetadata column : columns) {
            String columnName = identifierMapping.toRemoteColumnName(remoteIdentifiers, column.getName());
            // Each remote name is checked against the driver's maximum column name length before
            // any SQL runs, so a long name fails without creating a partial table.
            verifyColumnName(connection.getMetaData(), columnName);
            columnNames.add(columnName);
            columnTypes.add(column.getType());
            columnDefinitions.add(getColumnDefinitionSql(session, column, columnName));
            columnDefinitionNames.add(columnName);
        }

        Optional<String> pageSinkIdColumnName = Optional.empty();
        if (pageSinkIdColumn.isPresent()) {
            String columnName = identifierMapping.toRemoteColumnName(remoteIdentifiers, pageSinkIdColumn.get().getName());
            pageSinkIdColumnName = Optional.of(columnName);
            verifyColumnName(connection.getMetaData(), columnName);
            columnDefinitions.add(getColumnDefinitionSql(session, pageSinkIdColumn.get(), columnName));
            columnDefinitionNames.add(columnName);
        }

        List<String> columnNamesList = columnNames.build();
        List<String> columnDefinitionNamesList = columnDefinitionNames.build();
        // Both names share catalog and schema; null catalog or schema becomes empty so the quoted
        // name omits that part.
        RemoteTableName remoteTargetTable = new RemoteTableName(Optional.ofNullable(catalog), Optional.ofNullable(remoteSchema), remoteTargetTableName);
        RemoteTableName remoteTableName = new RemoteTableName(Optional.ofNullable(catalog), Optional.ofNullable(remoteSchema), remoteTable);

        // All statements run on the caller's connection in order, so any follow-up statements
        // after the CREATE see the new table.
        for (String sql : tableDdlSupport.createTableSqls(
                remoteTargetTable,
                columnNamesList,
                columnDefinitionNamesList,
                columnDefinitions.build(),
                tableMetadata,
                remoteIdentifiers)) {
            execute(session, connection, sql);
        }

        return new JdbcOutputTableHandle(remoteTableName, columnNamesList, columnTypes.build(), Optional.empty(), Optional.of(remoteTargetTableName), pageSinkIdColumnName);
    }

    @Override
    protected String getColumnDefinitionSql(ConnectorSession session, ColumnMetadata column, String columnName)
    {
        return tableDdlSupport.getColumnDefinitionSql(session, column, columnName);
    }

    public String getBaseConnectionUrl()
    {
        return baseConnectionUrl;
    }

    public Optional<String> getEndpointHostOverride()
    {
        return endpointHostOverride;
    }

    /**
     * Unnamed relations such as pushed-down queries have no stored properties and return an empty
     * map.
     */
    @Override
    public Map<String, Object> getTableProperties(ConnectorSession session, JdbcTableHandle tableHandle)
    {
        verify(tableHandle.getAuthorization().isEmpty(), "Unexpected authorization is required for table: %s".formatted(tableHandle));
        if (!tableHandle.isNamedRelation()) {
            return Collections.emptyMap();
        }
        JdbcNamedRelationHandle relation = tableHandle.getRequiredNamedRelation();
        SchemaTableName schemaTableName = relation.getSchemaTableName();

        try (Connection connection = connectionFactory.openConnection(session)) {
            RemoteIdentifiers remoteIdentifiers = getRemoteIdentifiers(connection);
            return tablePropertiesDao.load(connection, schemaTableName, remoteIdentifiers);
        }
        catch (SQLException e) {
            throw new TrinoException(JDBC_ERROR, "Failed to read table properties", e);
        }
    }

    /**
     * A query table function is analysed before the query registers this catalog, so a query that
     * fails from then on gets no cleanupQuery. The connection kept for reuse within the query, with
     * its pooled session and session slot, is therefore given back once the handle is built.
     */
    @Override
    public JdbcTableHandle getTableHandle(ConnectorSession session, PreparedQuery preparedQuery)
    {
        try {
            return super.getTableHandle(session, preparedQuery);
        }
        finally {
            // Runs whether or not handle building succeeded, so a failed analysis also gives the
            // connection back.
            queryEventListeners.forEach(listener -> listener.cleanupQuery(session));
        }
    }

    /**
     * Builds the scan query for one split with no grouping sets and no projected expressions;
     * passing the split lets the base query builder add that split's own condition.
     */
    public PreparedQuery prepareParallelCursorQuery(ConnectorSession session, Connection connection, JdbcSplit split, JdbcTableHandle table, List<JdbcColumnHandle> columns)
    {
        return prepareQuery(session, connection, table, Optional.empty(), columns, ImmutableMap.of(), Optional.of(split));
    }

    /**
     * Only adding a column at the end and without a comment is supported; the position check runs
     * before a connection is opened.
     */
    @Override
    public void addColumn(ConnectorSession session, JdbcTableHandle handle, ColumnMetadata column, ColumnPosition position)
    {
        if (column.getComment().isPresent()) {
            throw new TrinoException(NOT_SUPPORTED, "This connector does not support adding columns with comments");
        }
        switch (requireNonNull(position)) {
            case ColumnPosition.After _ -> throw new TrinoException(NOT_SUPPORTED, "This connector does not support adding columns with AFTER clause");
            case ColumnPosition.First _ -> throw new TrinoException(NOT_SUPPORTED, "This connector does not support adding columns with FIRST clause");
            case ColumnPosition.Last _ -> {
            }
        }

        try (Connection connection = connectionFactory.openConnection(session)) {
            // The ALTER is issued on an auto-commit connection, so it takes effect at once.
            verify(connection.getAutoCommit());
            RemoteIdentifiers remoteIdentifiers = getRemoteIdentifiers(connection);
            String remoteColumnName = getIdentifierMapping().toRemoteColumnName(remoteIdentifiers, column.getName());
            verifyColumnName(connection.getMetaData(), remoteColumnName);
            String sql = format(
                    "ALTER TABLE %s ADD %s",
                    quoted(handle.asPlainTable().getRemoteTableName()),
                    getColumnDefinitionSql(session, column, remoteColumnName));
            execute(session, connection, sql);
        }
        catch (SQLException e) {
            throw new TrinoException(JDBC_ERROR, e);
        }
    }

    @Override
    public void dropTable(ConnectorSession session, RemoteTableName remoteTableName, boolean cascade)
    {
        // IF EXISTS makes dropping an already removed table a no-op.
        String sql = format("DROP TABLE IF EXISTS %s%s", quoted(remoteTableName), cascade ? " CASCADE" : "");
        execute(session, sql);
    }

    @Override
    public void renameSchema(ConnectorSession session, String schemaName, String newSchemaName)
    {
        super.renameSchema(session, schemaName, newSchemaName);
    }

    /**
     * ALTER TABLE ... RENAME TO takes a bare new name and keeps the table in its schema, so moves
     * across schemas are refused before any SQL runs.
     */
    @Override
    protected void renameTable(ConnectorSession session, Connection connection, String catalogName, String remoteSchemaName, String remoteTableName, String newRemoteSchemaName, String newRemoteTableName)
            throws SQLException
    {
        if (!remoteSchemaName.equals(newRemoteSchemaName)) {
            throw new TrinoException(NOT_SUPPORTED, "This connector does not support renaming tables across schemas");
        }
        execute(session, connection, format("ALTER TABLE %s RENAME TO %s", quoted(catalogName, remoteSchemaName, remoteTableName), quoted(newRemoteTableName)));
    }

    /**
     * A column count marks a result read; turning off auto-commit lets the PostgreSQL driver
     * stream rows in batches of the fetch size instead of loading the whole result. Without a
     * configured size, it is 100,000 divided by the column count, at least 1,000: 20 columns give
     * 5,000, 200 columns give 1,000.
     */
    @Override
    public PreparedStatement getPreparedStatement(Connection connection, String sql, Optional<Integer> columnCount)
            throws SQLException
    {
        boolean enableCursor = columnCount.isPresent();
        if (enableCursor) {
            connection.setAutoCommit(false);
        }
        PreparedStatement statement = connection.prepareStatement(sql);
        if (enableCursor) {
            statement.setFetchSize(this.fetchSize.orElseGet(() ->
                    columnCount.map(count -> Math.max(100_000 / count, 1000)).orElse(null)));
        }
        return statement;
    }

    @Override
    protected Optional<List<String>> getTableTypes()
    {
        return Optional.of(tableTypes);
    }

    @Override
    public List<JdbcColumnHandle> getColumns(ConnectorSession session, SchemaTableName schemaTableName, RemoteTableName remoteTableName)
    {
        return columnsReader.getColumns(session, schemaTableName, remoteTableName, this::toColumnMapping);
    }

    @Override
    protected ResultSet getAllTableColumns(Connection connection, Optional<String> remoteSchemaName)
            throws SQLException
    {
        return super.getAllTableColumns(connection, remoteSchemaName);
    }

    /**
     * Mapping is tried in order: the configured forced-varchar types, then Greengage type
     * mappings, then unbounded varchar if the session converts unsupported types; any other type
     * yields empty and the column is not exposed.
     */
    @Override
    public Optional<ColumnMapping> toColumnMapping(ConnectorSession session, Connection connection, JdbcTypeHandle typeHandle)
    {
        Optional<ColumnMapping> mapping = getForcedMappingToVarchar(typeHandle);
        if (mapping.isPresent()) {
            return mapping;
        }

        Optional<ColumnMapping> typeMapping = typeMappings.toColumnMapping(session, connection, typeHandle);
        if (typeMapping.isPresent()) {
            return typeMapping;
        }

        if (getUnsupportedTypeHandling(session) == CONVERT_TO_VARCHAR) {
            return mapToUnboundedVarchar(typeHandle);
        }
        return Optional.empty();
    }

    @Override
    public Optional<Type> getSupportedType(ConnectorSession session, Type type)
    {
        return typeMappings.getSupportedType(type);
    }

    @Override
    public WriteMapping toWriteMapping(ConnectorSession session, Type type)
    {
        return typeMappings.toWriteMapping(session, type);
    }

    @Override
    public Optional<JdbcExpression> implementAggregation(ConnectorSession session, AggregateFunction aggregate, Map<String, ColumnHandle> assignments)
    {
        return pushdown.implementAggregation(session, aggregate, assignments);
    }

    /**
     * Only the grouping sets are passed on; the table, aggregates and assignments play no part in
     * this check.
     */
    @Override
    public boolean supportsAggregationPushdown(
            ConnectorSession session,
            JdbcTableHandle table,
            List<AggregateFunction> aggregates,
            Map<String, ColumnHandle> assignments,
            List<List<ColumnHandle>> groupingSets)
    {
        return pushdown.supportsAggregationPushdown(session, groupingSets);
    }

    @Override
    public Optional<ParameterizedExpression> convertPredicate(ConnectorSession session, ConnectorExpression expression, Map<String, ColumnHandle> assignments)
    {
        return pushdown.convertPredicate(session, expression, assignments);
    }

    @Override
    public Optional<JdbcExpression> convertProjection(ConnectorSession session, JdbcTableHandle handle, ConnectorExpression expression, Map<String, ColumnHandle> assignments)
    {
        // The scan of an UPDATE, DELETE or MERGE target carries the merge row id; a pushed
        // projection would turn that table into a query, which cannot be the target
        if (assignments.values().stream().anyMatch(column -> ((JdbcColumnHandle) column).getColumnName().equals(MERGE_ROW_ID))) {
            return Optional.empty();
        }
        return pushdown.convertProjection(session, handle, expression, assignments);
    }

    @Override
    public boolean supportsTopN(ConnectorSession session, JdbcTableHandle handle, List<JdbcSortItem> sortOrder)
    {
        return pushdown.supportsTopN(session, handle, sortOrder);
    }

    @Override
    protected Optional<TopNFunction> topNFunction()
    {
        return pushdown.topNFunction(this::quoted);
    }

    /**
     * Reports that a pushed-down TopN is fully applied remotely, so Trino need not reapply it.
     */
    @Override
    public boolean isTopNGuaranteed(ConnectorSession session)
    {
        return true;
    }

    @Override
    protected Optional<BiFunction<String, Long, String>> limitFunction()
    {
        return pushdown.limitFunction();
    }

    /**
     * Reports that a pushed-down LIMIT is fully applied remotely, so Trino need not reapply it.
     */
    @Override
    public boolean isLimitGuaranteed(ConnectorSession session)
    {
        return true;
    }

    @Override
    public boolean supportsMerge()
    {
        return true;
    }

    /**
     * Handled by the DML helper, which calls back into this client's beginUpdate and beginDelete
     * to stage the rows.
     */
    @Override
    public JdbcMergeTableHandle beginMerge(
            ConnectorSession session,
            JdbcTableHandle handle,
            Map<Integer, Collection<ColumnHandle>> updateColumnHandles,
            Consumer<Runnable> rollbackActionCollector,
            RetryMode retryMode)
    {
        return dmlSupport.beginMerge(session, handle, updateColumnHandles, rollbackActionCollector, retryMode);
    }

    @Override
    public void finishMerge(ConnectorSession session, JdbcMergeTableHandle handle, Set<Long> pageSinkIds)
    {
        dmlSupport.finishMerge(session, handle, pageSinkIds);
    }

    /**
     * The row id column is added only after the base commit, which has renamed the staging table
     * or copied its rows into the target, so the rows already written get their ids too.
     */
    @Override
    public void commitCreateTable(ConnectorSession session, JdbcOutputTableHandle handle, Set<Long> pageSinkIds)
    {
        super.commitCreateTable(session, handle, pageSinkIds);
        if (addTrinoRowIdColumn) {
            addTrinoRowIdColumn(session, handle.getRemoteTableName());
        }
    }

    /**
     * Only the key names change before the base update staging, so a table keyed by gp_segment_id
     * and ctid gets a staging table with declarable column names.
     */
    @Override
    protected Map<Integer, JdbcOutputTableHandle> beginUpdate(
            ConnectorSession session,
            JdbcTableHandle tableHandle,
            List<JdbcColumnHandle> columns,
            List<JdbcColumnHandle> primaryKeys,
            Map<Integer, Collection<ColumnHandle>> updateColumnHandles,
            Consumer<Runnable> rollbackActionCollector)
            throws SQLException
    {
        return super.beginUpdate(session, tableHandle, columns, sanitizeRowIdColumnNames(primaryKeys), updateColumnHandles, rollbackActionCollector);
    }

    /**
     * Non-transactional merge needs no staging table and returns empty. Otherwise a temporary
     * table is created with the renamed key columns plus a BIGINT page sink id column, and
     * dropping it is registered as a rollback action.
     */
    protected Optional<JdbcOutputTableHandle> beginDelete(
            ConnectorSession session,
            ConnectorTableHandle tableHandle,
            List<JdbcColumnHandle> primaryKeys,
            Consumer<Runnable> rollbackActionCollector)
    {
        if (JdbcWriteSessionProperties.isNonTransactionalMerge(session)) {
            return Optional.empty();
        }
        List<JdbcColumnHandle> sanitizedKeys = sanitizeRowIdColumnNames(primaryKeys);

        JdbcTableHandle jdbcTableHandle = (JdbcTableHandle) tableHandle;
        SchemaTableName schemaTableName = jdbcTableHandle.asPlainTable().getSchemaTableName();

        List<ColumnMetadata> columnMetadata = sanitizedKeys.stream()
                .map(JdbcColumnHandle::getColumnMetadata)
                .collect(toImmutableList());

        List<String> columnNames = sanitizedKeys.stream()
                .map(JdbcColumnHandle::getColumnName)
                .collect(toImmutableList());

        // nonRepeatNames picks a name that does not collide with any key column name, so a table
        // with its own trino_page_sink_id key still gets a distinct column.
        ColumnMetadata pageSinkIdColumn = new ColumnMetadata(nonRepeatNames("trino_page_sink_id", columnNames), BIGINT);

        try {
            JdbcOutputTableHandle handle = createTable(
                    session,
                    new ConnectorTableMetadata(schemaTableName, columnMetadata),
                    generateTemporaryTableName(session),
                    Optional.of(pageSinkIdColumn));

            // Registered only after the table exists, so a failed create leaves no rollback action
            // for a table that was never made.
            rollbackActionCollector.accept(() -> rollbackTemporaryTableCreation(session, handle));
            return Optional.of(handle);
        }
        catch (SQLException e) {
            throw new TrinoException(JDBC_ERROR, e);
        }
    }

    @Override
    public OptionalLong delete(ConnectorSession session, JdbcTableHandle handle)
    {
        return super.delete(session, handle);
    }

    @Override
    public OptionalLong update(ConnectorSession session, JdbcTableHandle handle)
    {
        return super.update(session, handle);
    }

    @Override
    public OptionalInt getMaxColumnNameLength(ConnectorSession session)
    {
        return getMaxColumnNameLengthFromDatabaseMetaData(session);
    }

    /**
     * Disabled statistics and unnamed relations return empty statistics without a query. A
     * TrinoException from the reader is rethrown as it is; any other failure is wrapped as
     * JDBC_ERROR naming the table.
     */
    @Override
    public TableStatistics getTableStatistics(ConnectorSession session, JdbcTableHandle handle)
    {
        if (!statisticsEnabled) {
            return TableStatistics.empty();
        }
        if (!handle.isNamedRelation()) {
            return TableStatistics.empty();
        }
        try {
            return statisticsReader.readTableStatistics(session, handle, (connectorSession, tableHandle) ->
                    JdbcMetadata.getColumns(connectorSession, this, tableHandle));
        }
        catch (SQLException | RuntimeException e) {
            throwIfInstanceOf(e, TrinoException.class);
            throw new TrinoException(JDBC_ERROR, "Failed fetching statistics for table: " + handle, e);
        }
    }

    /**
     * The pushdown helper receives the base join implementation as a fallback to call for joins it
     * does not handle itself.
     */
    @Override
    public Optional<PreparedQuery> implementJoin(
            ConnectorSession session,
            JoinType joinType,
            PreparedQuery leftSource,
            Map<JdbcColumnHandle, String> leftProjections,
            PreparedQuery rightSource,
            Map<JdbcColumnHandle, String> rightProjections,
            List<ParameterizedExpression> joinConditions,
            JoinStatistics statistics)
    {
        return pushdown.implementJoin(
                session,
                joinType,
                leftSource,
                leftProjections,
                rightSource,
                rightProjections,
                joinConditions,
                statistics,
                () -> super.implementJoin(session, joinType, leftSource, leftProjections, rightSource, rightProjections, joinConditions, statistics));
    }

    @Override
    public Optional<PreparedQuery> legacyImplementJoin(
            ConnectorSession session,
            JoinType joinType,
            PreparedQuery leftSource,
            PreparedQuery rightSource,
            List<JdbcJoinCondition> joinConditions,
            Map<JdbcColumnHandle, String> rightAssignments,
            Map<JdbcColumnHandle, String> leftAssignments,
            JoinStatistics statistics)
    {
        return pushdown.legacyImplementJoin(
                session,
                joinType,
                leftSource,
                rightSource,
                joinConditions,
                rightAssignments,
                leftAssignments,
                statistics,
                () -> super.legacyImplementJoin(session, joinType, leftSource, rightSource, joinConditions, rightAssignments, leftAssignments, statistics));
    }

    @Override
    protected boolean isSupportedJoinCondition(ConnectorSession session, JdbcJoinCondition joinCondition)
    {
        return pushdown.isSupportedJoinCondition(session, joinCondition);
    }

    /**
     * Schema and table names are checked against the driver's reported maximum lengths and
     * rejected as NOT_SUPPORTED before any DDL is sent.
     */
    @Override
    protected void verifySchemaName(DatabaseMetaData databaseMetadata, String schemaName)
            throws SQLException
    {
        if (schemaName.length() > databaseMetadata.getMaxSchemaNameLength()) {
            throw new TrinoException(NOT_SUPPORTED, String.format("Schema name must be shorter than or equal to '%s' characters but got '%s'", databaseMetadata.getMaxSchemaNameLength(), schemaName.length()));
        }
    }

    protected void verifyTableName(DatabaseMetaData databaseMetadata, String tableName)
            throws SQLException
    {
        if (tableName.length() > databaseMetadata.getMaxTableNameLength()) {
            throw new TrinoException(NOT_SUPPORTED, String.format("Table name must be shorter than or equal to '%s' characters but got '%s'", databaseMetadata.getMaxTableNameLength(), tableName.length()));
        }
    }

    @Override
    protected void verifyColumnName(DatabaseMetaData databaseMetadata, String columnName)
            throws SQLException
    {
        if (columnName.length() > databaseMetadata.getMaxColumnNameLength()) {
            throw new TrinoException(NOT_SUPPORTED, format("Column name must be shorter than or equal to '%s' characters but got '%s': '%s'", databaseMetadata.getMaxColumnNameLength(), columnName.length(), columnName));
        }
    }

    /**
     * Returns declared primary key columns matched to full column handles. With no declared key,
     * the generated row id column is used if the table has one; otherwise gp_segment_id and ctid
     * serve as the key. A declared key name missing from the column list is dropped from the
     * result.
     */
    @Override
    public List<JdbcColumnHandle> getPrimaryKeys(ConnectorSession session, RemoteTableName remoteTableName)
    {
        // First get all columns to preserve type, jdbcTypeHandle, and columnSize.
        List<JdbcColumnHandle> columns = getColumns(session, remoteTableName.getSchemaTableName(), remoteTableName);

        try (Connection connection = connectionFactory.openConnection(session)) {
            DatabaseMetaData metaData = connection.getMetaData();

            // Keys defined in PostgreSQL/Greengage
            List<String> primaryKeyNames = new ArrayList<>();
            try (ResultSet primaryKeys = metaData.getPrimaryKeys(
                    remoteTableName.getCatalogName().orElse(null),
                    remoteTableName.getSchemaName().orElse(null),
                    remoteTableName.getTableName())) {
                while (primaryKeys.next()) {
                    String columnName = primaryKeys.getString("COLUMN_NAME");
                    primaryKeyNames.add(columnName);
                }
            }

            if (primaryKeyNames.isEmpty()) {
                if (hasTrinoRowIdColumn(connection, remoteTableName)) {
                    return ImmutableList.of(getTrinoRowIdColumnHandle());
                }
                return getRowIdColumns();
            }

            ImmutableList.Builder<JdbcColumnHandle> primaryKeyHandles = ImmutableList.builder();
            for (String primaryKeyName : primaryKeyNames) {
                // A declared key on the generated row id column uses the fixed BIGINT handle
                // instead of the reader's column, so its type stays int8.
                if (TRINO_ROW_ID_COLUMN.equalsIgnoreCase(primaryKeyName)) {
                    primaryKeyHandles.add(getTrinoRowIdColumnHandle());
                    continue;
                }
                // Names are matched ignoring case and the first matching column wins.
                columns.stream()
                        .filter(column -> column.getColumnName().equals(primaryKeyName) || column.getColumnName().equalsIgnoreCase(primaryKeyName))
                        .findFirst()
                        .ifPresent(primaryKeyHandles::add);
            }
            return primaryKeyHandles.build();
        }
        catch (SQLException e) {
            throw new TrinoException(JDBC_ERROR, e);
        }
    }

    /**
     * Checks for a live user column whose name equals the row id column name exactly; a table name
     * without a schema returns false without a query.
     */
    private boolean hasTrinoRowIdColumn(Connection connection, RemoteTableName remoteTableName)
            throws SQLException
    {
        if (remoteTableName.getSchemaName().isEmpty()) {
            return false;
        }
        String sql = """
                SELECT 1 FROM pg_attribute att \
                  JOIN pg_class tbl ON tbl.oid = att.attrelid \
                  JOIN pg_namespace ns ON tbl.relnamespace = ns.oid \
                WHERE ns.nspname = ? AND tbl.relname = ? AND att.attname = ? AND att.attnum > 0 AND NOT att.attisdropped""";
        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.setString(1, remoteTableName.getSchemaName().orElseThrow());
            statement.setString(2, remoteTableName.getTableName());
            statement.setString(3, TRINO_ROW_ID_COLUMN);
            try (ResultSet resultSet = statement.executeQuery()) {
                return resultSet.next();
            }
        }
    }

    /**
     * Maps the Trino schema and table names to remote names for the session identity, takes the
     * catalog from the connection, then adds the column on that auto-commit connection.
     */
    private void addTrinoRowIdColumn(ConnectorSession session, SchemaTableName table)
    {
        try (Connection connection = connectionFactory.openConnection(session)) {
            verify(connection.getAutoCommit());
            RemoteIdentifiers remoteIdentifiers = getRemoteIdentifiers(connection);
            ConnectorIdentity identity = session.getIdentity();
            IdentifierMapping identifierMapping = getIdentifierMapping();
            String remoteSchema = identifierMapping.toRemoteSchemaName(remoteIdentifiers, identity, table.getSchemaName());
            String remoteTable = identifierMapping.toRemoteTableName(remoteIdentifiers, identity, remoteSchema, table.getTableName());
            RemoteTableName remoteTableName = new RemoteTableName(
                    Optional.ofNullable(connection.getCatalog()),
                    Optional.ofNullable(remoteSchema),
                    remoteTable);
            addTrinoRowIdColumn(session, connection, remoteTableName);
        }
        catch (SQLException e) {
            throw new TrinoException(JDBC_ERROR, e);
        }
    }

    /**
     * Used after commitCreateTable, where the handle already carries the remote name, so no
     * identifier mapping is needed.
     */
    private void addTrinoRowIdColumn(ConnectorSession session, RemoteTableName remoteTableName)
    {
        try (Connection connection = connectionFactory.openConnection(session)) {
            verify(connection.getAutoCommit());
            addTrinoRowIdColumn(session, connection, remoteTableName);
        }
        catch (SQLException e) {
            throw new TrinoException(JDBC_ERROR, e);
        }
    }

    /**
     * Adds a bigserial column, looks up the sequence that backs it and fills any row still null
     * from that sequence. If the sequence lookup returns no row or null, the fill is skipped and
     * rows keep whatever the ALTER gave them.
     */
    private void addTrinoRowIdColumn(ConnectorSession session, Connection connection, RemoteTableName remoteTableName)
            throws SQLException
    {
        String tableName = quoted(remoteTableName);
        String columnName = quoted(TRINO_ROW_ID_COLUMN);
        execute(session, connection, format("ALTER TABLE %s ADD COLUMN %s bigserial", tableName, columnName));
        try (PreparedStatement statement = connection.prepareStatement("SELECT pg_get_serial_sequence(?, ?)")) {
            // The quoted name, so the lookup keeps the case and special characters of the names.
            statement.setString(1, tableName);
            statement.setString(2, TRINO_ROW_ID_COLUMN);
            try (ResultSet resultSet = statement.executeQuery()) {
                if (resultSet.next()) {
                    String sequenceName = resultSet.getString(1);
                    if (sequenceName != null) {
                        // The sequence name is embedded in a string literal, so single quotes are
                        // doubled; the WHERE clause limits the fill to rows the ALTER left null.
                        execute(session, connection, format("UPDATE %s SET %s = nextval('%s') WHERE %s IS NULL",
                                tableName,
                                columnName,
                                sequenceName.replace("'", "''"),
                                columnName));
                    }
                }
            }
        }
    }

    /**
     * An empty comment becomes SQL NULL, which removes the column comment; a present one becomes a
     * quoted varchar literal.
     */
    @Override
    public void setColumnComment(ConnectorSession session, JdbcTableHandle handle, JdbcColumnHandle column, Optional<String> comment)
    {
        String sql = format(
                "COMMENT ON COLUMN %s.%s IS %s",
                quoted(handle.asPlainTable().getRemoteTableName()),
                quoted(column.getColumnName()),
                comment.map(BaseJdbcClient::varcharLiteral).orElse("NULL"));
        execute(session, sql);
    }

    /**
     * Same query building as prepareParallelCursorQuery, but the split is optional; with an empty
     * split no split condition is added.
     */
    public PreparedQuery prepareQueryForSplit(ConnectorSession session, Connection connection, JdbcTableHandle table, List<JdbcColumnHandle> columns, Optional<JdbcSplit> split)
    {
        return prepareQuery(session, connection, table, Optional.empty(), columns, ImmutableMap.of(), split);
    }
}
