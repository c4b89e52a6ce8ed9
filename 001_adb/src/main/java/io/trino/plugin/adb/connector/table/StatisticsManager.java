/*
 * Contract for computing Trino table statistics for a JDBC table handle and the given list of
 * columns.
 */
package io.trino.plugin.adb.connector.table;

import io.trino.plugin.jdbc.JdbcColumnHandle;
import io.trino.plugin.jdbc.JdbcTableHandle;
import io.trino.spi.connector.ConnectorSession;
import io.trino.spi.statistics.TableStatistics;

import java.util.List;

public interface StatisticsManager
{
	TableStatistics getTableStatistics(ConnectorSession session, JdbcTableHandle tableHandle, List<JdbcColumnHandle> columns);
}
