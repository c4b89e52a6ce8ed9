/*
 * Builds an InputDataProcessor that decodes rows with the given decoder and feeds the given
 * service.
 */
package io.trino.plugin.adb.connector.protocol.gpfdist.unload;

import io.trino.plugin.adb.connector.decode.RowDecoder;

public interface InputDataProcessorFactory<T>
{
    InputDataProcessor create(RowDecoder<T> rowDecoder, RowProcessingService rowProcessingService);
}
