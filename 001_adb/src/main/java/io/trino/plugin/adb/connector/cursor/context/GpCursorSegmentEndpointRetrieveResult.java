/*
 * Holds the outcome of reading one segment endpoint: the segment id, the endpoint name, the
 * processing result and an optional error. A null error marks success, and the three-argument
 * constructor builds such a successful result; equals, hashCode and toString cover all four
 * components.
 */
package io.trino.plugin.adb.connector.cursor.context;

import io.trino.plugin.adb.connector.protocol.gpfdist.unload.ProcessingDataResult;

import java.util.Objects;

public record GpCursorSegmentEndpointRetrieveResult(
        int segmentId,
        String endpointName,
        ProcessingDataResult processingDataResult,
        Throwable error) {

    public GpCursorSegmentEndpointRetrieveResult(
            int segmentId, String endpointName, ProcessingDataResult processingDataResult) {
        // Passes null as the error, so isSuccess returns true for results built this way.
        this(segmentId, endpointName, processingDataResult, null);
    }

    public boolean isSuccess() {
        return error == null;
    }

    @Override
    public boolean equals(Object o) {
        // Records are final, so the class check accepts only this exact record type.
        if (o == null || getClass() != o.getClass()) return false;
        GpCursorSegmentEndpointRetrieveResult that = (GpCursorSegmentEndpointRetrieveResult) o;
        return segmentId == that.segmentId
                && Objects.equals(error, that.error)
                && Objects.equals(endpointName, that.endpointName)
                && Objects.equals(processingDataResult, that.processingDataResult);
    }

    @Override
    public int hashCode() {
        return Objects.hash(segmentId, endpointName, processingDataResult, error);
    }

    @Override
    public String toString() {
        // The error part is left out entirely when it is null.
        return "GpCursorSegmentEndpointRetrieveResult{"
                + "segmentId=" + segmentId
                + ", endpointName='" + endpointName + '\''
                + ", processingDataResult=" + processingDataResult
                + (error != null ? ", error=" + error : "")
                + '}';
    }
}
