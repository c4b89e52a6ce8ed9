/*
 * Reads one split's Aerospike records and exposes them row by row as Trino column values. The
 * constructor maps each projected column name to its position, picks a bin filter (name only, or
 * name plus type compatibility when strict schemas are on) and opens either a batch read of the
 * split's primary keys or a secondary-index query. Each advanceNextPosition call takes the next
 * stored record, fills a fresh row from the user key, the digest and the bins, and adds the bins'
 * estimated sizes to the byte count. The typed getters read from that row, so advanceNextPosition
 * must return true before any getter is called.
 */
package io.trino.plugin.aerospike;

import com.aerospike.client.Value;
import com.aerospike.client.query.KeyRecord;
import com.aerospike.client.util.Packer;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.ImmutableSet;

import io.airlift.log.Logger;
import io.airlift.slice.Slice;
import io.airlift.slice.Slices;
import io.trino.plugin.aerospike.config.AerospikeClientConfig;
import io.trino.plugin.aerospike.util.Converter;
import io.trino.spi.connector.ConnectorSession;
import io.trino.spi.connector.RecordCursor;
import io.trino.spi.type.BigintType;
import io.trino.spi.type.IntegerType;
import io.trino.spi.type.TinyintType;
import io.trino.spi.type.Type;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.stream.Collectors;

import org.msgpack.jackson.dataformat.MessagePackFactory;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkState;
import static io.trino.plugin.aerospike.AerospikeSession.getBinType;
import static io.trino.plugin.aerospike.session.AerospikeSessionProperties.getAuthDetails;
import static io.trino.spi.type.BigintType.BIGINT;
import static io.trino.spi.type.BooleanType.BOOLEAN;
import static io.trino.spi.type.DoubleType.DOUBLE;
import static io.trino.spi.type.IntegerType.INTEGER;
import static io.trino.spi.type.TinyintType.TINYINT;
import static java.util.Objects.nonNull;

public class AerospikeRecordCursor
        implements RecordCursor
{
    private static final Logger log = Logger.get(AerospikeRecordCursor.class);
    private final AerospikeSplit split;
    private final ConnectorSession connectorSession;
    private final List<AerospikeColumnHandle> columnHandles;
    private final AerospikeTableHandle tableHandle;
    /**
     * Column name to its index in columnHandles; if two handles share a name, the later index wins
     * because put overwrites.
     */
    private final Map<String, Integer> binIndex;
    /**
     * Running sum of estimated bin sizes over every record returned so far, reported by
     * getCompletedBytes.
     */
    private long totalBytes;
    /**
     * Values of the current row, one slot per column handle; null until the first successful
     * advance and replaced as a whole on each advance.
     */
    private List<Object> fields;
    private final Iterator<KeyRecord> records;
    private final BinQualifier binQualifier;
    private final AerospikeClientConfig config;

    public AerospikeRecordCursor(AerospikeSession session,
                                 ConnectorSession connectorSession,
                                 AerospikeSplit split,
                                 List<AerospikeColumnHandle> columnHandles,
                                 AerospikeTableHandle tableHandle)
    {
        this.connectorSession = connectorSession;
        this.split = split;
        log.debug("Split Partitions: " + this.split.getSplitRange());
        this.columnHandles = columnHandles;
        this.tableHandle = tableHandle;
        this.binIndex = new HashMap<>();

        for (int i = 0; i < columnHandles.size(); i++) {
            binIndex.put(columnHandles.get(i).getName(), i);
        }
        // check if bin should be processed based on Aerospike type to Presto type translation
        if (session.config.getStrictSchemas()) {
            // In strict mode a bin is kept only if its name is projected and its derived type
            // matches the column type by type id, or both are integer types, so a long bin can
            // fill an INTEGER column.
            binQualifier = (binName, value) -> binIndex.containsKey(binName)
                    && relatedTypes(getBinType(value), getType(binIndex.get(binName)));
        }
        else {
            binQualifier = (binName, value) -> binIndex.containsKey(binName);
        }
        config = session.config;
        // Records are requested once, here; the cursor afterwards only walks this iterator.
        records = readRecords(session);
    }

    private Iterator<KeyRecord> readRecords(AerospikeSession session)
    {
        // A split that carries primary keys is read by a batch get on those keys; otherwise it is
        // read by a query that uses the session property sindex_name as the index name.
        if (!split.getPrimaryKeys().isEmpty()) {
            return session.getBatch(getAuthDetails(connectorSession), split, tableHandle).iterator();
        } else {
            return session.query(getAuthDetails(connectorSession), connectorSession.getProperty("sindex_name", String.class), split, tableHandle).iterator();
        }
    }

    @Override
    public long getCompletedBytes()
    {
        return totalBytes;
    }

    @Override
    public long getReadTimeNanos()
    {
        return 0;
    }

    @Override
    public Type getType(int field)
    {
        checkArgument(field < columnHandles.size(), "Invalid field index");
        return columnHandles.get(field).getType();
    }

    @Override
    public boolean advanceNextPosition()
    {
        if (!records.hasNext()) {
            log.info("No more records for iterator, partitions: " + split.getSplitRange());
            return false;
        }

        KeyRecord record = records.next();
        // Keys with no stored record are skipped in a loop, however long their run.
        while (record.record == null) {
            log.info("Record was not found");
            // If the iterator ends while missing records are being skipped, the cursor ends here
            // as well.
            if (!records.hasNext()) {
                return false;
            }
            record = records.next();
        }

        log.info(String.format("Processing key: %s record: %s, bins: %s", record.key, record.record, record.record.bins));

        // Every column starts as null, so a column with no matching key, digest or bin reads as
        // null through isNull.
        fields = new ArrayList<>(Collections.nCopies(columnHandles.size(), null));
        final Set<String> projectedColumns = columnHandles.stream().
                map(outputcolumn -> outputcolumn.getName())
                .collect(Collectors.toSet());

        log.info("Projected columns present in ColumnHandle %s", projectedColumns);

        // The user key fills the configured record-key column only when the key was stored with
        // the record and that column is projected; it still has to pass the bin qualifier.
        if (nonNull(record.key) && nonNull(record.key.userKey)
                && projectedColumns.contains(config.getRecordKeyName())) {
            log.debug("Setting column " + config.getRecordKeyName());
            setBinIfValid(config.getRecordKeyName(), record.key.userKey.getObject());
        }

        if (nonNull(record.key) && nonNull(record.key.digest)
                && projectedColumns.contains(config.getRecordDigestName())) {
            log.debug("Setting column " + config.getRecordDigestName());
            // The digest bytes are stored as a hex string, not as raw bytes.
            String recordDigest = Converter.bytesToHex(record.key.digest);
            setBinIfValid(config.getRecordDigestName(), recordDigest);
        }

        if (nonNull(record.record.bins)) {
            // Bins are applied after the key and digest, so a bin with the same name as either
            // column overwrites that value.
            for (Entry<String, Object> entry : record.record.bins.entrySet()) {
                setBinIfValid(entry.getKey(), entry.getValue());
            }
            // Every bin counts toward the byte total, including bins that are not projected or
            // were rejected by the qualifier.
            totalBytes += record.record.bins.values().stream()
                    .map(Value::get)
                    .map(Value::estimateSize)
                    .mapToInt(Integer::intValue)
                    .sum();
        }

        return true;
    }

    private void setBinIfValid(String binName, Object value)
    {
        // A null value is never written, leaving the slot null; a name missing from binIndex is
        // rejected by the qualifier before binIndex.get runs.
        if (nonNull(value) && binQualifier.isValidBin(binName, value)) {
            fields.set(binIndex.get(binName), value);
        }
    }

    /**
     * Decides whether a named value may fill its column; the constructor picks the rule once.
     */
    @FunctionalInterface
    private interface BinQualifier
    {
        boolean isValidBin(String binName, Object value);
    }

    private boolean relatedTypes(Type t1, Type t2)
    {
        // Types match by equal type id, or when both are among INTEGER, BIGINT and TINYINT.
        return t1.getTypeId().equals(t2.getTypeId()) || (isInteger(t1) && isInteger(t2));
    }

    private boolean isInteger(Type t)
    {
        return t.equals(IntegerType.INTEGER) || t.equals(BigintType.BIGINT) || t.equals(TinyintType.TINYINT);
    }

    @Override
    public boolean getBoolean(int field)
    {
        checkFieldType(field, ImmutableSet.of(BOOLEAN));
        // Values are converted through their string form, so only the text "true" (ignoring case)
        // gives true and anything else gives false.
        return Boolean.parseBoolean(getFieldValue(field).toString());
    }

    @Override
    public long getLong(int field)
    {
        checkFieldType(field, ImmutableSet.of(BIGINT, INTEGER, TINYINT));
        // Parses the string form, so a stored text such as "1.5" throws NumberFormatException.
        return Long.parseLong(getFieldValue(field).toString());
    }

    @Override
    public double getDouble(int field)
    {
        checkFieldType(field, ImmutableSet.of(DOUBLE));
        return Double.parseDouble(getFieldValue(field).toString());
    }

    @Override
    public Slice getSlice(int field)
    {
        String fieldStr = null;
        Object obj = getFieldValue(field);
        // Bytes are returned as they are.
        if (obj instanceof byte[] bytes) {
            return Slices.wrappedBuffer(bytes);
        }
        // Aerospike Value objects are packed to MessagePack and read back as a JSON tree, so a map
        // value becomes its JSON text.
        if (obj instanceof com.aerospike.client.Value) {
            com.aerospike.client.util.Packer p = new Packer();
            ((Value) obj).pack(p);
            try {
                ObjectMapper mapper = new ObjectMapper(new MessagePackFactory());
                //convert to string representation
                JsonNode jsonNode = mapper.readTree(p.toByteArray());
                fieldStr = jsonNode.toString();
            }
            catch (Exception e) {
                // On failure fieldStr stays null and the toString fallback below is used.
                log.error(String.format("Failed to parse %s", obj.getClass().getSimpleName()), e);
            }
        }
        else if (obj instanceof Map || obj instanceof List) {
            try {
                // Plain Java maps and lists are serialized as JSON with a default mapper.
                fieldStr = new ObjectMapper().writeValueAsString(obj);
            }
            catch (JsonProcessingException e) {
                log.error(String.format("Failed to parse %s", obj.getClass().getSimpleName()), e);
            }
        }

        if (fieldStr != null) {
            return Slices.utf8Slice(fieldStr);
        }
        // Strings, other objects and values whose conversion failed come out as their toString
        // text.
        return Slices.utf8Slice(obj.toString());
    }

    @Override
    public Object getObject(int field)
    {
        return getFieldValue(field);
    }

    private Object getFieldValue(int field)
    {
        checkArgument(field < columnHandles.size(), "Invalid field index");
        // fields is null until the first advance, so a read before that throws
        // IllegalStateException.
        checkState(fields != null, "Cursor has not been advanced yet");
        return fields.get(field);
    }

    private void checkFieldType(int field, Set<Type> expectedTypes)
    {
        // Rejects a typed read whose column type is outside the allowed set, for example getLong
        // on a DOUBLE column.
        checkArgument(expectedTypes.contains(getType(field)), "Field %s has unexpected type %s", field, getType(field));
    }

    @Override
    public boolean isNull(int field)
    {
        return getFieldValue(field) == null;
    }

    @Override
    public void close()
    {
    }
}
