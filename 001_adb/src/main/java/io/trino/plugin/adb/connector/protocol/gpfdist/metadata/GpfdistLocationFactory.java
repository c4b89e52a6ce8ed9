/*
 * Contract mapping an external table name and type to a gpfdist location string.
 */
package io.trino.plugin.adb.connector.protocol.gpfdist.metadata;

public interface GpfdistLocationFactory {
    String create(String externalTableName, ExternalTableType externalTableType);
}
