/*
 * Contract for building GpfdistUnloadMetadata for one split of a source table, given the session,
 * the projected column handles and a caller-supplied format config.
 */
package io.trino.plugin.adb.connector.protocol.gpfdist.metadata;

import io.trino.plugin.jdbc.JdbcSplit;
import io.trino.plugin.jdbc.JdbcTableHandle;
import io.trino.spi.connector.ColumnHandle;
import io.trino.spi.connector.ConnectorSession;

import java.util.List;

public interface GpfdistUnloadMetadataFactory {
    GpfdistUnloadMetadata create(ConnectorSession connectorSession, JdbcTableHandle jdbcTableHandle, JdbcSplit jdbcSplit,
                                 List<? extends ColumnHandle> columnHandles, ExternalTableFormatConfig externalTableFormatConfig);
}
