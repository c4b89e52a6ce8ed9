/*
 * Wraps one ReadContext and its transfer query executor as a Trino RecordSet. Column types are
 * derived once, from the column handles in the unload metadata, and every cursor it creates shares
 * the same context and executor.
 */
package io.trino.plugin.adb.connector.protocol.gpfdist.unload.process;

import io.trino.plugin.adb.connector.protocol.gpfdist.ContextManager;
import io.trino.plugin.adb.connector.protocol.gpfdist.DataTransferQueryExecutor;
import io.trino.plugin.adb.connector.protocol.gpfdist.metadata.GpfdistUnloadMetadata;
import io.trino.plugin.adb.connector.protocol.gpfdist.unload.context.ReadContext;
import io.trino.plugin.jdbc.JdbcColumnHandle;
import io.trino.spi.connector.RecordCursor;
import io.trino.spi.connector.RecordSet;
import io.trino.spi.type.Type;

import java.util.List;

public class GpfdistRecordSet
        implements RecordSet
{
    private final ContextManager<ReadContext> contextManager;
    private final ReadContext readContext;
    private final DataTransferQueryExecutor dataTransferQueryExecutor;
    private final List<Type> columnTypes;

    public GpfdistRecordSet(ContextManager<ReadContext> contextManager, ReadContext readContext, DataTransferQueryExecutor dataTransferQueryExecutor)
    {
        this.contextManager = contextManager;
        this.readContext = readContext;
        this.dataTransferQueryExecutor = dataTransferQueryExecutor;
        // Casts the metadata to GpfdistUnloadMetadata and each handle to JdbcColumnHandle; any
        // other type fails here with ClassCastException.
        this.columnTypes = ((GpfdistUnloadMetadata) readContext.getMetadata()).getColumnHandles().stream()
                .map(columnHandle -> ((JdbcColumnHandle) columnHandle).getColumnType())
                .toList();
    }

    @Override
    public List<Type> getColumnTypes()
    {
        return columnTypes;
    }

    @Override
    public RecordCursor cursor()
    {
        // Each call creates a new cursor over the same shared ReadContext, executor and column
        // type list.
        return new GpfdistRecordCursor(contextManager, readContext, dataTransferQueryExecutor, columnTypes);
    }
}
