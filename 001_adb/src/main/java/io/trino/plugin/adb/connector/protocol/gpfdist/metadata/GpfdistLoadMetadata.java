/*
 * Carries what a load into a target table needs. It holds the inherited external table name,
 * quoted columns, data types, format config and gpfdist location, and adds the target table, the
 * page sink id, an optional page sink id column and the session. GpfdistLoadMetadataFactoryImpl
 * fills it, and values are stored as passed, without checks.
 */
package io.trino.plugin.adb.connector.protocol.gpfdist.metadata;

import io.trino.plugin.adb.connector.datatype.ColumnDataType;
import io.trino.spi.connector.ConnectorPageSinkId;
import io.trino.spi.connector.ConnectorSession;

import java.util.List;
import java.util.Optional;

/**
 * equals and hashCode come from GpfdistMetadata, so the four fields added here never affect
 * equality; two loads into different target tables with the same base fields compare equal.
 */
public class GpfdistLoadMetadata extends GpfdistMetadata {
    private final String targetTable;
    private final ConnectorPageSinkId pageSinkId;
    private final Optional<String> pageSinkIdColumn;
    private final ConnectorSession session;

    public GpfdistLoadMetadata(String targetTable, String sourceTable, List<String> columnNames,
                               List<ColumnDataType> dataTypes, ConnectorPageSinkId pageSinkId, Optional<String> pageSinkIdColumn,
                               ExternalTableFormatConfig externalTableFormatConfig, String gpfdistLocation, ConnectorSession session) {
        // sourceTable becomes the base class's external table name.
        super(sourceTable, columnNames, dataTypes, externalTableFormatConfig, gpfdistLocation);
        this.pageSinkId = pageSinkId;
        this.pageSinkIdColumn = pageSinkIdColumn;
        this.targetTable = targetTable;
        this.session = session;
    }

    public ConnectorPageSinkId getPageSinkId() {
        return pageSinkId;
    }

    public Optional<String> getPageSinkIdColumn() {
        return pageSinkIdColumn;
    }

    public String getTargetTable() {
        return targetTable;
    }

    public ConnectorSession getSession() {
        return session;
    }
}
