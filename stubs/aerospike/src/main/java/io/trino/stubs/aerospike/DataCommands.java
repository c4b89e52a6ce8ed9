/*
 * STAND-IN: not an Aerospike server. Answers, for the Aerospike stand-in (see AerospikeStandIn), the AS_MSG
 * data commands that the Aerospike Java client sends for the connector's calls: single-record writes (put, with
 * the user key stored when the client sends it) and reads, batch reads by key, partition scans and partition
 * queries with a secondary-index range, each with an optional filter expression.
 */
package io.trino.stubs.aerospike;

import io.trino.stubs.aerospike.RecordStore.Particle;
import io.trino.stubs.aerospike.RecordStore.StoredRecord;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;

/**
 * Serves a narrower set of commands than an Aerospike server. Batch entries may only be reads,
 * writes may only set or remove bins or delete the record, and any other command or operation ends
 * as PARAMETER_ERROR. A real server would also run increments, appends, list and map operations,
 * touches and batch writes.
 */
final class DataCommands
{
    private static final int INFO1_READ = 1;
    private static final int INFO1_GET_ALL = 1 << 1;
    private static final int INFO1_BATCH = 1 << 3;
    private static final int INFO1_NOBINDATA = 1 << 5;
    private static final int INFO2_WRITE = 1;
    private static final int INFO2_DELETE = 1 << 1;
    private static final int INFO2_CREATE_ONLY = 1 << 5;
    private static final int INFO3_LAST = 1;
    private static final int INFO3_PARTITION_DONE = 1 << 2;
    private static final int INFO3_UPDATE_ONLY = 1 << 3;
    private static final int INFO3_CREATE_OR_REPLACE = 1 << 4;
    private static final int INFO3_REPLACE_ONLY = 1 << 5;

    private static final int FIELD_NAMESPACE = 0;
    private static final int FIELD_TABLE = 1;
    private static final int FIELD_KEY = 2;
    private static final int FIELD_DIGEST = 4;
    private static final int FIELD_PID_ARRAY = 11;
    private static final int FIELD_DIGEST_ARRAY = 12;
    private static final int FIELD_MAX_RECORDS = 13;
    private static final int FIELD_INDEX_RANGE = 22;
    private static final int FIELD_INDEX_CONTEXT = 23;
    private static final int FIELD_INDEX_TYPE = 26;
    private static final int FIELD_BATCH_INDEX = 41;
    private static final int FIELD_FILTER_EXP = 43;

    private static final int OP_READ = 1;
    private static final int OP_WRITE = 2;

    private static final int BATCH_MSG_READ = 0;
    private static final int BATCH_MSG_REPEAT = 1;

    static final int OK = 0;
    static final int KEY_NOT_FOUND = 2;
    static final int PARAMETER_ERROR = 4;
    static final int KEY_EXISTS = 5;
    static final int INVALID_NAMESPACE = 20;
    static final int FILTERED_OUT = 27;
    static final int NOT_AUTHENTICATED = 80;
    static final int INDEX_NOT_FOUND = 201;

    private static final int GROUP_SIZE = 64 * 1024;

    private final RecordStore store;

    DataCommands(RecordStore store)
    {
        this.store = store;
    }

    void handle(byte[] message, boolean authenticated, OutputStream out)
            throws IOException
    {
        Reply reply = new Reply(out);
        if (!authenticated) {
            reply.last(NOT_AUTHENTICATED);
            return;
        }
        try {
            Request request = new Request(message);
            if ((request.info1 & INFO1_BATCH) != 0) {
                batch(request, reply);
            }
            else if (request.fields.containsKey(FIELD_DIGEST)) {
                single(request, reply);
            }
            else if ((request.info1 & INFO1_READ) != 0 && (request.info2 & INFO2_WRITE) == 0) {
                scan(request, reply);
            }
            else {
                reply.last(PARAMETER_ERROR);
            }
        }
        catch (RuntimeException e) {
            // a command or expression the stand-in does not serve or cannot read
            reply.last(PARAMETER_ERROR);
        }
    }

    private void single(Request request, Reply reply)
            throws IOException
    {
        String namespace = request.text(FIELD_NAMESPACE);
        NavigableMap<byte[], StoredRecord> records = store.records(namespace);
        if (records == null) {
            reply.last(INVALID_NAMESPACE);
            return;
        }
        byte[] digest = request.fields.get(FIELD_DIGEST);
        FilterExpression filter = request.filter();
        if ((request.info2 & INFO2_WRITE) != 0) {
            int[] result = {OK};
            StoredRecord written = records.compute(digest, (key, old) -> {
                result[0] = write(request, digest, old, filter);
                return (result[0] == OK) ? apply(request, digest, old) : old;
            });
            reply.message(0, result[0], (written == null) ? 0 : written.generation(), 0, List.of(), Map.of());
            reply.flush();
            return;
        }
        StoredRecord record = records.get(digest);
        if (record == null) {
            reply.last(KEY_NOT_FOUND);
        }
        else if (filter != null && !filter.matches(record)) {
            reply.last(FILTERED_OUT);
        }
        else {
            reply.message(0, OK, record.generation(), 0, List.of(), selectBins(record, request.info1, request.ops));
            reply.flush();
        }
    }

    // the result of a write on the record as it is now (old, or null when there is none)
    private static int write(Request request, byte[] digest, StoredRecord old, FilterExpression filter)
    {
        if (old != null && filter != null && !filter.matches(old)) {
            return FILTERED_OUT;
        }
        if (old == null && ((request.info2 & INFO2_DELETE) != 0 || (request.info3 & (INFO3_UPDATE_ONLY | INFO3_REPLACE_ONLY)) != 0)) {
            return KEY_NOT_FOUND;
        }
        if (old != null && (request.info2 & INFO2_CREATE_ONLY) != 0) {
            return KEY_EXISTS;
        }
        for (Op op : request.ops) {
            if (op.type() != OP_WRITE) {
                // Any operation other than a plain bin write throws here, so handle answers
                // PARAMETER_ERROR. An Aerospike server would apply add, append, prepend, touch and
                // list or map operations in the same command.
                throw new IllegalArgumentException("operation " + op.type() + " is not served by the stand-in");
            }
        }
        return OK;
    }

    // the record after a write or delete; a record left without bins is removed
    private static StoredRecord apply(Request request, byte[] digest, StoredRecord old)
    {
        if ((request.info2 & INFO2_DELETE) != 0) {
            return null;
        }
        boolean replace = (request.info3 & (INFO3_CREATE_OR_REPLACE | INFO3_REPLACE_ONLY)) != 0;
        Map<String, Particle> bins = new LinkedHashMap<>((old == null || replace) ? Map.of() : old.bins());
        for (Op op : request.ops) {
            if (op.particleType() == RecordStore.PARTICLE_NULL) {
                bins.remove(op.name());
            }
            else {
                bins.put(op.name(), new Particle(op.particleType(), op.value()));
            }
        }
        if (bins.isEmpty()) {
            return null;
        }
        byte[] userKey = request.fields.containsKey(FIELD_KEY) ? request.fields.get(FIELD_KEY) : (old == null) ? null : old.userKey();
        String setName = request.fields.containsKey(FIELD_TABLE) ? request.text(FIELD_TABLE) : null;
        return new StoredRecord(digest, setName, userKey, bins, (old == null) ? 1 : old.generation() + 1);
    }

    private void batch(Request request, Reply reply)
            throws IOException
    {
        FilterExpression filter = request.filter();
        ByteBuffer buffer = ByteBuffer.wrap(request.fields.get(FIELD_BATCH_INDEX));
        int count = buffer.getInt();
        buffer.get(); // allow inline
        Request entry = null;
        for (int i = 0; i < count; i++) {
            int index = buffer.getInt();
            byte[] digest = new byte[20];
            buffer.get(digest);
            int kind = buffer.get();
            if (kind == BATCH_MSG_READ) {
                int readAttr = buffer.get() & 0xFF;
                int fieldCount = buffer.getShort() & 0xFFFF;
                int opCount = buffer.getShort() & 0xFFFF;
                entry = new Request(readAttr, buffer, fieldCount, opCount);
            }
            else if (kind != BATCH_MSG_REPEAT || entry == null) {
                // Batch write, delete and UDF entries are refused here, which ends the whole batch
                // as PARAMETER_ERROR. An Aerospike server answers those entries too.
                throw new IllegalArgumentException("batch entry kind " + kind + " is not served by the stand-in");
            }
            NavigableMap<byte[], StoredRecord> records = store.records(entry.text(FIELD_NAMESPACE));
            StoredRecord record = (records == null) ? null : records.get(digest);
            if (records == null) {
                reply.message(0, INVALID_NAMESPACE, 0, index, List.of(), Map.of());
            }
            else if (record == null) {
                reply.message(0, KEY_NOT_FOUND, 0, index, List.of(), Map.of());
            }
            else if (filter != null && !filter.matches(record)) {
                reply.message(0, FILTERED_OUT, 0, index, List.of(), Map.of());
            }
            else {
                reply.message(0, OK, record.generation(), index, List.of(), selectBins(record, entry.info1, entry.ops));
            }
        }
        reply.last(OK);
    }

    private void scan(Request request, Reply reply)
            throws IOException
    {
        String namespace = request.text(FIELD_NAMESPACE);
        String set = request.fields.containsKey(FIELD_TABLE) ? request.text(FIELD_TABLE) : null;
        NavigableMap<byte[], StoredRecord> records = store.records(namespace);
        if (records == null) {
            reply.last(INVALID_NAMESPACE);
            return;
        }
        FilterExpression filter = request.filter();
        IndexRange range = request.fields.containsKey(FIELD_INDEX_RANGE) ? new IndexRange(request.fields.get(FIELD_INDEX_RANGE)) : null;
        if (range != null) {
            byte[] indexType = request.fields.get(FIELD_INDEX_TYPE);
            boolean collection = (indexType != null && indexType[0] != 0) || request.fields.containsKey(FIELD_INDEX_CONTEXT);
            // A query on a list, map-key or map-value index is answered INDEX_NOT_FOUND, even when
            // a matching index is registered. An Aerospike server runs such queries over
            // collection indexes.
            if (collection || store.findIndex(namespace, set, range.bin, range.particleType) == null) {
                reply.last(INDEX_NOT_FOUND);
                return;
            }
        }
        long maxRecords = request.fields.containsKey(FIELD_MAX_RECORDS) ? ByteBuffer.wrap(request.fields.get(FIELD_MAX_RECORDS)).getLong() : 0;

        // whole partitions, then partitions resumed after a digest; with neither, the whole namespace
        List<Integer> partitions = new ArrayList<>();
        List<byte[]> resumeAfter = new ArrayList<>();
        byte[] pids = request.fields.get(FIELD_PID_ARRAY);
        byte[] digests = request.fields.get(FIELD_DIGEST_ARRAY);
        for (int i = 0; pids != null && i + 1 < pids.length; i += 2) {
            partitions.add((pids[i] & 0xFF) | (pids[i + 1] & 0xFF) << 8);
            resumeAfter.add(null);
        }
        for (int i = 0; digests != null && i + 20 <= digests.length; i += 20) {
            byte[] digest = Arrays.copyOfRange(digests, i, i + 20);
            partitions.add(RecordStore.partitionId(digest));
            resumeAfter.add(digest);
        }
        if (pids == null && digests == null) {
            for (int i = 0; i < RecordStore.PARTITIONS; i++) {
                partitions.add(i);
                resumeAfter.add(null);
            }
        }

        long sent = 0;
        for (int i = 0; i < partitions.size(); i++) {
            for (StoredRecord record : RecordStore.partition(records, partitions.get(i), resumeAfter.get(i))) {
                if ((set != null && !set.equals(record.setName())) || (range != null && !range.matches(record)) || (filter != null && !filter.matches(record))) {
                    continue;
                }
                reply.message(0, OK, record.generation(), 0, keyFields(namespace, record), selectBins(record, request.info1, request.ops));
                sent++;
                if (maxRecords > 0 && sent >= maxRecords) {
                    // the partition may hold more records, so it is not reported done
                    reply.last(OK);
                    return;
                }
            }
            // the partition id travels in the generation field
            reply.message(INFO3_PARTITION_DONE, OK, partitions.get(i), 0, List.of(), Map.of());
        }
        reply.last(OK);
    }

    private static List<byte[]> keyFields(String namespace, StoredRecord record)
    {
        List<byte[]> fields = new ArrayList<>();
        fields.add(field(FIELD_DIGEST, record.digest()));
        fields.add(field(FIELD_NAMESPACE, namespace.getBytes(StandardCharsets.UTF_8)));
        if (record.setName() != null) {
            fields.add(field(FIELD_TABLE, record.setName().getBytes(StandardCharsets.UTF_8)));
        }
        if (record.userKey() != null) {
            fields.add(field(FIELD_KEY, record.userKey()));
        }
        return fields;
    }

    private static byte[] field(int type, byte[] data)
    {
        byte[] field = new byte[data.length + 1];
        field[0] = (byte) type;
        System.arraycopy(data, 0, field, 1, data.length);
        return field;
    }

    // the bins a read asks for: none, the named ones, or all of them
    private static Map<String, Particle> selectBins(StoredRecord record, int info1, List<Op> ops)
    {
        if ((info1 & INFO1_NOBINDATA) != 0) {
            return Map.of();
        }
        List<String> names = ops.stream().filter(op -> op.type() == OP_READ && !op.name().isEmpty()).map(Op::name).toList();
        if ((info1 & INFO1_GET_ALL) != 0 || names.isEmpty()) {
            return record.bins();
        }
        Map<String, Particle> bins = new LinkedHashMap<>();
        for (String name : names) {
            Particle particle = record.bins().get(name);
            if (particle != null) {
                bins.put(name, particle);
            }
        }
        return bins;
    }

    record Op(int type, int particleType, String name, byte[] value) {}

    private static final class Request
    {
        final int info1;
        final int info2;
        final int info3;
        final Map<Integer, byte[]> fields = new HashMap<>();
        final List<Op> ops = new ArrayList<>();

        Request(byte[] message)
        {
            ByteBuffer buffer = ByteBuffer.wrap(message);
            this.info1 = message[1] & 0xFF;
            this.info2 = message[2] & 0xFF;
            this.info3 = message[3] & 0xFF;
            int fieldCount = buffer.getShort(18) & 0xFFFF;
            int opCount = buffer.getShort(20) & 0xFFFF;
            buffer.position(message[0] & 0xFF);
            read(buffer, fieldCount, opCount);
        }

        // an entry of a batch read
        Request(int info1, ByteBuffer buffer, int fieldCount, int opCount)
        {
            this.info1 = info1;
            this.info2 = 0;
            this.info3 = 0;
            read(buffer, fieldCount, opCount);
        }

        private void read(ByteBuffer buffer, int fieldCount, int opCount)
        {
            for (int i = 0; i < fieldCount; i++) {
                int length = buffer.getInt();
                int type = buffer.get() & 0xFF;
                byte[] data = new byte[length - 1];
                buffer.get(data);
                fields.put(type, data);
            }
            for (int i = 0; i < opCount; i++) {
                int size = buffer.getInt();
                int type = buffer.get() & 0xFF;
                int particleType = buffer.get() & 0xFF;
                buffer.get(); // version
                byte[] name = new byte[buffer.get() & 0xFF];
                buffer.get(name);
                byte[] value = new byte[size - 4 - name.length];
                buffer.get(value);
                ops.add(new Op(type, particleType, new String(name, StandardCharsets.UTF_8), value));
            }
        }

        String text(int field)
        {
            byte[] data = fields.get(field);
            return (data == null) ? null : new String(data, StandardCharsets.UTF_8);
        }

        FilterExpression filter()
        {
            byte[] packed = fields.get(FIELD_FILTER_EXP);
            return (packed == null) ? null : new FilterExpression(packed);
        }
    }

    /**
     * The one secondary-index range of a query: bin, particle type, begin and end (equal for an equality).
     */
    private static final class IndexRange
    {
        final String bin;
        final int particleType;
        final byte[] begin;
        final byte[] end;

        IndexRange(byte[] data)
        {
            ByteBuffer buffer = ByteBuffer.wrap(data);
            if (buffer.get() != 1) {
                throw new IllegalArgumentException("the stand-in serves queries with one index range");
            }
            byte[] name = new byte[buffer.get() & 0xFF];
            buffer.get(name);
            this.bin = new String(name, StandardCharsets.UTF_8);
            this.particleType = buffer.get() & 0xFF;
            this.begin = new byte[buffer.getInt()];
            buffer.get(begin);
            this.end = new byte[buffer.getInt()];
            buffer.get(end);
        }

        boolean matches(StoredRecord record)
        {
            Particle particle = record.bins().get(bin);
            if (particle == null || particle.type() != particleType) {
                return false;
            }
            if (particleType == RecordStore.PARTICLE_INTEGER) {
                long value = (Long) particle.value();
                return value >= RecordStore.bigEndian(begin, 0, begin.length) && value <= RecordStore.bigEndian(end, 0, end.length);
            }
            return Arrays.equals(particle.bytes(), begin);
        }
    }

    /**
     * Replies, grouped into proto messages of type AS_MSG: records, partition-done markers and the last marker.
     */
    private static final class Reply
    {
        private final OutputStream out;
        private final ByteArrayOutputStream group = new ByteArrayOutputStream();
        private final DataOutputStream data = new DataOutputStream(group);

        Reply(OutputStream out)
        {
            this.out = out;
        }

        void message(int info3, int result, int generation, int batchIndex, List<byte[]> fields, Map<String, Particle> bins)
                throws IOException
        {
            data.writeByte(22);
            data.writeByte(0);
            data.writeByte(0);
            data.writeByte(info3);
            data.writeByte(0);
            data.writeByte(result);
            data.writeInt(generation);
            // Every record is reported as never expiring, because Request reads no TTL from the
            // command header and nothing stores one. An Aerospike server keeps each write's TTL
            // and returns the record's void time in this field.
            data.writeInt(0); // record expiration: never
            data.writeInt(batchIndex);
            data.writeShort(fields.size());
            data.writeShort(bins.size());
            for (byte[] field : fields) {
                data.writeInt(field.length);
                data.write(field);
            }
            for (Map.Entry<String, Particle> bin : bins.entrySet()) {
                byte[] name = bin.getKey().getBytes(StandardCharsets.UTF_8);
                byte[] value = bin.getValue().bytes();
                data.writeInt(4 + name.length + value.length);
                data.writeByte(OP_READ);
                data.writeByte(bin.getValue().type());
                data.writeByte(0);
                data.writeByte(name.length);
                data.write(name);
                data.write(value);
            }
            if (group.size() >= GROUP_SIZE) {
                flush();
            }
        }

        void last(int result)
                throws IOException
        {
            message(INFO3_LAST, result, 0, 0, List.of(), Map.of());
            flush();
        }

        void flush()
                throws IOException
        {
            if (group.size() > 0) {
                AerospikeStandIn.writeProto(out, AerospikeStandIn.TYPE_MESSAGE, group.toByteArray());
                group.reset();
            }
        }
    }
}
