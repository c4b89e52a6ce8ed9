package io.trino.plugin.adb.connector.encode.csv;

import io.trino.plugin.adb.connector.encode.DataFormat;
import io.trino.plugin.adb.connector.encode.DataFormatConfig;

import java.util.Optional;

/**
 * CSV settings shared by the external table definitions, the row encoder and the row decoder.
 * NULL is an unquoted empty field, so an empty string is always written quoted.
 */
public class CsvFormatConfig
        implements DataFormatConfig
{
    private static final char DELIMITER = ',';
    /**
     * Valid both as a database encoding name and as a Java charset name.
     */
    private static final String ENCODING = "UTF8";

    @Override
    public DataFormat getDataFormat()
    {
        return DataFormat.CSV;
    }

    public char getDelimiter()
    {
        return DELIMITER;
    }

    public String getEncoding()
    {
        return ENCODING;
    }

    /**
     * Empty means the CSV default: an unquoted empty field.
     */
    public Optional<String> getNullValue()
    {
        return Optional.empty();
    }
}
