/*
 * Turns the current row of a JDBC result set into an AdbConnectorRow of ColumnValues and hands it
 * to the context's row processing service. At construction each column mapping is sorted by the
 * Java type of its Trino type into one of five typed read-function arrays, with a matching reader
 * stored per index in columnValueReaders. process() checks each column for null through the
 * generic read function and otherwise dispatches to that column's reader. Row counts and estimated
 * byte totals build up in atomic counters that getResult() exposes. process() never calls next(),
 * so the caller positions the result set on each row.
 */
package io.trino.plugin.adb.connector.cursor.process;

import com.google.common.base.Verify;
import com.google.common.collect.ImmutableList;

import io.airlift.log.Logger;
import io.airlift.slice.SizeOf;
import io.airlift.slice.Slice;
import io.trino.plugin.adb.connector.AdbConnectorRow;
import io.trino.plugin.adb.connector.cursor.context.GpCursorContext;
import io.trino.plugin.adb.connector.decode.ColumnValue;
import io.trino.plugin.adb.connector.protocol.gpfdist.unload.ProcessingDataResult;
import io.trino.plugin.jdbc.BooleanReadFunction;
import io.trino.plugin.jdbc.ColumnMapping;
import io.trino.plugin.jdbc.DoubleReadFunction;
import io.trino.plugin.jdbc.LongReadFunction;
import io.trino.plugin.jdbc.ObjectReadFunction;
import io.trino.plugin.jdbc.ReadFunction;
import io.trino.plugin.jdbc.SliceReadFunction;
import io.trino.plugin.jdbc.StandardColumnMappings;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BiFunction;

public class GpCursorRetrieveDataProcessor
        implements RetrieveDataProcessor
{
    private static final Logger log = Logger.get(GpCursorRetrieveDataProcessor.class);

    /**
     * Keyed by zero-based column index, so its size is the column count that process() verifies
     * against the result set metadata.
     */
    private final Map<Integer, BiFunction<Integer, ResultSet, ColumnValue>> columnValueReaders = new HashMap<>();

    /**
     * Holds every column's read function and is used only for the null check; each typed array
     * below holds the same function cast, filled only at indexes whose Java type matches, and its
     * other slots stay null.
     */
    private final ReadFunction[] readFunctions;
    private final BooleanReadFunction[] booleanReadFunctions;
    private final DoubleReadFunction[] doubleReadFunctions;
    private final LongReadFunction[] longReadFunctions;
    private final SliceReadFunction[] sliceReadFunctions;
    private final ObjectReadFunction[] objectReadFunctions;

    /**
     * Running totals across all process() calls on this instance; both counters start at zero.
     */
    private final ProcessingDataResult processingDataResult;
    private final GpCursorContext context;

    public GpCursorRetrieveDataProcessor(GpCursorContext context, List<ColumnMapping> columnMappings)
    {
        // The arrays always get at least one slot so the bigint fallback for an empty mapping list
        // has index 0 to fill; for example, three mappings give length 3 and none gives length 1.
        int size = columnMappings.isEmpty() ? 1 : columnMappings.size();
        this.readFunctions = new ReadFunction[size];
        this.booleanReadFunctions = new BooleanReadFunction[size];
        this.doubleReadFunctions = new DoubleReadFunction[size];
        this.longReadFunctions = new LongReadFunction[size];
        this.sliceReadFunctions = new SliceReadFunction[size];
        this.objectReadFunctions = new ObjectReadFunction[size];

        this.processingDataResult = new ProcessingDataResult(new AtomicLong(0), new AtomicLong(0));
        this.context = context;

        // Runs after the arrays are allocated because it writes into them.
        initFunctionMap(columnMappings);
    }

    private void initFunctionMap(final List<ColumnMapping> columnMappings)
    {
        // Without column mappings a single bigint column is read
        if (columnMappings.isEmpty()) {
            ReadFunction readFunction = StandardColumnMappings.bigintColumnMapping().getReadFunction();
            this.readFunctions[0] = readFunction;
            // For an empty list the loop below runs zero times, so this is the only reader
            // registered and index 0 is the one column process() expects.
            this.longReadFunctions[0] = (LongReadFunction) readFunction;
            this.columnValueReaders.put(0, this::getLong);
        }

        for (int i = 0; i < columnMappings.size(); i++) {
            ColumnMapping columnMapping = columnMappings.get(i);
            // Dispatch follows the Java representation of the Trino type: primitive boolean,
            // double and long, Slice, and anything else read as an Object; each cast assumes the
            // mapping's read function matches that representation, and a mismatch fails here with
            // a ClassCastException.
            Class<?> javaType = columnMapping.getType().getJavaType();
            ReadFunction readFunction = columnMapping.getReadFunction();
            readFunctions[i] = readFunction;
            if (javaType == boolean.class) {
                booleanReadFunctions[i] = (BooleanReadFunction) readFunction;
                columnValueReaders.put(i, this::getBoolean);
            } else if (javaType == double.class) {
                doubleReadFunctions[i] = (DoubleReadFunction) readFunction;
                columnValueReaders.put(i, this::getDouble);
            } else if (javaType == long.class) {
                longReadFunctions[i] = (LongReadFunction) readFunction;
                columnValueReaders.put(i, this::getLong);
            } else if (javaType == Slice.class) {
                sliceReadFunctions[i] = (SliceReadFunction) readFunction;
                columnValueReaders.put(i, this::getSlice);
            } else {
                objectReadFunctions[i] = (ObjectReadFunction) readFunction;
                columnValueReaders.put(i, this::getObject);
            }
        }
    }

    @Override
    public void process(ResultSet resultSet)
    {
        try {
            ResultSetMetaData metaData = resultSet.getMetaData();
            // Guards the index alignment between the result set and the readers, since a missing
            // index would make get(i) return null; with an empty mapping list the expected count
            // is 1.
            Verify.verify(metaData.getColumnCount() == columnValueReaders.size(),
                    "Result set column count %s does not match column mapping count %s", metaData.getColumnCount(), columnValueReaders.size());
            GpCursorBufferedRowProcessingService rowProcessingService = context.getRowProcessingService();
            // Sum of the per-value estimates of the non-null columns; nulls add nothing.
            long estimatedSize = 0;
            ImmutableList.Builder<ColumnValue> builder = ImmutableList.builderWithExpectedSize(metaData.getColumnCount());
            for (int i = 0; i < metaData.getColumnCount(); i++) {
                // JDBC columns start at one while the arrays and columnValueReaders start at zero, hence i + 1.
                // Nulls are checked before the typed read, so the typed getters never see SQL
                // NULL.
                boolean isNull = readFunctions[i].isNull(resultSet, i + 1);
                if (isNull) {
                    // An empty ColumnValue stands for SQL NULL and keeps the column's position in
                    // the row.
                    builder.add(new ColumnValue());
                }
                else {
                    ColumnValue value = columnValueReaders.get(i).apply(i, resultSet);
                    estimatedSize += value.estimatedSize();
                    builder.add(value);
                }
            }
            AdbConnectorRow row = new AdbConnectorRow(estimatedSize, builder.build());
            // The row is handed off before the counters move, so a failing put leaves both counts
            // unchanged and surfaces through the catch below.
            rowProcessingService.put(row);
            processingDataResult.rowCount().incrementAndGet();
            processingDataResult.estimatedProcessedBytes().addAndGet(row.getEstimatedSize());
        }
        catch (Exception e) {
            // Any failure, including a failed verify and the unchecked exceptions from the typed
            // getters, is logged and rethrown unchecked with the cause kept.
            String errMsg = "Failed to process segment endpoint retrieve data result set: " + e.getMessage();
            log.error(e, errMsg);
            throw new RuntimeException(errMsg, e);
        }
    }

    @Override
    public ProcessingDataResult getResult()
    {
        return processingDataResult;
    }

    /**
     * Like the other typed getters, wraps SQLException in an unchecked exception so the method
     * fits the BiFunction stored in columnValueReaders.
     */
    private ColumnValue getBoolean(final Integer index, final ResultSet rs)
    {
        try {
            return new ColumnValue(Boolean.valueOf(booleanReadFunctions[index].readBoolean(rs, index + 1)),
                    SizeOf.BOOLEAN_INSTANCE_SIZE);
        }
        catch (SQLException e) {
            throw new RuntimeException("Failed to read boolean value from result set", e);
        }
    }

    private ColumnValue getDouble(final Integer index, final ResultSet rs)
    {
        try {
            double value = doubleReadFunctions[index].readDouble(rs, index + 1);
            // The size is computed with SizeOf.sizeOf on a boxed Double.
            return new ColumnValue(Double.valueOf(value), SizeOf.sizeOf(Double.valueOf(value)));
        }
        catch (SQLException e) {
            throw new RuntimeException("Failed to read double value from result set", e);
        }
    }

    private ColumnValue getLong(final Integer index, final ResultSet rs)
    {
        try {
            long value = longReadFunctions[index].readLong(rs, index + 1);
            return new ColumnValue(Long.valueOf(value), SizeOf.LONG_INSTANCE_SIZE);
        }
        catch (SQLException e) {
            throw new RuntimeException("Failed to read long value from result set", e);
        }
    }

    private ColumnValue getSlice(final Integer index, final ResultSet rs)
    {
        try {
            Slice value = sliceReadFunctions[index].readSlice(rs, index + 1);
            // The estimate uses the slice's retained size, so a large text or binary value weighs
            // in proportion to its bytes.
            return new ColumnValue(value, value.getRetainedSize());
        }
        catch (SQLException e) {
            throw new RuntimeException("Failed to read slice value from result set", e);
        }
    }

    private ColumnValue getObject(final Integer index, final ResultSet rs)
    {
        try {
            Object value = objectReadFunctions[index].readObject(rs, index + 1);
            // Any object type is charged a flat long-instance size, whatever its real footprint.
            return new ColumnValue(value, SizeOf.LONG_INSTANCE_SIZE);
        }
        catch (SQLException e) {
            throw new RuntimeException("Failed to read object value from result set", e);
        }
    }
}
