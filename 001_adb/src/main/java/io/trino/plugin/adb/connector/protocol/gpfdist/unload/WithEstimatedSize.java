/*
 * Exposes an estimated size as a long for types that can report one.
 */
package io.trino.plugin.adb.connector.protocol.gpfdist.unload;

public interface WithEstimatedSize
{
    long getEstimatedSize();
}
