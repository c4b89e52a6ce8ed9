/*
 * Answers those lookups with JDBC queries on the database catalog, opening a connection from the
 * factory for each call and closing it before returning. Segment count and segmentation come from
 * one-row queries, while table properties combine the distribution clause with each storage option
 * row and parse them into connector property names. SQL failures become Trino JDBC errors, except
 * a missing relation when reading properties, which yields an empty map.
 */
package io.trino.plugin.adb.connector.metadata.impl;

import com.google.inject.Inject;

import io.airlift.log.Logger;
import io.trino.plugin.adb.connector.metadata.AdbMetadataDao;
import io.trino.plugin.adb.connector.table.AdbTableDistributed;
import io.trino.plugin.adb.connector.table.AdbTableStorageCompressType;
import io.trino.plugin.adb.connector.table.AdbTableStorageOrientation;
import io.trino.plugin.base.mapping.IdentifierMapping;
import io.trino.plugin.jdbc.ConnectionFactory;
import io.trino.plugin.jdbc.JdbcErrorCode;
import io.trino.spi.TrinoException;
import io.trino.spi.connector.ConnectorSession;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

public class AdbMetadataDaoImpl
        implements AdbMetadataDao
{
    private static final Logger log = Logger.get(AdbMetadataDaoImpl.class);

    /**
     * Prefixes of the text returned by pg_get_table_distributedby; the BY form is matched with
     * startsWith and the other two with equality.
     */
    private static final String DISTRIBUTED = "DISTRIBUTED";
    private static final String DISTRIBUTED_BY = "DISTRIBUTED BY";
    private static final String DISTRIBUTED_RANDOMLY = "DISTRIBUTED RANDOMLY";
    private static final String DISTRIBUTED_REPLICATED = "DISTRIBUTED REPLICATED";

    /**
     * SQLSTATE that getTableProperties treats as a missing table and answers with an empty map
     * instead of an error.
     */
    private static final String RELATION_DOES_NOT_EXIST_SQL_STATE = "42P01";

    private final ConnectionFactory connectionFactory;

    @Inject
    public AdbMetadataDaoImpl(ConnectionFactory connectionFactory)
    {
        this.connectionFactory = Objects.requireNonNull(connectionFactory, "connectionFactory is null");
    }

    @Override
    public int getSegmentCount(ConnectorSession session)
    {
        try (Connection connection = connectionFactory.openConnection(session)) {
            // MAX(content) + 1 turns the highest segment content id into a count, e.g. a highest
            // id of 3 gives 4; if MAX is null the sum is null, which getInt reads as 0.
            String query = "SELECT MAX(content) + 1 FROM pg_catalog.gp_segment_configuration";
            try (ResultSet rs = connection.createStatement().executeQuery(query)) {
                if (rs.next()) {
                    int segmentCount = rs.getInt(1);
                    return Math.max(segmentCount, 0);
                }
                return 0;
            }
        }
        catch (SQLException e) {
            throw new TrinoException(JdbcErrorCode.JDBC_ERROR, "Failed to get segment count", e);
        }
    }

    @Override
    public boolean isSegmentedTable(ConnectorSession session, String objectName)
    {
        // the object name is embedded in a string literal, so single quotes are doubled
        String query = String.format(
                """
                WITH oid AS (SELECT '%s'::regclass::oid oid)
                SELECT pg_catalog.pg_get_table_distributedby(oid) FROM oid""", objectName.replace("'", "''"));
        // Unlike getTableProperties, a name the regclass cast cannot resolve fails here with a
        // JDBC error rather than returning false.
        try (Connection connection = connectionFactory.openConnection(session)) {
            try (ResultSet rs = connection.createStatement().executeQuery(query)) {
                if (rs.next()) {
                    String distribution = rs.getString(1).trim();
                    // Hash-distributed and randomly distributed tables count as segmented;
                    // replicated tables and any other clause give false.
                    return distribution.startsWith(DISTRIBUTED_BY)
                            || distribution.equals(DISTRIBUTED_RANDOMLY);
                }
                return false;
            }
        }
        catch (SQLException e) {
            throw new TrinoException(JdbcErrorCode.JDBC_ERROR, "Failed to determine whether the table contains the segment ID column.", e);
        }
    }

    @Override
    public Map<String, Object> getTableProperties(ConnectorSession session, String objectName, IdentifierMapping identifierMapping)
    {
        // The first SELECT yields the distribution clause and UNION ALL adds one row per
        // reloptions entry of the same table, e.g. 'DISTRIBUTED BY (id)', 'appendonly=true',
        // 'orientation=column'.
        String query = "WITH oid AS (SELECT '" + objectName.replace("'", "''") + "'::regclass::oid oid)\n" +
                "SELECT pg_catalog.pg_get_table_distributedby(oid) FROM oid\n" +
                "UNION ALL\n" +
                "SELECT UNNEST(reloptions) FROM pg_catalog.pg_class\n" +
                "WHERE oid IN (SELECT oid FROM oid)";
        List<String> rows = new ArrayList<>();
        try (Connection connection = connectionFactory.openConnection(session);
                ResultSet rs = connection.createStatement().executeQuery(query)) {
            while (rs.next()) {
                String row = rs.getString(1).trim();
                if (!row.isEmpty()) {
                    rows.add(rs.getString(1).trim());
                }
            }
        }
        catch (SQLException e) {
            // A missing relation is logged and answered with an empty map, so callers see no
            // properties rather than a failure; every other SQL error is rethrown.
            boolean tableNotExists = RELATION_DOES_NOT_EXIST_SQL_STATE.equals(e.getSQLState());
            if (tableNotExists) {
                log.warn(e.getMessage());
                return Map.of();
            }
            throw new TrinoException(JdbcErrorCode.JDBC_ERROR, "Failed to get table properties: " + objectName, e);
        }
        if (rows.isEmpty()) {
            return Map.of();
        }

        Map<String, Object> res = new HashMap<>(rows.size());
        for (String property : rows) {
            try {
                // Each row is parsed on its own; a row that throws is logged and skipped, so the
                // result may hold only some of the table's properties.
                parseProperty(property, res, identifierMapping);
            }
            catch (Exception e) {
                log.warn(e, "Failed to parse table property: " + property);
            }
        }
        return res;
    }

    /**
     * Parses one row into res: distribution clauses set distributed_by or distributed, and
     * key=value options map to connector property names with typed values; unsupported input
     * throws IllegalArgumentException for the caller to log.
     */
    private void parseProperty(String property, Map<String, Object> res, IdentifierMapping identifierMapping)
    {
        // Text that starts with DISTRIBUTED but matches none of the three forms adds nothing and
        // raises no error.
        if (property.startsWith(DISTRIBUTED)) {
            // format: DISTRIBUTED BY/RANDOMLY/REPLICATED
            if (property.startsWith(DISTRIBUTED_BY)) {
                property = property.substring(DISTRIBUTED_BY.length()).trim();
                // Trace for 'DISTRIBUTED BY (a, b)': removing the prefix and trimming leaves '(a,
                // b)', dropping the first and last characters leaves 'a, b', and splitting on ', '
                // gives [a, b].
                property = property.substring(1, property.length() - 1);
                String[] remoteColumns = property.split(", ");
                List<String> columns = new ArrayList<>(remoteColumns.length);
                for (String remoteColumn : remoteColumns) {
                    // Each remote column name goes through the identifier mapping, so the list
                    // holds the names the connector exposes.
                    columns.add(identifierMapping.fromRemoteColumnName(remoteColumn));
                }
                res.put("distributed_by", columns);
            }
            else if (property.equals(DISTRIBUTED_RANDOMLY)) {
                res.put("distributed", AdbTableDistributed.RANDOMLY);
            }
            else if (property.equals(DISTRIBUTED_REPLICATED)) {
                res.put("distributed", AdbTableDistributed.REPLICATED);
            }
        }
        else {
            // format: key=value
            String[] keyValue = property.split("=");
            // A value that itself contains '=' splits into more than two parts and is rejected,
            // e.g. 'a=b=c' gives three.
            if (keyValue.length != 2) {
                throw new IllegalArgumentException("Unsupported table property: " + property);
            }
            String key = keyValue[0].trim();
            String value = keyValue[1].trim();
            switch (key) {
                // The remote appendonly option is stored under the appendoptimized name; the other
                // keys are kept as they are.
                case "appendonly" -> res.put("appendoptimized", Boolean.parseBoolean(value));
                case "blocksize" -> res.put("blocksize", Integer.parseInt(value));
                // Enum values are upper-cased in the English locale before valueOf, so 'column'
                // becomes COLUMN; an unknown value throws, as does a non-numeric integer option.
                case "orientation" -> res.put("orientation", AdbTableStorageOrientation.valueOf(value.toUpperCase(Locale.ENGLISH)));
                case "checksum" -> res.put("checksum", Boolean.parseBoolean(value));
                case "compresstype" -> res.put("compresstype", AdbTableStorageCompressType.valueOf(value.toUpperCase(Locale.ENGLISH)));
                case "compresslevel" -> res.put("compresslevel", Integer.parseInt(value));
                case "fillfactor" -> res.put("fillfactor", Integer.parseInt(value));
                default -> throw new IllegalArgumentException("Unsupported table property: " + property);
            }
        }
    }
}
