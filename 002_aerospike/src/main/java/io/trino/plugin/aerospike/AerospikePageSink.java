/*
 * Writes incoming Trino pages to Aerospike. For each row, the configured record-key column becomes
 * the key, every other column except the digest column becomes a bin, and the row is staged in an
 * `InsertHandler`. A whole page is then sent in one `session.put` call. Values are converted by
 * column type. JSON text becomes an Aerospike map or list. `finish` returns no fragments and
 * `abort` does nothing, so all writing happens inside `appendPage`.
 */
package io.trino.plugin.aerospike;

import com.aerospike.client.Bin;
import com.aerospike.client.Value;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.ImmutableList;
import com.google.common.primitives.Shorts;
import com.google.common.primitives.SignedBytes;

import io.airlift.log.Logger;
import io.airlift.slice.Slice;
import io.trino.spi.Page;
import io.trino.spi.StandardErrorCode;
import io.trino.spi.TrinoException;
import io.trino.spi.block.Block;
import io.trino.spi.connector.ConnectorPageSink;
import io.trino.spi.connector.ConnectorSession;
import io.trino.spi.connector.SchemaTableName;
import io.trino.spi.type.Type;
import io.trino.spi.type.VarcharType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import static io.trino.plugin.aerospike.session.AerospikeSessionProperties.getAuthDetails;
import static io.trino.spi.type.BigintType.BIGINT;
import static io.trino.spi.type.BooleanType.BOOLEAN;
import static io.trino.spi.type.DoubleType.DOUBLE;
import static io.trino.spi.type.IntegerType.INTEGER;
import static io.trino.spi.type.RealType.REAL;
import static io.trino.spi.type.SmallintType.SMALLINT;
import static io.trino.spi.type.TinyintType.TINYINT;
import static io.trino.spi.type.VarbinaryType.VARBINARY;
import static java.lang.Float.intBitsToFloat;
import static java.lang.Math.toIntExact;

public class AerospikePageSink implements ConnectorPageSink {

    private static final Logger log = Logger.get(AerospikePageSink.class);

    private final AerospikeSession session;
    private final ConnectorSession connectorSession;
    private final SchemaTableName schemaTableName;
    /**
     * Positional: page channel i is described by `columnHandles.get(i)`, for both the name and the
     * type.
     */
    private final List<AerospikeColumnHandle> columnHandles;

    public AerospikePageSink(AerospikeSession session,
                             ConnectorSession connectorSession,
                             SchemaTableName schemaTableName,
                             List<AerospikeColumnHandle> columnHandles) {
        this.session = session;
        this.connectorSession = connectorSession;
        this.schemaTableName = schemaTableName;
        this.columnHandles = columnHandles;
    }

    @Override
    public CompletableFuture<?> appendPage(Page page) {
        // A fresh handler per page, so the returned future covers exactly this page's records.
        InsertHandler handler = new InsertHandler();

        for (int position = 0; position < page.getPositionCount(); position++) {
            List<Bin> bins = new ArrayList<>(columnHandles.size());
            // Stays null when no column carries the configured record key name; that null key is
            // staged as is.
            Value key = null;
            for (int channel = 0; channel < page.getChannelCount(); channel++) {
                String name = columnHandles.get(channel).getName();
                if (name.equals(session.config.getRecordKeyName())) {
                    key = buildValue(page, position, channel);
                } else if (name.equals(session.config.getRecordDigestName())) {
                    Value digest = buildValue(page, position, channel);
                    // A digest column may appear only with NULL values. A non-null value throws
                    // before `insert` runs, so none of this page's records are written.
                    if (digest != Value.NULL) {
                        throw new TrinoException(StandardErrorCode.INVALID_COLUMN_REFERENCE,
                                "Forbidden digest reference in the INSERT query");
                    }
                } else {
                    bins.add(new Bin(name, buildValue(page, position, channel)));
                }
            }
            // Records are held in a `HashMap` by key, so when two rows in one page have equal
            // keys, the later row replaces the earlier one.
            handler.addRecord(key, bins);
        }

        return handler.insert();
    }

    /**
     * The null check comes first, so a SQL NULL of any type, including an unsupported one, becomes
     * `Value.NULL`. Otherwise the column type selects the conversion, and any type not listed
     * throws NOT_SUPPORTED.
     */
    private Value buildValue(Page page, int position, int channel) {
        Block b = page.getBlock(channel);
        Type type = columnHandles.get(channel).getType();
        Value value;

        if (b.isNull(position)) {
            value = Value.NULL;
        } else if (BOOLEAN.equals(type)) {
            value = Value.get(BOOLEAN.getBoolean(b, position));
        } else if (BIGINT.equals(type)) {
            value = Value.get(BIGINT.getLong(b, position));
        } else if (INTEGER.equals(type)) {
            // The narrow integer types are stored widened in a long. `toIntExact` and
            // `checkedCast` throw rather than truncate if a value falls outside the target range.
            value = Value.get(toIntExact(INTEGER.getLong(b, position)));
        } else if (SMALLINT.equals(type)) {
            value = Value.get(Shorts.checkedCast(SMALLINT.getLong(b, position)));
        } else if (TINYINT.equals(type)) {
            value = Value.get(SignedBytes.checkedCast(TINYINT.getLong(b, position)));
        } else if (DOUBLE.equals(type)) {
            value = Value.get(DOUBLE.getDouble(b, position));
        } else if (REAL.equals(type)) {
            // REAL values are stored as float bits in a long. For example, 1065353216 (0x3F800000)
            // passes `toIntExact` unchanged and `intBitsToFloat` yields 1.0f.
            value = Value.get(intBitsToFloat(toIntExact(REAL.getLong(b, position))));
        } else if (type instanceof VarcharType) {
            value = Value.get(type.getSlice(b, position).toStringUtf8());
        } else if (VARBINARY.equals(type)) {
            value = Value.get(type.getSlice(b, position).getBytes());
        } else if (type.getDisplayName().equals("json")) {
            value = this.buildJsonValue(type.getSlice(b, position).toStringUtf8());
        } else {
            throw new TrinoException(StandardErrorCode.NOT_SUPPORTED,
                    "Unsupported column type: " + type.getDisplayName());
        }

        return value;
    }

    /**
     * First tries to parse the text as a JSON object into a `Map`. On any exception it retries as
     * a JSON array into a `List`. Text that parses as neither ends in INVALID_COLUMN_PROPERTY.
     */
    private Value buildJsonValue(String json)
    {
        ObjectMapper mapper = new ObjectMapper();

        Value value;

        try {
            Map<?, ?> jsonMap = mapper.readValue(json, Map.class);
            value = Value.get(jsonMap);
        } catch (Exception e) {
            try {
                List<?> jsonList = mapper.readValue(json, List.class);
                value = Value.get(jsonList);
            } catch (Exception er) {
                throw new TrinoException(StandardErrorCode.INVALID_COLUMN_PROPERTY,
                        "Invalid JSON value");
            }
        }

        return value;
    }

    /**
     * Nothing is left to flush here, since each page is already sent in `appendPage`, and no
     * commit fragments are produced.
     */
    @Override
    public CompletableFuture<Collection<Slice>> finish() {
        return CompletableFuture.completedFuture(ImmutableList.of());
    }

    @Override
    public void abort() {
    }

    /**
     * Collects one page's key-to-bins pairs, then hands them to the session as a single batch.
     */
    private class InsertHandler {

        private final Map<Value, List<Bin>> records = new HashMap<>();

        void addRecord(Value key, List<Bin> bins) {
            records.put(key, bins);
        }

        CompletableFuture<Integer> insert() {
            log.info("Trying to insert %d records.", records.size());

            // The future completes with the count that `session.put` reports, logged on success.
            // Failures propagate through the future without the success log.
            return session.put(getAuthDetails(connectorSession), schemaTableName, records)
                    .thenApply(n -> {
                        log.info("Successfully inserted %d records.", n);
                        return n;
                    });
        }
    }
}
