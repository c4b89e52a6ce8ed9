/*
 * Turns a byte stream of CSV records into buffered connector rows. Bytes are decoded with the
 * configured charset and read through a BufferedReader that replaces empty lines outside quoted
 * values with a marker. An RFC 4180 parser then splits them on the configured delimiter, reading a
 * field between two adjacent separators as null. Each record is decoded by the row decoder and
 * handed to the row service, whose put may block while its buffer is full; both counters grow
 * after each put returns. Any failure surfaces as a TrinoException.
 */
package io.trino.plugin.adb.connector.protocol.gpfdist.unload.process;

import com.opencsv.CSVReader;
import com.opencsv.CSVReaderBuilder;
import com.opencsv.RFC4180ParserBuilder;
import com.opencsv.enums.CSVReaderNullFieldIndicator;

import io.trino.plugin.adb.connector.decode.RowDecoder;
import io.trino.plugin.adb.connector.encode.DataFormatConfig;
import io.trino.plugin.adb.connector.encode.csv.CsvFormatConfig;
import io.trino.plugin.adb.connector.protocol.gpfdist.ConnectorRow;
import io.trino.plugin.adb.connector.protocol.gpfdist.unload.InputDataProcessor;
import io.trino.plugin.adb.connector.protocol.gpfdist.unload.ProcessingDataResult;
import io.trino.plugin.adb.connector.protocol.gpfdist.unload.RowProcessingService;
import io.trino.spi.StandardErrorCode;
import io.trino.spi.TrinoException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.concurrent.atomic.AtomicLong;

public class GpfdistCsvDataProcessor
        implements InputDataProcessor
{
    private final CsvFormatConfig dataFormatConfig;
    private final RowDecoder<String> rowDecoder;
    private final RowProcessingService rowProcessingService;
    private final ProcessingDataResult processingDataResult;

    public GpfdistCsvDataProcessor(
            DataFormatConfig dataFormatConfig,
            RowDecoder<String> rowDecoder,
            RowProcessingService rowProcessingService)
    {
        // The cast throws ClassCastException for a non-CSV config; the factory builds this class
        // only when the format is CSV.
        this.dataFormatConfig = (CsvFormatConfig) dataFormatConfig;
        this.rowDecoder = rowDecoder;
        this.rowProcessingService = rowProcessingService;
        // The counters are never reset, so calling process twice adds the second stream's totals
        // to the first.
        this.processingDataResult = new ProcessingDataResult(new AtomicLong(0), new AtomicLong(0));
    }

    @Override
    public void process(InputStream dataStream)
    {
        // Resources close in reverse order on exit, and closing the InputStreamReader also closes
        // dataStream.
        try (
                InputStreamReader streamReader = new InputStreamReader(dataStream, Charset.forName(dataFormatConfig.getEncoding()));
                BufferedReader bufferedStreamReader = createBufferedReader(streamReader);
                CSVReader csvReader = new CSVReaderBuilder(bufferedStreamReader)
                        .withCSVParser(new RFC4180ParserBuilder()
                                .withSeparator(this.dataFormatConfig.getDelimiter())
                                .withFieldAsNull(CSVReaderNullFieldIndicator.EMPTY_SEPARATORS)
                                .build())
                        .build()) {
            try {
                for (String[] rawRow : csvReader) {
                    ConnectorRow row = rowDecoder.decode(rawRow);
                    rowProcessingService.put(row);
                    processingDataResult.rowCount().incrementAndGet();
                    processingDataResult.estimatedProcessedBytes().addAndGet(row.getEstimatedSize());
                }
            }
            catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
        catch (Throwable e) {
            throw new TrinoException(StandardErrorCode.GENERIC_INTERNAL_ERROR, "Failed to process input data: " + e.getMessage(), e);
        }
    }

    private BufferedReader createBufferedReader(InputStreamReader streamReader)
    {
        return new BufferedReader(streamReader)
        {
            // True while the lines read so far leave a quoted value open
            private boolean inQuotedValue;

            @Override
            public String readLine()
                    throws IOException
            {
                String line = super.readLine();
                // an empty line is handed to the parser as a null marker, unless it lies inside a
                // quoted value, whose text it is part of
                if (line != null && line.isEmpty() && !inQuotedValue) {
                    return "\\NULL\\";
                }
                // Doubled quotes inside a value keep the count even, so an odd count opens or
                // closes a quoted value.
                if (line != null && line.chars().filter(c -> c == '"').count() % 2 == 1) {
                    inQuotedValue = !inQuotedValue;
                }
                return line;
            }
        };
    }

    @Override
    public ProcessingDataResult getProcessedDataResult()
    {
        return processingDataResult;
    }
}
