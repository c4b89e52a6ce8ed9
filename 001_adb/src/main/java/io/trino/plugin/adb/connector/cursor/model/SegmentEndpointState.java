/*
 * States a Greenplum parallel cursor segment endpoint can report.
 */
package io.trino.plugin.adb.connector.cursor.model;

public enum SegmentEndpointState {
    READY,
    ATTACHED,
    RETRIEVING,
    FINISHED,
    RELEASED;
}
