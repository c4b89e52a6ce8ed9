/*
 * Implementations turn a connector session, an open JDBC connection and gpfdist metadata into a
 * PreparedQuery, and report through getExternalTableType which external table type they serve.
 */
package io.trino.plugin.adb.connector.protocol.gpfdist;

import io.trino.plugin.adb.connector.protocol.gpfdist.metadata.ExternalTableType;
import io.trino.plugin.adb.connector.protocol.gpfdist.metadata.GpfdistMetadata;
import io.trino.plugin.jdbc.PreparedQuery;
import io.trino.spi.connector.ConnectorSession;

import java.sql.Connection;

public interface InsertDataQueryFactory
{
    PreparedQuery create(ConnectorSession connectorSession, Connection connection, GpfdistMetadata metadata);

    ExternalTableType getExternalTableType();
}
