/*
 * Four states that the progress of a segment request can take.
 */
package io.trino.plugin.adb.connector.protocol.gpfdist.unload;

public enum SegmentRequestStatus
{
    INITIALIZED,
    PROCESSING,
    ERROR,
    FINISHED
}
