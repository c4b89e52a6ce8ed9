/*
 * Builds the shared CREATE ... EXTERNAL TEMPORARY TABLE statement from gpfdist metadata, with each
 * subclass supplying the table type keyword through getExternalTableType.
 */
package io.trino.plugin.adb.connector.protocol.gpfdist;

import io.trino.plugin.adb.connector.protocol.gpfdist.metadata.GpfdistMetadata;

import java.util.stream.Collectors;
import java.util.stream.IntStream;

public abstract class AbstractExternalTableQueryFactory
        implements CreateExternalTableQueryFactory
{
    protected String createCommonQuery(GpfdistMetadata metadata)
    {
        // Placeholders are filled in this order: table type, table name, column list, location,
        // format, delimiter, null marker, encoding.
        return String.format("CREATE %s EXTERNAL TEMPORARY TABLE %s (%s) LOCATION ('%s') FORMAT '%s' (DELIMITER '%s' NULL AS '%s') ENCODING '%s'",
                getExternalTableType().name(),
                metadata.getExternalTable(),
                getColumnDefinition(metadata),
                metadata.getGpfdistLocation(),
                metadata.getExternalTableFormatConfig().dataFormat().name(),
                metadata.getExternalTableFormatConfig().delimiter(),
                metadata.getExternalTableFormatConfig().nullValue(),
                metadata.getExternalTableFormatConfig().encoding());
    }

    protected String getColumnDefinition(GpfdistMetadata metadata)
    {
        // Pairs each column name with the type at the same index and joins the pairs with commas,
        // e.g. [id, name] and [integer, text] give 'id integer,name text'; the type list must be
        // at least as long as the name list.
        return IntStream.range(0, metadata.getColumnNames().size())
                .boxed()
                .map(i -> {
                    String columnName = metadata.getColumnNames().get(i);
                    String typeName = metadata.getDataTypes().get(i).getName();
                    return columnName + " " + typeName;
                })
                .collect(Collectors.joining(","));
    }
}
