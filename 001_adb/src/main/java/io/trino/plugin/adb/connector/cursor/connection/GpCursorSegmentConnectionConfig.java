/*
 * Immutable host, port, database and credentials for one segment connection.
 */
package io.trino.plugin.adb.connector.cursor.connection;

public record GpCursorSegmentConnectionConfig(String host, int port, String database, String user, String password)
{
}
