/*
 * Marker interface without methods, implemented by GpfdistReadableRequest.
 */
package io.trino.plugin.adb.connector.protocol.gpfdist.server.request;

public interface ReadableRequest
{
}
