/*
 * Contract for building the split source that divides a scan of a JDBC table handle.
 */
package io.trino.plugin.adb.connector.table;

import io.trino.plugin.jdbc.JdbcTableHandle;
import io.trino.spi.connector.ConnectorSession;
import io.trino.spi.connector.ConnectorSplitSource;

public interface SplitSourceManager
{
	ConnectorSplitSource getSplits(ConnectorSession session, JdbcTableHandle tableHandle);
}
