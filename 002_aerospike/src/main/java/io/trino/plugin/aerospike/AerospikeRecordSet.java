/*
 * Wraps one split together with its session, table and projected columns so Trino can open a
 * cursor over them. Column types are extracted once in the constructor, in the same order as the
 * handles. Each cursor() call builds a new AerospikeRecordCursor, which starts its own read of the
 * split.
 */
package io.trino.plugin.aerospike;

import io.airlift.log.Logger;
import io.trino.spi.connector.ConnectorSession;
import io.trino.spi.connector.RecordCursor;
import io.trino.spi.connector.RecordSet;
import io.trino.spi.type.Type;

import java.util.List;
import java.util.stream.Collectors;

public class AerospikeRecordSet
        implements RecordSet
{
    private static final Logger log = Logger.get(AerospikeRecordSet.class);
    private final AerospikeSession session;
    private final ConnectorSession connectorSession;
    private final AerospikeSplit split;
    private final List<AerospikeColumnHandle> columnHandles;
    private final List<Type> columnTypes;
    private final AerospikeTableHandle tableHandle;

    public AerospikeRecordSet(AerospikeSession session,
                              ConnectorSession connectorSession,
                              AerospikeSplit split,
                              List<AerospikeColumnHandle> columnHandles,
                              AerospikeTableHandle tableHandle)
    {
        this.session = session;
        this.connectorSession = connectorSession;
        this.split = split;
        this.columnHandles = columnHandles;
        // Order matches columnHandles, so the type at index i describes the value the cursor
        // returns for field i.
        this.columnTypes = columnHandles.stream().map(AerospikeColumnHandle::getType).collect(Collectors.toList());
        this.tableHandle = tableHandle;
    }

    @Override
    public List<Type> getColumnTypes()
    {
        return columnTypes;
    }

    @Override
    public RecordCursor cursor()
    {
        return new AerospikeRecordCursor(session, connectorSession, split, columnHandles, tableHandle);
    }
}
