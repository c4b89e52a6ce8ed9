/*
 * Declares metadata lookups against the database: the cluster segment count, whether a table is
 * segmented, and a table's storage properties as a name-to-value map.
 */
package io.trino.plugin.adb.connector.metadata;

import io.trino.plugin.base.mapping.IdentifierMapping;
import io.trino.spi.TrinoException;
import io.trino.spi.connector.ConnectorSession;

import java.util.Map;

public interface AdbMetadataDao
{
    int getSegmentCount(ConnectorSession session)
            throws TrinoException;

    boolean isSegmentedTable(ConnectorSession session, String tableName);

    Map<String, Object> getTableProperties(ConnectorSession session, String tableName, IdentifierMapping identifierMapping);
}
