/*
 * Tracks the status of one segment's data stream around a delegate InputDataProcessor. Status
 * starts at INITIALIZED, becomes PROCESSING when process is called, ERROR when the delegate
 * throws, and FINISHED on stop.
 */
package io.trino.plugin.adb.connector.protocol.gpfdist.unload.process;

import io.trino.plugin.adb.connector.protocol.gpfdist.unload.InputDataProcessor;
import io.trino.plugin.adb.connector.protocol.gpfdist.unload.ProcessingDataResult;
import io.trino.plugin.adb.connector.protocol.gpfdist.unload.SegmentRequestStatus;

import java.io.InputStream;

public class GpfdistSegmentRequestProcessor
{
    private final InputDataProcessor delegate;
    private final int segmentId;
    /**
     * Captured once from the delegate in the constructor and used only in toString.
     */
    private final ProcessingDataResult processingDataResult;
    private SegmentRequestStatus status;

    public GpfdistSegmentRequestProcessor(int segmentId, InputDataProcessor delegate)
    {
        this.delegate = delegate;
        this.segmentId = segmentId;
        this.processingDataResult = delegate.getProcessedDataResult();
        this.status = SegmentRequestStatus.INITIALIZED;
    }

    public void process(InputStream dataStream)
    {
        try {
            // Any earlier status, including ERROR or FINISHED, returns to PROCESSING when process
            // is called again.
            if (status != SegmentRequestStatus.PROCESSING) {
                status = SegmentRequestStatus.PROCESSING;
            }

            delegate.process(dataStream);
        }
        catch (Exception e) {
            status = SegmentRequestStatus.ERROR;
            // The message embeds toString, so it carries the segment id, the ERROR status and the
            // delegate's result.
            throw new RuntimeException(String.format("Failed to process data: %s. error: %s", this, e.getMessage()), e);
        }
    }

    public void stop()
    {
        // Sets FINISHED unconditionally, overwriting an ERROR status as well.
        status = SegmentRequestStatus.FINISHED;
    }

    public SegmentRequestStatus getStatus()
    {
        return status;
    }

    @Override
    public String toString()
    {
        return "Data processing for segmentId: " + segmentId +
                "; status: " + status +
                "; result: " + processingDataResult;
    }
}
