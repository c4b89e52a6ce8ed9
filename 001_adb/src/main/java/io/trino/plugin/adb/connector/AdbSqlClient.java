package io.trino.plugin.adb.connector;

import com.google.common.collect.ImmutableList;
import com.google.inject.Inject;

import io.trino.plugin.adb.AdbPluginConfig;
import io.trino.plugin.adb.connector.cursor.model.GpCursorSegmentEndpoint;
import io.trino.plugin.adb.connector.cursor.model.SegmentEndpointState;
import io.trino.plugin.adb.connector.cursor.model.TableColumnDataTypeInfo;
import io.trino.plugin.adb.connector.datatype.ColumnDataType;
import io.trino.plugin.adb.connector.datatype.mapper.DataTypeMapper;
import io.trino.plugin.adb.connector.table.SplitSourceManager;
import io.trino.plugin.adb.connector.table.StatisticsManager;
import io.trino.plugin.base.mapping.IdentifierMapping;
import io.trino.plugin.jdbc.BaseJdbcClient;
import io.trino.plugin.jdbc.BaseJdbcConfig;
import io.trino.plugin.jdbc.ColumnMapping;
import io.trino.plugin.jdbc.ConnectionFactory;
import io.trino.plugin.jdbc.JdbcColumnHandle;
import io.trino.plugin.jdbc.JdbcOutputTableHandle;
import io.trino.plugin.jdbc.JdbcSplit;
import io.trino.plugin.jdbc.JdbcStatisticsConfig;
import io.trino.plugin.jdbc.JdbcTableHandle;
import io.trino.plugin.jdbc.JdbcTypeHandle;
import io.trino.plugin.jdbc.PreparedQuery;
import io.trino.plugin.jdbc.QueryBuilder;
import io.trino.plugin.jdbc.WriteMapping;
import io.trino.plugin.jdbc.expression.ParameterizedExpression;
import io.trino.plugin.jdbc.logging.RemoteQueryModifier;
import io.trino.spi.TrinoException;
import io.trino.spi.connector.ConnectorSession;
import io.trino.spi.connector.ConnectorSplitSource;
import io.trino.spi.statistics.TableStatistics;
import io.trino.spi.type.Type;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import static io.trino.plugin.jdbc.JdbcErrorCode.JDBC_ERROR;
import static io.trino.plugin.jdbc.TypeHandlingJdbcSessionProperties.getUnsupportedTypeHandling;
import static io.trino.plugin.jdbc.UnsupportedTypeHandling.CONVERT_TO_VARCHAR;

/**
 * The connector's JDBC client: metadata and plain JDBC reads on the master through the base
 * client, type mapping through DataTypeMapper, splits by segment through SplitSourceManager, and
 * the statements the gpfdist and parallel cursor transfers run on their own connections.
 */
public class AdbSqlClient
        extends BaseJdbcClient
{
    private static final List<String> TABLE_TYPES = ImmutableList.of("TABLE", "PARTITIONED TABLE", "VIEW", "MATERIALIZED VIEW", "FOREIGN TABLE");
    private static final List<String> SYSTEM_TABLE_TYPES = ImmutableList.of("SYSTEM TABLE", "SYSTEM VIEW");

    private final AdbPluginConfig pluginConfig;
    private final boolean statisticsEnabled;
    private final DataTypeMapper dataTypeMapper;
    private final StatisticsManager statisticsManager;
    private final SplitSourceManager splitSourceManager;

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
            SplitSourceManager splitSourceManager)
    {
        super(AdbPluginConfig.IDENTIFIER_QUOTE, connectionFactory, queryBuilder, config.getJdbcTypesMappedToVarchar(), identifierMapping, queryModifier, false);
        this.pluginConfig = pluginConfig;
        this.statisticsEnabled = statisticsConfig.isEnabled();
        this.dataTypeMapper = dataTypeMapper;
        this.statisticsManager = statisticsManager;
        this.splitSourceManager = splitSourceManager;
    }

    @Override
    protected boolean filterRemoteSchema(String schemaName)
    {
        // Catalog schemas (pg_catalog, pg_toast, temporary schemas) are listed only with system
        // tables included.
        if (!pluginConfig.isIncludeSystemTables() && schemaName.toLowerCase(Locale.ROOT).startsWith("pg_")) {
            return false;
        }
        return super.filterRemoteSchema(schemaName);
    }

    @Override
    protected Optional<List<String>> getTableTypes()
    {
        if (pluginConfig.isIncludeSystemTables()) {
            return Optional.of(ImmutableList.<String>builder().addAll(TABLE_TYPES).addAll(SYSTEM_TABLE_TYPES).build());
        }
        return Optional.of(TABLE_TYPES);
    }

    @Override
    public Optional<ColumnMapping> toColumnMapping(ConnectorSession session, Connection connection, JdbcTypeHandle typeHandle)
    {
        Optional<ColumnMapping> forcedMapping = getForcedMappingToVarchar(typeHandle);
        if (forcedMapping.isPresent()) {
            return forcedMapping;
        }
        Optional<ColumnMapping> mapping = dataTypeMapper.toColumnMapping(session, connection, typeHandle);
        if (mapping.isEmpty() && getUnsupportedTypeHandling(session) == CONVERT_TO_VARCHAR) {
            return mapToUnboundedVarchar(typeHandle);
        }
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
        if (!statisticsEnabled || !handle.isNamedRelation()) {
            return TableStatistics.empty();
        }
        List<JdbcColumnHandle> columns = handle.getColumns().orElseGet(() -> getColumns(
                session,
                handle.getRequiredNamedRelation().getSchemaTableName(),
                handle.getRequiredNamedRelation().getRemoteTableName()));
        return statisticsManager.getTableStatistics(session, handle, columns);
    }

    @Override
    public PreparedStatement getPreparedStatement(Connection connection, String sql, Optional<Integer> columnCount)
            throws SQLException
    {
        PreparedStatement statement = connection.prepareStatement(sql);
        if (pluginConfig.getFetchSize() != null) {
            statement.setFetchSize(pluginConfig.getFetchSize());
        }
        return statement;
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
        super.execute(session, connection, query);
    }

    public void executeAsPreparedStatement(ConnectorSession session, Connection connection, PreparedQuery query)
            throws SQLException
    {
        try (PreparedStatement statement = queryBuilder.prepareStatement(this, session, connection, query, Optional.empty())) {
            statement.execute();
        }
    }

    public String getDatabase(Connection connection)
    {
        try {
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
        String sql = "SELECT gp_segment_id, auth_token, cursorname, sessionid, hostname, port, username, state, endpointname " +
                "FROM pg_catalog.gp_get_endpoints() WHERE cursorname = ?";
        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.setString(1, cursorName);
            ImmutableList.Builder<GpCursorSegmentEndpoint> endpoints = ImmutableList.builder();
            try (ResultSet resultSet = statement.executeQuery()) {
                while (resultSet.next()) {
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
            return endpoints.build();
        }
        catch (SQLException e) {
            throw new TrinoException(JDBC_ERROR, "Failed to get endpoints of cursor " + cursorName + ": " + e.getMessage(), e);
        }
    }

    /**
     * Name, type name, type oid and array type oid of each column of the table.
     */
    public List<TableColumnDataTypeInfo> getTableDataTypes(ConnectorSession session, Connection connection, String tableName)
    {
        String sql = "SELECT a.attname, t.typname, t.oid, t.typarray " +
                "FROM pg_catalog.pg_attribute a JOIN pg_catalog.pg_type t ON t.oid = a.atttypid " +
                "WHERE a.attrelid = ?::regclass AND a.attnum > 0 AND NOT a.attisdropped ORDER BY a.attnum";
        try (PreparedStatement statement = connection.prepareStatement(sql)) {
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
        return quoted(
                handle.getRemoteTableName().getCatalogName().orElse(null),
                handle.getRemoteTableName().getSchemaName().orElse(null),
                handle.getTemporaryTableName().orElseGet(() -> handle.getRemoteTableName().getTableName()));
    }

    public List<ColumnDataType> getColumnDataTypes(ConnectorSession session, JdbcOutputTableHandle handle)
    {
        return dataTypeMapper.getColumnDataTypes(session, handle);
    }

    public List<ColumnDataType> getColumnDataTypes(ConnectorSession session, List<JdbcColumnHandle> columns)
    {
        return dataTypeMapper.getColumnDataTypes(session, columns);
    }
}
