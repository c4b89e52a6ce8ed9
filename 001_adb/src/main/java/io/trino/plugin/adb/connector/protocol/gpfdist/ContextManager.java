/*
 * Registry of transfer contexts by id: registration, optional lookup and removal.
 */
package io.trino.plugin.adb.connector.protocol.gpfdist;

import io.trino.plugin.adb.connector.protocol.gpfdist.metadata.ContextId;

import java.util.Optional;

public interface ContextManager<T extends Context>
{
    Optional<T> get(ContextId contextId);

    void add(T context);

    void remove(ContextId contextId);
}
