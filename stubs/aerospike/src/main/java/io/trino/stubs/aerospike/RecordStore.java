/*
 * STAND-IN: not an Aerospike server. The in-memory records and secondary indexes of the Aerospike stand-in
 * (see AerospikeStandIn): records per namespace, ordered by partition and digest, with their set, stored user
 * key and bins.
 */
package io.trino.stubs.aerospike;

import com.aerospike.client.cluster.Partition;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Set;
import java.util.concurrent.ConcurrentSkipListMap;

final class RecordStore
{
    static final int PARTITIONS = 4096;

    static final int PARTICLE_NULL = 0;
    static final int PARTICLE_INTEGER = 1;
    static final int PARTICLE_DOUBLE = 2;
    static final int PARTICLE_STRING = 3;
    static final int PARTICLE_BLOB = 4;
    static final int PARTICLE_BOOL = 17;

    // the index types the stand-in serves, with the bin particle type each one indexes
    private static final Map<String, Integer> INDEX_TYPES = Map.of("NUMERIC", PARTICLE_INTEGER, "STRING", PARTICLE_STRING, "BLOB", PARTICLE_BLOB);

    private final Map<String, NavigableMap<byte[], StoredRecord>> namespaces = new LinkedHashMap<>();
    private final Map<String, SecondaryIndex> indexes = new ConcurrentSkipListMap<>();

    RecordStore(List<String> namespaceNames)
    {
        for (String name : namespaceNames) {
            namespaces.put(name, new ConcurrentSkipListMap<>(RecordStore::compareDigests));
        }
    }

    List<String> getNamespaces()
    {
        return List.copyOf(namespaces.keySet());
    }

    /**
     * The records of a namespace in partition and digest order, or null for an unknown namespace.
     */
    NavigableMap<byte[], StoredRecord> records(String namespace)
    {
        return namespaces.get(namespace);
    }

    /**
     * The records of one partition, after the given digest when one is given (a resumed scan).
     */
    static Iterable<StoredRecord> partition(NavigableMap<byte[], StoredRecord> records, int partitionId, byte[] after)
    {
        NavigableMap<byte[], StoredRecord> tail = (after == null) ? records.tailMap(lowestDigest(partitionId), true) : records.tailMap(after, false);
        if (partitionId + 1 < PARTITIONS) {
            tail = tail.headMap(lowestDigest(partitionId + 1), false);
        }
        return tail.values();
    }

    static int partitionId(byte[] digest)
    {
        return Partition.getPartitionId(digest);
    }

    // the partition id comes from the first two digest bytes, so the smallest digest of a partition has those
    // two bytes and zeros after them
    private static byte[] lowestDigest(int partitionId)
    {
        byte[] digest = new byte[20];
        digest[0] = (byte) partitionId;
        digest[1] = (byte) (partitionId >> 8);
        return digest;
    }

    private static int compareDigests(byte[] left, byte[] right)
    {
        int result = Integer.compare(partitionId(left), partitionId(right));
        return (result != 0) ? result : Arrays.compareUnsigned(left, right);
    }

    Map<String, Long> countBySet(String namespace)
    {
        Map<String, Long> counts = new LinkedHashMap<>();
        for (StoredRecord record : namespaces.get(namespace).values()) {
            if (record.setName() != null) {
                counts.merge(record.setName(), 1L, Long::sum);
            }
        }
        return counts;
    }

    synchronized String createIndex(String namespace, String set, String indexName, String bin, String type)
    {
        if (!namespaces.containsKey(namespace)) {
            return "FAIL:20:namespace not found";
        }
        if (indexName == null || bin == null || type == null || !INDEX_TYPES.containsKey(type.toUpperCase(Locale.ENGLISH))) {
            return "FAIL:4:the stand-in needs indexname, a bin and a type NUMERIC, STRING or BLOB";
        }
        String key = indexKey(namespace, indexName);
        if (indexes.containsKey(key)) {
            return "FAIL:200:index already exists";
        }
        indexes.put(key, new SecondaryIndex(namespace, set, indexName, bin, type.toUpperCase(Locale.ENGLISH)));
        return "OK";
    }

    boolean dropIndex(String namespace, String indexName)
    {
        return indexes.remove(indexKey(namespace, indexName)) != null;
    }

    SecondaryIndex getIndex(String namespace, String indexName)
    {
        return indexes.get(indexKey(namespace, indexName));
    }

    List<SecondaryIndex> listIndexes(String namespace)
    {
        List<SecondaryIndex> list = new ArrayList<>();
        for (SecondaryIndex index : indexes.values()) {
            if (namespace == null || index.namespace().equals(namespace)) {
                list.add(index);
            }
        }
        return list;
    }

    /**
     * The index a query on this namespace, set and bin with a range of this particle type runs on, or null.
     */
    SecondaryIndex findIndex(String namespace, String set, String bin, int particleType)
    {
        for (SecondaryIndex index : indexes.values()) {
            if (index.namespace().equals(namespace) && index.bin().equals(bin) && index.particleType() == particleType
                    && (index.set() == null || index.set().equals(set))) {
                return index;
            }
        }
        return null;
    }

    /**
     * Entries of an index (records of its set holding its bin with its type) and entries per distinct value.
     */
    long[] indexStatistics(SecondaryIndex index)
    {
        long entries = 0;
        Set<Object> values = new HashSet<>();
        for (StoredRecord record : namespaces.get(index.namespace()).values()) {
            Particle particle = record.bins().get(index.bin());
            if ((index.set() == null || index.set().equals(record.setName())) && particle != null && particle.type() == index.particleType()) {
                entries++;
                values.add(particle.value() instanceof byte[] bytes ? ByteBuffer.wrap(bytes) : particle.value());
            }
        }
        long perValue = values.isEmpty() ? 0 : (entries + values.size() - 1) / values.size();
        return new long[] {entries, perValue};
    }

    private static String indexKey(String namespace, String indexName)
    {
        return namespace + '\0' + indexName;
    }

    record SecondaryIndex(String namespace, String set, String name, String bin, String type)
    {
        int particleType()
        {
            return INDEX_TYPES.get(type);
        }
    }

    record StoredRecord(byte[] digest, String setName, byte[] userKey, Map<String, Particle> bins, int generation)
    {
        StoredRecord
        {
            bins = Collections.unmodifiableMap(bins);
        }
    }

    /**
     * A bin value as the client sends it: particle type and particle bytes.
     */
    record Particle(int type, byte[] bytes)
    {
        /**
         * Integer, double, string, blob (as byte[]) and boolean particles as Java values; other types (lists,
         * maps, GeoJSON, HLL) as this particle.
         */
        Object value()
        {
            return switch (type) {
                case PARTICLE_INTEGER -> bigEndian(bytes, 0, bytes.length);
                case PARTICLE_DOUBLE -> Double.longBitsToDouble(bigEndian(bytes, 0, bytes.length));
                case PARTICLE_STRING -> new String(bytes, StandardCharsets.UTF_8);
                case PARTICLE_BLOB -> bytes;
                case PARTICLE_BOOL -> bytes.length > 0 && bytes[0] != 0;
                default -> this;
            };
        }
    }

    static long bigEndian(byte[] bytes, int offset, int length)
    {
        long value = 0;
        for (int i = offset; i < offset + length; i++) {
            value = (value << 8) | (bytes[i] & 0xFF);
        }
        return value;
    }
}
