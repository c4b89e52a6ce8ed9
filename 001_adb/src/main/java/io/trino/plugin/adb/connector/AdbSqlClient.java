/*
 * Extends the base JDBC client with this database's rules: which schemas and kinds of relation are
 * listed, how types map in both directions, which predicates, projections, aggregates and joins
 * are pushed down, and how CREATE TABLE and renames are written. One expression rewriter, which
 * quotes identifiers with this client's quoting, serves predicates, projections and the aggregate
 * rules. Predicates and projections first pass isTranslatable. Splits, statistics and table
 * properties go to injected collaborators. The public helpers at the end run catalog queries and
 * statements on connections their callers open and close.
 */
package io.trino.plugin.adb.connector;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.inject.Inject;

import io.trino.plugin.adb.AdbPluginConfig;
import io.trino.plugin.adb.connector.aggregation.AdbImplementAvgBigint;
import io.trino.plugin.adb.connector.aggregation.AdbImplementMinMax;
import io.trino.plugin.adb.connector.aggregation.AdbImplementStddevPop;
import io.trino.plugin.adb.connector.aggregation.AdbImplementStddevSamp;
import io.trino.plugin.adb.connector.aggregation.AdbImplementVariancePop;
import io.trino.plugin.adb.connector.aggregation.AdbImplementVarianceSamp;
import io.trino.plugin.adb.connector.cursor.model.GpCursorSegmentEndpoint;
import io.trino.plugin.adb.connector.cursor.model.SegmentEndpointState;
import io.trino.plugin.adb.connector.cursor.model.TableColumnDataTypeInfo;
import io.trino.plugin.adb.connector.datatype.ColumnDataType;
import io.trino.plugin.adb.connector.datatype.ConnectorDataType;
import io.trino.plugin.adb.connector.datatype.mapper.DataTypeMapper;
import io.trino.plugin.adb.connector.metadata.AdbMetadataDao;
import io.trino.plugin.adb.connector.query.AdbExpressionRewriter;
import io.trino.plugin.adb.connector.table.AdbTableProperties;
import io.trino.plugin.adb.connector.table.SplitSourceManager;
import io.trino.plugin.adb.connector.table.StatisticsManager;
import io.trino.plugin.base.aggregation.AggregateFunctionRewriter;
import io.trino.plugin.base.aggregation.AggregateFunctionRule;
import io.trino.plugin.base.expression.ConnectorExpressionRewriter;
import io.trino.plugin.base.mapping.IdentifierMapping;
import io.trino.plugin.jdbc.BaseJdbcClient;
import io.trino.plugin.jdbc.BaseJdbcConfig;
import io.trino.plugin.jdbc.ColumnMapping;
import io.trino.plugin.jdbc.ConnectionFactory;
import io.trino.plugin.jdbc.JdbcColumnHandle;
import io.trino.plugin.jdbc.JdbcExpression;
import io.trino.plugin.jdbc.JdbcOutputTableHandle;
import io.trino.plugin.jdbc.JdbcQueryEventListener;
import io.trino.plugin.jdbc.JdbcSplit;
import io.trino.plugin.jdbc.JdbcStatisticsConfig;
import io.trino.plugin.jdbc.JdbcTableHandle;
import io.trino.plugin.jdbc.JdbcTypeHandle;
import io.trino.plugin.jdbc.PreparedQuery;
import io.trino.plugin.jdbc.QueryBuilder;
import io.trino.plugin.jdbc.RemoteTableName;
import io.trino.plugin.jdbc.WriteMapping;
import io.trino.plugin.jdbc.aggregation.ImplementAvgDecimal;
import io.trino.plugin.jdbc.aggregation.ImplementAvgFloatingPoint;
import io.trino.plugin.jdbc.aggregation.ImplementCount;
import io.trino.plugin.jdbc.aggregation.ImplementCountAll;
import io.trino.plugin.jdbc.aggregation.ImplementSum;
import io.trino.plugin.jdbc.expression.ParameterizedExpression;
import io.trino.plugin.jdbc.logging.RemoteQueryModifier;
import io.trino.spi.TrinoException;
import io.trino.spi.connector.AggregateFunction;
import io.trino.spi.connector.ColumnHandle;
import io.trino.spi.connector.ConnectorSession;
import io.trino.spi.connector.ConnectorSplitSource;
import io.trino.spi.connector.ConnectorTableMetadata;
import io.trino.spi.connector.JoinStatistics;
import io.trino.spi.connector.JoinType;
import io.trino.spi.expression.ConnectorExpression;
import io.trino.spi.statistics.TableStatistics;
import io.trino.spi.type.CharType;
import io.trino.spi.type.DecimalType;
import io.trino.spi.type.TimestampType;
import io.trino.spi.type.TimestampWithTimeZoneType;
import io.trino.spi.type.Type;
import io.trino.spi.type.VarcharType;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import static io.trino.plugin.base.expression.ConnectorExpressions.extractVariables;
import static io.trino.plugin.jdbc.JdbcErrorCode.JDBC_ERROR;
import static io.trino.plugin.jdbc.JdbcJoinPushdownUtil.implementJoinCostAware;
import static io.trino.plugin.jdbc.TypeHandlingJdbcSessionProperties.getUnsupportedTypeHandling;
import static io.trino.plugin.jdbc.UnsupportedTypeHandling.CONVERT_TO_VARCHAR;
import static io.trino.spi.StandardErrorCode.NOT_SUPPORTED;
import static io.trino.spi.type.BigintType.BIGINT;
import static io.trino.spi.type.BooleanType.BOOLEAN;
import static io.trino.spi.type.DateType.DATE;
import static io.trino.spi.type.DoubleType.DOUBLE;
import static io.trino.spi.type.IntegerType.INTEGER;
import static io.trino.spi.type.RealType.REAL;
import static io.trino.spi.type.SmallintType.SMALLINT;
import static java.lang.String.format;
import static java.lang.String.join;
import static java.util.Locale.ENGLISH;
import static java.util.stream.Collectors.joining;

/**
 * The connector's JDBC client: metadata and plain JDBC reads on the master through the base
 * client, type mapping through DataTypeMapper, splits by segment through SplitSourceManager, and
 * the statements the gpfdist and parallel cursor transfers run on their own connections.
 */
public class AdbSqlClient
        extends BaseJdbcClient
{
    /**
     * Kinds of relation passed as table types when tables are listed; the two system kinds are
     * added only when system tables are included.
     */
    private static final List<String> TABLE_TYPES = ImmutableList.of("TABLE", "PARTITIONED TABLE", "VIEW", "MATERIALIZED VIEW", "FOREIGN TABLE");
    private static final List<String> SYSTEM_TABLE_TYPES = ImmutableList.of("SYSTEM TABLE", "SYSTEM VIEW");
    /**
     * Column data types that no pushed predicate or projection may refer to; isTranslatable checks
     * variables against this set.
     */
    private static final Set<ConnectorDataType> UNTRANSLATABLE_TYPES = ImmutableSet.of(ConnectorDataType.ENUM, ConnectorDataType.MONEY, ConnectorDataType.BIT, ConnectorDataType.UNSUPPORTED);
    /**
     * Remote types for Trino types without parameters. toTypeHandle falls back to this map after
     * handling the parameterised types, and buildOrThrow fails class initialisation on a duplicate
     * key.
     */
    private static final Map<Type, JdbcTypeHandle> TYPE_HANDLES = ImmutableMap.<Type, JdbcTypeHandle>builder()
            .put(BOOLEAN, typeHandle(Types.BOOLEAN, "bool", Optional.empty(), Optional.empty()))
            .put(SMALLINT, typeHandle(Types.SMALLINT, "int2", Optional.empty(), Optional.empty()))
            .put(INTEGER, typeHandle(Types.INTEGER, "int4", Optional.empty(), Optional.empty()))
            .put(BIGINT, typeHandle(Types.BIGINT, "int8", Optional.empty(), Optional.empty()))
            .put(REAL, typeHandle(Types.REAL, "float4", Optional.empty(), Optional.empty()))
            .put(DOUBLE, typeHandle(Types.DOUBLE, "float8", Optional.empty(), Optional.empty()))
            .put(DATE, typeHandle(Types.DATE, "date", Optional.empty(), Optional.empty()))
            .buildOrThrow();

    private final AdbPluginConfig pluginConfig;
    /**
     * Read once from the statistics config. When it is false, getTableStatistics returns empty
     * statistics without touching the database.
     */
    private final boolean statisticsEnabled;
    private final DataTypeMapper dataTypeMapper;
    private final StatisticsManager statisticsManager;
    private final SplitSourceManager splitSourceManager;
    private final AdbMetadataDao metadataDao;
    private final ConnectorExpressionRewriter<ParameterizedExpression> connectorExpressionRewriter;
    private final AggregateFunctionRewriter<JdbcExpression, ParameterizedExpression> aggregateFunctionRewriter;
    /**
     * Told to clean up after getTableHandle builds a handle from a query, whether or not that
     * succeeds.
     */
    private final Set<JdbcQueryEventListener> queryEventListeners;

    @Inject
    public AdbSqlClient(
            BaseJdbcConfig config,
            ConnectionFactory connectionFactory,
            QueryBuilder queryBuilder,
            IdentifierMapping identifierMapping,
            RemoteQueryModifier queryModifier,
            AdbPluginConfig pluginConfig,
            JdbcStatisticsConfig statisticsConfig,
            DataTypeMapper dataTypeMapper,
            StatisticsManager statisticsManager,
            SplitSourceManager splitSourceManager,
            AdbMetadataDao metadataDao,
            Set<JdbcQueryEventListener> queryEventListeners)
    {
        // The identifier quote drives quoted(). The configured JDBC types mapped to varchar feed
        // getForcedMappingToVarchar in toColumnMapping.
        super(AdbPluginConfig.IDENTIFIER_QUOTE, connectionFactory, queryBuilder, config.getJdbcTypesMappedToVarchar(), identifierMapping, queryModifier, false);
        this.pluginConfig = pluginConfig;
        this.statisticsEnabled = statisticsConfig.isEnabled();
        this.dataTypeMapper = dataTypeMapper;
        this.statisticsManager = statisticsManager;
        this.splitSourceManager = splitSourceManager;
        this.metadataDao = metadataDao;
        // Held as an immutable copy of the injected set.
        this.queryEventListeners = ImmutableSet.copyOf(queryEventListeners);
        this.connectorExpressionRewriter = AdbExpressionRewriter.create(this::quoted);
        // BIGINT has an entry in TYPE_HANDLES, so orElseThrow cannot fail here. Counts are typed
        // as int8 in the pushed SQL.
        JdbcTypeHandle bigintTypeHandle = toTypeHandle(BIGINT).orElseThrow();
        // Each aggregate that Trino offers for pushdown is tried against these rules; if none
        // produces SQL, the aggregation runs in Trino. ImplementSum asks toTypeHandle for the
        // remote type of its result, so a sum whose result type has no remote type is not pushed.
        this.aggregateFunctionRewriter = new AggregateFunctionRewriter<>(
                connectorExpressionRewriter,
                ImmutableSet.<AggregateFunctionRule<JdbcExpression, ParameterizedExpression>>builder()
                        .add(new ImplementCountAll(bigintTypeHandle))
                        .add(new ImplementCount(bigintTypeHandle))
                        .add(new AdbImplementMinMax())
                        .add(new ImplementSum(AdbSqlClient::toTypeHandle))
                        .add(new ImplementAvgFloatingPoint())
                        .add(new ImplementAvgDecimal())
                        .add(new AdbImplementAvgBigint())
                        .add(new AdbImplementStddevSamp())
                        .add(new AdbImplementStddevPop())
                        .add(new AdbImplementVarianceSamp())
                        .add(new AdbImplementVariancePop())
                        .build());
    }

    @Override
    protected boolean filterRemoteSchema(String schemaName)
    {
        // Catalog schemas (pg_catalog, pg_toast, temporary schemas) are listed only with system
        // tables included.
        if (!pluginConfig.isIncludeSystemTables() && schemaName.toLowerCase(Locale.ROOT).startsWith("pg_")) {
            // Matching is case-insensitive and needs the underscore. "PG_TOAST" is hidden, while
            // "pgdata" goes on to the base filter.
            return false;
        }
        // Every other schema, and every schema when system tables are included, is judged by the
        // base client's own filter.
        return super.filterRemoteSchema(schemaName);
    }

    @Override
    protected Optional<List<String>> getTableTypes()
    {
        if (pluginConfig.isIncludeSystemTables()) {
            // With system tables, all seven kinds are listed.
            return Optional.of(ImmutableList.<String>builder().addAll(TABLE_TYPES).addAll(SYSTEM_TABLE_TYPES).build());
        }
        return Optional.of(TABLE_TYPES);
    }

    @Override
    public Optional<ColumnMapping> toColumnMapping(ConnectorSession session, Connection connection, JdbcTypeHandle typeHandle)
    {
        // The order matters. A type forced to varchar by configuration wins over the mapper, and
        // the varchar fallback is tried only after the mapper finds nothing.
        Optional<ColumnMapping> forcedMapping = getForcedMappingToVarchar(typeHandle);
        if (forcedMapping.isPresent()) {
            return forcedMapping;
        }
        Optional<ColumnMapping> mapping = dataTypeMapper.toColumnMapping(session, connection, typeHandle);
        if (mapping.isEmpty() && getUnsupportedTypeHandling(session) == CONVERT_TO_VARCHAR) {
            // Used only when the session says unsupported types are read as text; such columns
            // then count as untranslatable for pushdown.
            return mapToUnboundedVarchar(typeHandle);
        }
        // An empty result means this type has no mapping under the session's unsupported-type
        // handling.
        return mapping;
    }

    @Override
    public WriteMapping toWriteMapping(ConnectorSession session, Type type)
    {
        return dataTypeMapper.toWriteMapping(session, type);
    }

    @Override
    public ConnectorSplitSource getSplits(ConnectorSession session, JdbcTableHandle tableHandle)
    {
        return splitSourceManager.getSplits(session, tableHandle);
    }

    @Override
    public TableStatistics getTableStatistics(ConnectorSession session, JdbcTableHandle handle)
    {
        // A relation built from a query has no named table to look up, so it gets empty
        // statistics, as does every table when statistics are disabled.
        if (!statisticsEnabled || !handle.isNamedRelation()) {
            return TableStatistics.empty();
        }
        // The handle's own column list is used when it has one; otherwise all columns of the table
        // are read from remote metadata.
        List<JdbcColumnHandle> columns = handle.getColumns().orElseGet(() -> getColumns(
                session,
                handle.getRequiredNamedRelation().getSchemaTableName(),
                handle.getRequiredNamedRelation().getRemoteTableName()));
        return statisticsManager.getTableStatistics(session, handle, columns);
    }

    @Override
    public Optional<JdbcExpression> implementAggregation(ConnectorSession session, AggregateFunction aggregate, Map<String, ColumnHandle> assignments)
    {
        return aggregateFunctionRewriter.rewrite(session, aggregate, assignments);
    }

    @Override
    public Optional<ParameterizedExpression> convertPredicate(ConnectorSession session, ConnectorExpression expression, Map<String, ColumnHandle> assignments)
    {
        // The check runs before rewriting, so a predicate over an enum, money, bit or unsupported
        // column is never turned into SQL and is evaluated in Trino.
        if (!isTranslatable(session, expression, assignments)) {
            return Optional.empty();
        }
        return connectorExpressionRewriter.rewrite(session, expression, assignments);
    }

    @Override
    public Optional<JdbcExpression> convertProjection(ConnectorSession session, JdbcTableHandle handle, ConnectorExpression expression, Map<String, ColumnHandle> assignments)
    {
        // A pushed projection needs a remote type for its result. A varbinary result, for example,
        // has no case in toTypeHandle and no entry in TYPE_HANDLES, so such a projection stays in
        // Trino.
        Optional<JdbcTypeHandle> typeHandle = toTypeHandle(expression.getType());
        if (typeHandle.isEmpty() || !isTranslatable(session, expression, assignments)) {
            return Optional.empty();
        }
        return connectorExpressionRewriter.rewrite(session, expression, assignments)
                .map(rewritten -> new JdbcExpression(rewritten.expression(), rewritten.parameters(), typeHandle.get()));
    }

    /**
     * Enums, money and types read as text for want of a mapping are compared by the database as
     * what they are, and a bit is no boolean there, so expressions over them stay in Trino.
     */
    private boolean isTranslatable(ConnectorSession session, ConnectorExpression expression, Map<String, ColumnHandle> assignments)
    {
        // Each variable must name a JdbcColumnHandle in the assignments. An expression with no
        // variables gives an empty stream, and noneMatch makes it translatable. For x = 'a' with x
        // an enum column, ENUM is in the set, so the result is false.
        return extractVariables(expression).stream()
                .map(variable -> dataTypeMapper.getColumnDataType(session, ((JdbcColumnHandle) assignments.get(variable.getName())).getJdbcTypeHandle()).getType())
                .noneMatch(UNTRANSLATABLE_TYPES::contains);
    }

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
        // The shared JDBC helper decides from the session and the join statistics whether the join
        // is pushed down. The supplier, which builds the join query with the base client, is
        // called only when it is.
        return implementJoinCostAware(
                session,
                joinType,
                leftSource,
                rightSource,
                statistics,
                () -> super.implementJoin(session, joinType, leftSource, leftProjections, rightSource, rightProjections, joinConditions, statistics));
    }

    /**
     * The remote type of a value of the given Trino type, as the type mapping reads it back.
     */
    private static Optional<JdbcTypeHandle> toTypeHandle(Type type)
    {
        // numeric keeps precision and scale, so decimal(12,2) becomes numeric with size 12 and 2
        // decimal digits.
        if (type instanceof DecimalType decimalType) {
            return Optional.of(typeHandle(Types.NUMERIC, "numeric", Optional.of(decimalType.getPrecision()), Optional.of(decimalType.getScale())));
        }
        if (type instanceof VarcharType varcharType) {
            // Unbounded varchar has no length, so the column size stays empty; varchar(20) gets
            // size 20.
            return Optional.of(typeHandle(Types.VARCHAR, "varchar", varcharType.getLength(), Optional.empty()));
        }
        if (type instanceof CharType charType) {
            // char(5) maps to bpchar with size 5.
            return Optional.of(typeHandle(Types.CHAR, "bpchar", Optional.of(charType.getLength()), Optional.empty()));
        }
        if (type instanceof TimestampType timestampType) {
            // Timestamp precision goes in the decimal digits, so timestamp(3) becomes timestamp
            // with 3 digits.
            return Optional.of(typeHandle(Types.TIMESTAMP, "timestamp", Optional.empty(), Optional.of(timestampType.getPrecision())));
        }
        if (type instanceof TimestampWithTimeZoneType timestampType) {
            return Optional.of(typeHandle(Types.TIMESTAMP_WITH_TIMEZONE, "timestamptz", Optional.empty(), Optional.of(timestampType.getPrecision())));
        }
        // Any other type not in the map gives empty, which keeps projections of that type and sums
        // with that result type in Trino.
        return Optional.ofNullable(TYPE_HANDLES.get(type));
    }

    private static JdbcTypeHandle typeHandle(int jdbcType, String name, Optional<Integer> columnSize, Optional<Integer> decimalDigits)
    {
        // Only the JDBC type, the remote type name, size and digits are set; the last two handle
        // fields are left empty.
        return new JdbcTypeHandle(jdbcType, Optional.of(name), columnSize, decimalDigits, Optional.empty(), Optional.empty());
    }

    /**
     * CREATE TABLE with the storage options as WITH (...) and the distribution clause, from the
     * table properties (which hold the configured defaults for those not given).
     */
    @Override
    protected List<String> createTableSqls(RemoteTableName remoteTableName, List<String> columns, ConnectorTableMetadata tableMetadata)
    {
        if (tableMetadata.getComment().isPresent()) {
            // A table comment is rejected before any SQL is built.
            throw new TrinoException(NOT_SUPPORTED, "This connector does not support creating tables with table comment");
        }
        Map<String, Object> properties = tableMetadata.getProperties();
        // Options are added in a fixed order, only for properties that have a value. For example,
        // a block size of 32768 and a compress level of 5 give WITH (blocksize=32768,
        // compresslevel=5). Enum-valued options are written lower-cased.
        List<String> options = new ArrayList<>();
        AdbTableProperties.getAppendOptimized(properties).ifPresent(value -> options.add("appendoptimized=" + value));
        AdbTableProperties.getBlockSize(properties).ifPresent(value -> options.add("blocksize=" + value));
        AdbTableProperties.getOrientation(properties).ifPresent(value -> options.add("orientation=" + value.name().toLowerCase(ENGLISH)));
        AdbTableProperties.getChecksum(properties).ifPresent(value -> options.add("checksum=" + value));
        AdbTableProperties.getCompressType(properties).ifPresent(value -> options.add("compresstype=" + value.name().toLowerCase(ENGLISH)));
        AdbTableProperties.getCompressLevel(properties).ifPresent(value -> options.add("compresslevel=" + value));
        AdbTableProperties.getFillFactor(properties).ifPresent(value -> options.add("fillfactor=" + value));

        // The column entries come in already rendered as column definitions, and the table name is
        // quoted with this client's quote.
        StringBuilder sql = new StringBuilder(format("CREATE TABLE %s (%s)", quoted(remoteTableName), join(", ", columns)));
        if (!options.isEmpty()) {
            sql.append(" WITH (").append(join(", ", options)).append(")");
        }
        Optional<List<String>> distributedBy = AdbTableProperties.getDistributedBy(properties);
        // An explicit column list wins. For columns a and b this appends DISTRIBUTED BY ("a",
        // "b"), and the distributed property is ignored.
        if (distributedBy.isPresent()) {
            sql.append(distributedBy.get().stream().map(this::quoted).collect(joining(", ", " DISTRIBUTED BY (", ")")));
        }
        else {
            // Without a column list, the distribution policy's enum name is written as it stands
            // after DISTRIBUTED.
            AdbTableProperties.getDistributed(properties).ifPresent(value -> sql.append(" DISTRIBUTED ").append(value.name()));
        }
        return ImmutableList.of(sql.toString());
    }

    /**
     * The database takes the new name unqualified and moves a table to another schema apart.
     */
    @Override
    protected void renameTable(ConnectorSession session, Connection connection, String catalogName, String remoteSchemaName, String remoteTableName, String newRemoteSchemaName, String newRemoteTableName)
            throws SQLException
    {
        // Renaming s1.t to s2.u runs ALTER TABLE s1.t SET SCHEMA s2, then ALTER TABLE s2.t RENAME
        // TO u.
        if (!remoteSchemaName.equals(newRemoteSchemaName)) {
            execute(session, connection, format("ALTER TABLE %s SET SCHEMA %s", quoted(catalogName, remoteSchemaName, remoteTableName), quoted(newRemoteSchemaName)));
        }
        // After a move, the table lives in the new schema under its old name, which is why this
        // statement names the new schema with the old table name. Within one schema, only this
        // statement runs.
        execute(session, connection, format("ALTER TABLE %s RENAME TO %s", quoted(catalogName, newRemoteSchemaName, remoteTableName), quoted(newRemoteTableName)));
    }

    @Override
    public Map<String, Object> getTableProperties(ConnectorSession session, JdbcTableHandle tableHandle)
    {
        // The DAO receives the already quoted remote name along with the identifier mapping.
        return metadataDao.getTableProperties(session, quoted(tableHandle.asPlainTable().getRemoteTableName()), getIdentifierMapping());
    }

    @Override
    public PreparedStatement getPreparedStatement(Connection connection, String sql, Optional<Integer> columnCount)
            throws SQLException
    {
        PreparedStatement statement = connection.prepareStatement(sql);
        // A null fetch size means none was configured, and the driver's default applies.
        if (pluginConfig.getFetchSize() != null) {
            statement.setFetchSize(pluginConfig.getFetchSize());
        }
        return statement;
    }

    /**
     * A query table function is analysed before the query registers this catalog, so a query that
     * fails from then on gets no cleanupQuery. The connection kept for reuse within the query, which
     * holds one of the user's pooled connections, is therefore given back once the handle is built.
     */
    @Override
    public JdbcTableHandle getTableHandle(ConnectorSession session, PreparedQuery preparedQuery)
    {
        try {
            return super.getTableHandle(session, preparedQuery);
        }
        finally {
            // The finally block also runs when building the handle throws, so the reused
            // connection is released on failure too.
            queryEventListeners.forEach(listener -> listener.cleanupQuery(session));
        }
    }

    /**
     * The SELECT of one split, which the transfers wrap into their own statements.
     */
    @Override
    public PreparedQuery prepareQuery(
            ConnectorSession session,
            Connection connection,
            JdbcTableHandle table,
            Optional<List<List<JdbcColumnHandle>>> groupingSets,
            List<JdbcColumnHandle> columns,
            Map<String, ParameterizedExpression> columnExpressions,
            Optional<JdbcSplit> split)
    {
        return super.prepareQuery(session, connection, table, groupingSets, columns, columnExpressions, split);
    }

    @Override
    public void execute(ConnectorSession session, Connection connection, String query)
            throws SQLException
    {
        // Public here, so other connector classes can run a statement on a connection they hold;
        // the behaviour is the base client's.
        super.execute(session, connection, query);
    }

    public void executeAsPreparedStatement(ConnectorSession session, Connection connection, PreparedQuery query)
            throws SQLException
    {
        // The query builder binds the prepared query's parameters. try-with-resources closes the
        // statement even when execution fails, and any result is not read.
        try (PreparedStatement statement = queryBuilder.prepareStatement(this, session, connection, query, Optional.empty())) {
            statement.execute();
        }
    }

    public String getDatabase(Connection connection)
    {
        try {
            // The connection's JDBC catalog is returned as the database name; a driver failure
            // becomes a TrinoException.
            return connection.getCatalog();
        }
        catch (SQLException e) {
            throw new TrinoException(JDBC_ERROR, e);
        }
    }

    /**
     * The endpoints of a parallel retrieve cursor declared on this connection, one per segment.
     */
    public List<GpCursorSegmentEndpoint> getSegmentEndpoints(ConnectorSession session, Connection connection, String cursorName)
    {
        // The cursor name is bound as a parameter, not spliced into the SQL.
        String sql = "SELECT gp_segment_id, auth_token, cursorname, sessionid, hostname, port, username, state, endpointname " +
                "FROM pg_catalog.gp_get_endpoints() WHERE cursorname = ?";
        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.setString(1, cursorName);
            ImmutableList.Builder<GpCursorSegmentEndpoint> endpoints = ImmutableList.builder();
            try (ResultSet resultSet = statement.executeQuery()) {
                while (resultSet.next()) {
                    // The state is upper-cased with the ROOT locale to match the enum constants
                    // whatever the JVM locale. A state with no matching constant throws
                    // IllegalArgumentException, which the SQLException catch below does not wrap.
                    endpoints.add(new GpCursorSegmentEndpoint(
                            resultSet.getInt("gp_segment_id"),
                            resultSet.getString("auth_token"),
                            resultSet.getString("cursorname"),
                            resultSet.getString("sessionid"),
                            resultSet.getString("hostname"),
                            resultSet.getInt("port"),
                            resultSet.getString("username"),
                            SegmentEndpointState.valueOf(resultSet.getString("state").toUpperCase(Locale.ROOT)),
                            resultSet.getString("endpointname")));
                }
            }
            // The list is empty when no endpoint carries that cursor name.
            return endpoints.build();
        }
        catch (SQLException e) {
            throw new TrinoException(JDBC_ERROR, "Failed to get endpoints of cursor " + cursorName + ": " + e.getMessage(), e);
        }
    }

    /**
     * Name, type name, type oid and array type oid of each column of the table.
     */
    public List<TableColumnDataTypeInfo> getTableDataTypes(ConnectorSession session, Connection connection, RemoteTableName tableName)
    {
        // regclass resolves the quoted name to the table. attnum > 0 drops system columns, NOT
        // attisdropped drops deleted ones, and ordering by attnum returns columns in declaration
        // order.
        String sql = "SELECT a.attname, t.typname, t.oid, t.typarray " +
                "FROM pg_catalog.pg_attribute a JOIN pg_catalog.pg_type t ON t.oid = a.atttypid " +
                "WHERE a.attrelid = ?::regclass AND a.attnum > 0 AND NOT a.attisdropped ORDER BY a.attnum";
        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            // The name is passed quoted, so mixed-case schema and table names resolve exactly as
            // stored.
            statement.setString(1, quoted(tableName));
            ImmutableList.Builder<TableColumnDataTypeInfo> columns = ImmutableList.builder();
            try (ResultSet resultSet = statement.executeQuery()) {
                while (resultSet.next()) {
                    columns.add(new TableColumnDataTypeInfo(
                            resultSet.getString("attname"),
                            resultSet.getString("typname"),
                            resultSet.getInt("oid"),
                            resultSet.getInt("typarray")));
                }
            }
            return columns.build();
        }
        catch (SQLException e) {
            throw new TrinoException(JDBC_ERROR, "Failed to get column types of " + tableName + ": " + e.getMessage(), e);
        }
    }

    /**
     * The quoted name of the table a load inserts into: the temporary table when the write goes
     * through one, the target table otherwise.
     */
    public String getTargetTableName(JdbcOutputTableHandle handle)
    {
        // The temporary table shares the target's catalog and schema. With a temporary name tmp1
        // for target s.t, the result is the quoted s.tmp1.
        return quoted(
                handle.getRemoteTableName().getCatalogName().orElse(null),
                handle.getRemoteTableName().getSchemaName().orElse(null),
                handle.getTemporaryTableName().orElseGet(() -> handle.getRemoteTableName().getTableName()));
    }

    public List<ColumnDataType> getColumnDataTypes(ConnectorSession session, JdbcOutputTableHandle handle)
    {
        // One data type per column of the output handle, from the type mapper.
        return dataTypeMapper.getColumnDataTypes(session, handle);
    }

    public List<ColumnDataType> getColumnDataTypes(ConnectorSession session, List<JdbcColumnHandle> columns)
    {
        // The same lookup for an explicit list of column handles.
        return dataTypeMapper.getColumnDataTypes(session, columns);
    }
}
