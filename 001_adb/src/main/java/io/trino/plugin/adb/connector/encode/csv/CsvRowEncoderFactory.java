/*
 * Makes a new CSV row encoder on each call, and every encoder shares the one injected format
 * config.
 */
package io.trino.plugin.adb.connector.encode.csv;

import com.google.inject.Inject;

import io.trino.plugin.adb.connector.datatype.ColumnDataType;
import io.trino.plugin.adb.connector.encode.DataFormatConfig;
import io.trino.plugin.adb.connector.encode.RowEncoder;
import io.trino.plugin.adb.connector.encode.RowEncoderFactory;
import io.trino.spi.connector.ConnectorSession;

import java.util.List;

public class CsvRowEncoderFactory
        implements RowEncoderFactory
{
    private final CsvFormatConfig formatConfig;

    @Inject
    public CsvRowEncoderFactory(DataFormatConfig formatConfig)
    {
        // The injected config is cast to the CSV kind, so binding any other DataFormatConfig makes
        // construction fail with a ClassCastException.
        this.formatConfig = (CsvFormatConfig) formatConfig;
    }

    @Override
    public RowEncoder create(ConnectorSession session, List<ColumnDataType> columnDataTypes)
    {
        return new CsvRowEncoder(session, columnDataTypes, formatConfig);
    }
}
