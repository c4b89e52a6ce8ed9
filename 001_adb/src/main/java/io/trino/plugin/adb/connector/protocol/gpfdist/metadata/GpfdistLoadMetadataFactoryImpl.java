/*
 * Assembles GpfdistLoadMetadata for writing into a target table. It generates a fresh READABLE
 * external table name, quotes the column names and the optional page sink id column through the
 * SQL client, and fetches the column data types for the handle. It then builds a gpfdist location
 * from the new name. Any failure along the way is logged and rethrown as a RuntimeException that
 * keeps the original as its cause.
 */
package io.trino.plugin.adb.connector.protocol.gpfdist.metadata;

import com.google.inject.Inject;

import io.airlift.log.Logger;
import io.trino.plugin.adb.connector.AdbSqlClient;
import io.trino.plugin.adb.connector.datatype.ColumnDataType;
import io.trino.plugin.jdbc.ForBaseJdbc;
import io.trino.plugin.jdbc.JdbcClient;
import io.trino.plugin.jdbc.JdbcOutputTableHandle;
import io.trino.spi.connector.ConnectorPageSinkId;
import io.trino.spi.connector.ConnectorSession;

import java.util.List;
import java.util.Optional;

public class GpfdistLoadMetadataFactoryImpl implements GpfdistLoadMetadataFactory {
    private static final Logger log = Logger.get(GpfdistLoadMetadataFactoryImpl.class);
    private final GpfdistLocationFactory gpfdistLocationFactory;
    private final AdbSqlClient sqlClient;

    @Inject
    public GpfdistLoadMetadataFactoryImpl(@ForBaseJdbc JdbcClient sqlClient, GpfdistLocationFactory gpfdistLocationFactory) {
        this.gpfdistLocationFactory = gpfdistLocationFactory;
        // The injected JdbcClient must be an AdbSqlClient, or construction fails with
        // ClassCastException.
        this.sqlClient = (AdbSqlClient) sqlClient;
    }

    @Override
    public GpfdistLoadMetadata create(ConnectorSession session, JdbcOutputTableHandle tableHandle,
                                      ConnectorPageSinkId pageSinkId, ExternalTableFormatConfig externalTableFormatConfig) {
        try {
            // Loads use a READABLE external table, which GpfdistLocationFactoryImpl turns into a
            // path ending in /read/ plus the table name.
            ExternalTableType externalTableType = ExternalTableType.READABLE;
            String targetTableName = sqlClient.getTargetTableName(tableHandle);
            String externalTableName = ExternalTableUtil.createExternalTableName(externalTableType);
            // Quoting keeps the handle's column order; an empty handle yields an empty list.
            List<String> columnNames = tableHandle.getColumnNames().stream().map(sqlClient::quoted).toList();
            List<ColumnDataType> dataTypes = sqlClient.getColumnDataTypes(session, tableHandle);
            // Stays empty when the handle has no page sink id column.
            Optional<String> pageSinkIdColumn = tableHandle.getPageSinkIdColumnName().map(sqlClient::quoted);
            String gpfdistLocation = gpfdistLocationFactory.create(externalTableName, externalTableType);
            return new GpfdistLoadMetadata(targetTableName, externalTableName, columnNames, dataTypes, pageSinkId,
                    pageSinkIdColumn, externalTableFormatConfig, gpfdistLocation, session);
        } catch (Exception e) {
            // The message is prefixed so logs show which step failed, and the cause is preserved
            // on the rethrown exception.
            String errMsg = "Failed to create gpfdistLoadMetadata: " + e.getMessage();
            log.error(e, errMsg);
            throw new RuntimeException(errMsg, e);
        }
    }

}
