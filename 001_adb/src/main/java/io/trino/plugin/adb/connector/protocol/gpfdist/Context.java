/*
 * Tracks one transfer: its id and gpfdist metadata, a failure that can be recorded and read back,
 * and closing.
 */
package io.trino.plugin.adb.connector.protocol.gpfdist;

import io.trino.plugin.adb.connector.protocol.gpfdist.metadata.ContextId;
import io.trino.plugin.adb.connector.protocol.gpfdist.metadata.GpfdistMetadata;

public interface Context
{
    ContextId getId();

    GpfdistMetadata getMetadata();

    void fail(Throwable throwable);

    Throwable getError();

    void close();
}
