/*
 * Keeps contexts in a concurrent map keyed by each context's own id, so transfer threads can
 * register, look up and drop them without extra locking.
 */
package io.trino.plugin.adb.connector.protocol.gpfdist;

import io.airlift.log.Logger;
import io.trino.plugin.adb.connector.protocol.gpfdist.metadata.ContextId;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

public abstract class AbstractContextManager<T extends Context>
        implements ContextManager<T>
{
    private static final Logger log = Logger.get(AbstractContextManager.class);

    private final Map<ContextId, T> contextMap = new ConcurrentHashMap<>();

    @Override
    public Optional<T> get(ContextId contextId)
    {
        return Optional.ofNullable(contextMap.get(contextId));
    }

    @Override
    public void add(T context)
    {
        // Adding a context whose id is already present replaces the earlier one.
        contextMap.put(context.getId(), context);
        log.debug("Added context %s", context.getId());
    }

    @Override
    public void remove(ContextId contextId)
    {
        // Removing an unknown id does nothing and logs nothing.
        Optional.ofNullable(contextMap.remove(contextId))
                .ifPresent(ctx -> log.info("Removed context %s", ctx.getId()));
    }
}
