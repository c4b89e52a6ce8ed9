/*
 * Builds an ExternalTableFormatConfig from the injected DataFormatConfig. Only the CSV format is
 * handled, and create throws for any other format.
 */
package io.trino.plugin.adb.connector.protocol.gpfdist.metadata;

import com.google.inject.Inject;

import io.trino.plugin.adb.connector.encode.DataFormat;
import io.trino.plugin.adb.connector.encode.DataFormatConfig;
import io.trino.plugin.adb.connector.encode.csv.CsvFormatConfig;

public class ExternalTableFormatConfigFactoryImpl implements ExternalTableFormatConfigFactory {
    private final DataFormatConfig dataFormatConfig;

    @Inject
    public ExternalTableFormatConfigFactoryImpl(DataFormatConfig dataFormatConfig) {
        this.dataFormatConfig = dataFormatConfig;
    }

    @Override
    public ExternalTableFormatConfig create() {
        if (dataFormatConfig.getDataFormat() == DataFormat.CSV) {
            // The downcast assumes that a config reporting CSV is a CsvFormatConfig; any other
            // class fails here with ClassCastException.
            CsvFormatConfig csvFormatConfig = (CsvFormatConfig) dataFormatConfig;
            return new ExternalTableFormatConfig(csvFormatConfig.getDelimiter(), csvFormatConfig.getEncoding(),
                    csvFormatConfig.getNullValue().orElse(""),
                    dataFormatConfig.getDataFormat());
        }
        // Every non-CSV format ends here, so callers never receive a partial config.
        throw new IllegalArgumentException("Unsupported encoder format: " + dataFormatConfig.getDataFormat());
    }
}
