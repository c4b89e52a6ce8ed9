/*
 * Contract for consuming an input stream, then reporting row and byte totals.
 */
package io.trino.plugin.adb.connector.protocol.gpfdist.unload;

import java.io.InputStream;

public interface InputDataProcessor
{
    void process(InputStream data);

    ProcessingDataResult getProcessedDataResult();
}
