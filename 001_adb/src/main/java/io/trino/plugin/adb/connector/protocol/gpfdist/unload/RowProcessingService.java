/*
 * Buffer contract between a producer that puts decoded rows and a consumer that takes them, with
 * normal or failing stop and clearing.
 */
package io.trino.plugin.adb.connector.protocol.gpfdist.unload;

import io.trino.plugin.adb.connector.protocol.gpfdist.ConnectorRow;

public interface RowProcessingService
{
    void put(ConnectorRow row);

    ConnectorRow take();

    boolean isEmpty();

    void stop();

    void stopExceptionally(Throwable cause);

    void clear();
}
