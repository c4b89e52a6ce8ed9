/*
 * Produces the prepared INSERT ... SELECT that copies a split's rows from the source table into
 * the writable external table. The JDBC client prepares the SELECT for the source table, columns
 * and split. Only the SQL text of that SELECT is then rewritten to prepend INSERT INTO, and its
 * bound parameters are kept.
 */
package io.trino.plugin.adb.connector.protocol.gpfdist.unload.query;

import com.google.common.collect.ImmutableMap;
import com.google.inject.Inject;

import io.trino.plugin.adb.connector.AdbSqlClient;
import io.trino.plugin.adb.connector.protocol.gpfdist.InsertDataQueryFactory;
import io.trino.plugin.adb.connector.protocol.gpfdist.metadata.ExternalTableType;
import io.trino.plugin.adb.connector.protocol.gpfdist.metadata.GpfdistMetadata;
import io.trino.plugin.adb.connector.protocol.gpfdist.metadata.GpfdistUnloadMetadata;
import io.trino.plugin.jdbc.ForBaseJdbc;
import io.trino.plugin.jdbc.JdbcClient;
import io.trino.plugin.jdbc.JdbcColumnHandle;
import io.trino.plugin.jdbc.PreparedQuery;
import io.trino.spi.connector.ConnectorSession;

import java.sql.Connection;
import java.util.List;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;

public class InsertDataToExternalTableQueryFactory
        implements InsertDataQueryFactory
{
    private final AdbSqlClient client;

    @Inject
    public InsertDataToExternalTableQueryFactory(@ForBaseJdbc JdbcClient client)
    {
        // The bound JdbcClient must be an AdbSqlClient; any other implementation makes this cast
        // throw ClassCastException.
        this.client = (AdbSqlClient) client;
    }

    @Override
    public PreparedQuery create(ConnectorSession session, Connection connection, GpfdistMetadata metadata)
    {
        GpfdistUnloadMetadata unloadMetadata = (GpfdistUnloadMetadata) metadata;

        // No grouping sets and no column expressions are passed, so this is a plain projection;
        // the split contributes its additional predicate, such as a gp_segment_id filter.
        PreparedQuery preparedSelectQuery = client.prepareQuery(session, connection, unloadMetadata.getSourceTableHandle(), Optional.empty(), (List) unloadMetadata.getColumnHandles(), ImmutableMap.of(), Optional.of(unloadMetadata.getSplit()));

        // Example: columns a, b and external table ext give INSERT INTO ext (<quoted a>, <quoted
        // b>) SELECT ...; with no column handles the column list is left out, and the SELECT's
        // columns then match the table's by position.
        Function<String, String> insertTransformer = query -> unloadMetadata.getColumnHandles().isEmpty() ?
                String.format("INSERT INTO %s %s", unloadMetadata.getExternalTable(), query) :
                String.format("INSERT INTO %s (%s) %s", unloadMetadata.getExternalTable(),
                        unloadMetadata.getColumnHandles().stream()
                                .map(column -> client.quoted(((JdbcColumnHandle) column).getColumnName()))
                                .collect(Collectors.joining(", ")),
                        query);

        return preparedSelectQuery.transformQuery(insertTransformer);
    }

    @Override
    public ExternalTableType getExternalTableType()
    {
        return ExternalTableType.WRITABLE;
    }
}
