/*
 * Contract for building GpfdistLoadMetadata for one page sink from a session, an output table
 * handle and a caller-supplied format config.
 */
package io.trino.plugin.adb.connector.protocol.gpfdist.metadata;

import io.trino.plugin.jdbc.JdbcOutputTableHandle;
import io.trino.spi.connector.ConnectorPageSinkId;
import io.trino.spi.connector.ConnectorSession;

public interface GpfdistLoadMetadataFactory {
    GpfdistLoadMetadata create(ConnectorSession session, JdbcOutputTableHandle jdbcOutputTableHandle,
                               ConnectorPageSinkId pageSinkId, ExternalTableFormatConfig externalTableFormatConfig);
}
