package io.trino.plugin.adb.connector.cursor.model;

/**
 * Information about Greenplum parallel cursor segment endpoint.
 *
 * @param segmentId the id of the segment
 * @param authToken authentication token
 * @param cursorName name of the cursor
 * @param sessionId session identifier
 * @param hostname hostname of the segment endpoint
 * @param port port of the segment endpoint
 * @param username username for connection
 * @param state state of the segment endpoint
 * @param endpointName name of the endpoint
 */
public record GpCursorSegmentEndpoint(
        int segmentId,
        String authToken,
        String cursorName,
        String sessionId,
        String hostname,
        int port,
        String username,
        SegmentEndpointState state,
        String endpointName) {
    /**
     * authToken, sessionId, username and state are left out, so logging an endpoint never prints
     * its token or the username.
     */
    @Override
    public String toString() {
        return "GpCursorSegmentEndpoint{"
                + "segmentId=" + segmentId
                + ", cursorName='" + cursorName + '\''
                + ", hostname='" + hostname + '\''
                + ", port=" + port
                + ", endpointName='" + endpointName + '\''
                + '}';
    }
}
