/*
 * Builds a JDBC connection factory from one segment connection's settings.
 */
package io.trino.plugin.adb.connector.cursor.connection;

import io.trino.plugin.jdbc.ConnectionFactory;

public interface ConnectionFactoryProvider
{
    ConnectionFactory get(GpCursorSegmentConnectionConfig connectionConfig);
}
