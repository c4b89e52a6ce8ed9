/*
 * Builds the SQL that creates a readable external table by reusing the shared common query
 * unchanged, and reports READABLE so the page sink provider picks it as its create factory.
 */
package io.trino.plugin.adb.connector.protocol.gpfdist.load.query;

import io.trino.plugin.adb.connector.protocol.gpfdist.AbstractExternalTableQueryFactory;
import io.trino.plugin.adb.connector.protocol.gpfdist.metadata.ExternalTableType;
import io.trino.plugin.adb.connector.protocol.gpfdist.metadata.GpfdistMetadata;

public class CreateReadableExternalTableQueryFactory
    extends AbstractExternalTableQueryFactory
{
    @Override
    public String createQuery(GpfdistMetadata metadata)
    {
        return createCommonQuery(metadata);
    }

    @Override
    public ExternalTableType getExternalTableType()
    {
        return ExternalTableType.READABLE;
    }

}
