/*
 * Builds the CREATE EXTERNAL TABLE statement for gpfdist metadata and reports which external table
 * type it produces.
 */
package io.trino.plugin.adb.connector.protocol.gpfdist;

import io.trino.plugin.adb.connector.protocol.gpfdist.metadata.ExternalTableType;
import io.trino.plugin.adb.connector.protocol.gpfdist.metadata.GpfdistMetadata;

public interface CreateExternalTableQueryFactory
{
    String createQuery(GpfdistMetadata gpfdistRequest);

    ExternalTableType getExternalTableType();
}
