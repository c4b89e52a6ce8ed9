/*
 * Builds the SQL text for a gpfdist read: a unique, optionally schema-qualified external table
 * name, the CREATE WRITABLE EXTERNAL TABLE statement aimed at the sink, and the INSERT that wraps
 * the split's SELECT. Every external column is declared text in CSV format with \N as the null
 * marker. Column names come from GreengageDbGpfdistColumnLayout rather than the source names, and
 * distribution columns are mapped through the same layout.
 */
package io.trino.plugin.greengagedb.gpfdist.read;

import io.trino.plugin.greengagedb.client.GreengageDbClient;
import io.trino.plugin.greengagedb.config.GreengageDbGpfdistConfig;
import io.trino.plugin.greengagedb.gpfdist.read.GreengageDbGpfdistColumnLayout.ColumnLayout;
import io.trino.plugin.jdbc.JdbcColumnHandle;
import io.trino.plugin.jdbc.JdbcSplit;
import io.trino.plugin.jdbc.JdbcTableHandle;
import io.trino.plugin.jdbc.PreparedQuery;
import io.trino.spi.connector.ConnectorSession;

import java.net.URI;
import java.sql.Connection;
import java.util.List;
import java.util.Optional;
import java.util.StringJoiner;
import java.util.UUID;

import static java.util.Objects.requireNonNull;
import static java.util.stream.Collectors.joining;

public final class GreengageDbGpfdistReadSqlBuilder
{
    private static final String NULL_STRING = "\\N";
    private final GreengageDbClient client;
    private final GreengageDbGpfdistConfig gpfdistConfig;

    public GreengageDbGpfdistReadSqlBuilder(
            GreengageDbClient client,
            GreengageDbGpfdistConfig gpfdistConfig)
    {
        this.client = requireNonNull(client, "client is null");
        this.gpfdistConfig = requireNonNull(gpfdistConfig, "gpfdistConfig is null");
    }

    private static URI toGpfdistUri(URI httpUri)
    {
        // Keeps only the authority and path under the gpfdist scheme, or gpfdists for an HTTPS
        // server. Any query or fragment of the HTTP URI is dropped.
        return URI.create(("https".equals(httpUri.getScheme()) ? "gpfdists://" : "gpfdist://") + httpUri.getAuthority() + httpUri.getPath());
    }

    String nextExternalTableName()
    {
        // The UUID without hyphens is 32 hex characters, giving a 46-character name.
        return "trino_gpfdist_" + UUID.randomUUID().toString().replace("-", "");
    }

    String qualifyExternalTableName(String tableName)
    {
        Optional<String> schema = gpfdistConfig.getExternalTableSchema();
        // With a configured schema the result is quoted schema, a dot, then quoted name; without
        // one the quoted name stands alone.
        return schema.map(s -> client.quoted(s) + "." + client.quoted(tableName))
                .orElseGet(() -> client.quoted(tableName));
    }

    String buildCreateExternalTableSql(
            String tableName,
            List<JdbcColumnHandle> columns,
            URI gpfdistHttpUri,
            List<String> distributionColumns)
    {
        ColumnLayout columnLayout = GreengageDbGpfdistColumnLayout.build(columns);
        String columnSql = columnLayout.columns().stream()
                .map(column -> client.quoted(column.externalName()) + " text")
                .collect(joining(", "));
        String distributionClause = buildDistributionClause(columnLayout, distributionColumns);
        return "CREATE WRITABLE EXTERNAL TABLE " + tableName +
                " (" + columnSql + ")" +
                " LOCATION ('" + toGpfdistUri(gpfdistHttpUri) + "')" +
                " FORMAT 'CSV' (NULL '" + NULL_STRING + "')" +
                distributionClause;
    }

    PreparedQuery buildUnloadInsertQuery(
            ConnectorSession session,
            Connection connection,
            JdbcSplit split,
            JdbcTableHandle tableHandle,
            List<JdbcColumnHandle> columns,
            String qualifiedExternalTableName)
    {
        PreparedQuery selectQuery = client.prepareQueryForSplit(session, connection, tableHandle, columns, Optional.of(split));
        // transformQuery changes only the SQL text, so the split's bound parameters stay attached
        // to the resulting query.
        return selectQuery.transformQuery(sql -> "INSERT INTO " + qualifiedExternalTableName + " " + sql);
    }

    private String buildDistributionClause(ColumnLayout columnLayout, List<String> distributionColumns)
    {
        if (distributionColumns.isEmpty()) {
            return " DISTRIBUTED RANDOMLY";
        }

        StringJoiner joiner = new StringJoiner(", ", " DISTRIBUTED BY (", ")");
        for (String column : distributionColumns) {
            Optional<String> externalName = columnLayout.getExternalName(column);
            // If any distribution column is not among the read columns, the whole clause falls
            // back to random distribution. Example: distribution (a, b) with only a read gives
            // DISTRIBUTED RANDOMLY.
            if (externalName.isEmpty()) {
                return " DISTRIBUTED RANDOMLY";
            }
            joiner.add(client.quoted(externalName.orElseThrow()));
        }
        return joiner.toString();
    }
}
