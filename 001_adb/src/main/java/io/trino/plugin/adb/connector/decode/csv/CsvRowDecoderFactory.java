/*
 * Builds a CsvRowDecoder for the given column types and ignores the session, so any unsupported
 * column type fails when create is called.
 */
package io.trino.plugin.adb.connector.decode.csv;

import io.trino.plugin.adb.connector.datatype.ColumnDataType;
import io.trino.plugin.adb.connector.decode.RowDecoder;
import io.trino.plugin.adb.connector.decode.RowDecoderFactory;
import io.trino.spi.connector.ConnectorSession;

import java.util.List;

public class CsvRowDecoderFactory
        implements RowDecoderFactory<String>
{
    @Override
    public RowDecoder<String> create(ConnectorSession session, List<ColumnDataType> columnDataTypes)
    {
        return new CsvRowDecoder(columnDataTypes);
    }
}
