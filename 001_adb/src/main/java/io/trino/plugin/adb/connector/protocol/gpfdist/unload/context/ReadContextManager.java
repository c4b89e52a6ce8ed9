package io.trino.plugin.adb.connector.protocol.gpfdist.unload.context;

import io.trino.plugin.adb.connector.protocol.gpfdist.AbstractContextManager;

/**
 * Context manager for read contexts; it adds nothing to the base class.
 */
public class ReadContextManager
        extends AbstractContextManager<ReadContext>
{
}
