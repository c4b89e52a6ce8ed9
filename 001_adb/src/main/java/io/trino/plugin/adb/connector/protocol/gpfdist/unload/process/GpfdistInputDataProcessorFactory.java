/*
 * Chooses the processor implementation from the injected data format config, which every processor
 * it builds shares. Only CSV is supported.
 */
package io.trino.plugin.adb.connector.protocol.gpfdist.unload.process;

import com.google.inject.Inject;

import io.trino.plugin.adb.connector.decode.RowDecoder;
import io.trino.plugin.adb.connector.encode.DataFormat;
import io.trino.plugin.adb.connector.encode.DataFormatConfig;
import io.trino.plugin.adb.connector.protocol.gpfdist.unload.InputDataProcessor;
import io.trino.plugin.adb.connector.protocol.gpfdist.unload.InputDataProcessorFactory;
import io.trino.plugin.adb.connector.protocol.gpfdist.unload.RowProcessingService;

public class GpfdistInputDataProcessorFactory
        implements InputDataProcessorFactory<String>
{
    private final DataFormatConfig dataFormatConfig;

    @Inject
    public GpfdistInputDataProcessorFactory(DataFormatConfig dataFormatConfig)
    {
        this.dataFormatConfig = dataFormatConfig;
    }

    @Override
    public InputDataProcessor create(
            RowDecoder<String> rowDecoder,
            RowProcessingService rowProcessingService)
    {
        if (dataFormatConfig.getDataFormat() == DataFormat.CSV) {
            return new GpfdistCsvDataProcessor(
                    dataFormatConfig,
                    rowDecoder,
                    rowProcessingService);
        }

        // Any other format fails when the processor is created, before any data is read.
        throw new UnsupportedOperationException("Unsupported data format: " + dataFormatConfig.getDataFormat());
    }
}
