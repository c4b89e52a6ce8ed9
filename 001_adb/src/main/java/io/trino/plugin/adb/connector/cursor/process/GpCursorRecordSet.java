/*
 * Exposes a cursor read as a Trino record set: the column types are taken once from the context's
 * JDBC column handles, and each cursor() call builds a new record cursor that shares the same
 * context, data transfer executor and type list.
 */
package io.trino.plugin.adb.connector.cursor.process;

import io.trino.plugin.adb.connector.cursor.context.GpCursorContext;
import io.trino.plugin.adb.connector.protocol.gpfdist.DataTransferQueryExecutor;
import io.trino.plugin.jdbc.JdbcColumnHandle;
import io.trino.spi.connector.RecordCursor;
import io.trino.spi.connector.RecordSet;
import io.trino.spi.type.Type;

import java.util.List;

public class GpCursorRecordSet
        implements RecordSet
{
    private final GpCursorContext context;
    private final DataTransferQueryExecutor dataTransferQueryExecutor;
    private final List<Type> columnTypes;

    public GpCursorRecordSet(GpCursorContext context, DataTransferQueryExecutor dataTransferQueryExecutor)
    {
        this.context = context;
        this.dataTransferQueryExecutor = dataTransferQueryExecutor;
        // The order follows getColumnHandles(), so type i describes the cursor's column i, and the
        // list is built once rather than on each getColumnTypes() call.
        this.columnTypes = context.getColumnHandles().stream()
                .map(JdbcColumnHandle::getColumnType)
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
        return new GpCursorRecordCursor(context, dataTransferQueryExecutor, columnTypes);
    }
}
