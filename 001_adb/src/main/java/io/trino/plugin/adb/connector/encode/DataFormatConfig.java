/*
 * Exposes which DataFormat a configuration selects.
 */
package io.trino.plugin.adb.connector.encode;

public interface DataFormatConfig
{
    DataFormat getDataFormat();
}
