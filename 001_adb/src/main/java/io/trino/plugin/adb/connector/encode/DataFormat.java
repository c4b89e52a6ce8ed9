/*
 * Lists the row data formats; only CSV is declared.
 */
package io.trino.plugin.adb.connector.encode;

public enum DataFormat
{
    CSV,
}
