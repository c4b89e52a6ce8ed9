package io.trino.plugin.adb.connector.protocol.gpfdist.load.context;

import io.trino.plugin.adb.connector.protocol.gpfdist.AbstractContextManager;

/**
 * Manages write contexts for GPFDIST write operations.
 * <p>
 * This class extends {@link AbstractContextManager} and specializes it for managing
 * {@link WriteContext} instances used in Trino to Greenplum data writing operations.
 * It inherits all context management functionality from the base class while providing
 * type safety by specifying WriteContext as the context type.
 * </p>
 */
public class WriteContextManager
        extends AbstractContextManager<WriteContext>
{
}
