/*
 * Holds the connector's catalog properties, which airlift binds through the @Config setters; each
 * setter returns this so calls can chain. The validation annotations sit on the getters and are
 * checked against the bound values, so a missing host list or a count below one fails at startup
 * rather than at query time.
 */
package io.trino.plugin.aerospike.config;

import io.airlift.configuration.Config;
import io.airlift.configuration.ConfigDescription;
import jakarta.validation.constraints.Min;
import jakarta.validation.constraints.NotNull;

import java.util.Locale;

/**
 * Catalog properties of the connector itself: where the cluster is, how sets are read, and the
 * names of the record key, digest and secondary-index pseudo tables.
 */
public class AerospikeClientConfig
{
    private String hostList;
    private boolean strictSchemas;
    /**
     * Names of the key and digest columns; PredicateParserImpl skips domains on either of them, so
     * they never become bin filters.
     */
    private String recordKeyName = "__key";
    private String recordDigestName = "__digest";
    /**
     * The property description says values up to 4096 split by partition ranges and larger ones
     * cut partitions by digest, so the default of 64 takes the first way.
     */
    private int splitNumber = 64;
    private String secondaryIndexTableName = "__sindex";
    /**
     * Going by the property descriptions, the defaults of 5000 records and 60_000 ms mean a split
     * buffers at most 5000 records, and either side waits up to one minute before failing.
     */
    private int recordQueueCapacity = 5000;
    private long eventLoopTimeoutMs = 60_000;
    /**
     * Null by default, in which case SchemaTableDescriptionSupplier reads no description files.
     */
    private String tableDescriptionDir;

    @NotNull
    public String getHostList()
    {
        return hostList;
    }

    @Config("aerospike.hostlist")
    @ConfigDescription("Seed nodes of the cluster, as host[:port][,host[:port]...]")
    public AerospikeClientConfig setHostList(String hostList)
    {
        this.hostList = hostList;
        return this;
    }

    public boolean getStrictSchemas()
    {
        return strictSchemas;
    }

    @Config("aerospike.strict-schemas")
    @ConfigDescription("Read a bin as NULL when its value type does not match the column type")
    public AerospikeClientConfig setStrictSchemas(boolean strictSchemas)
    {
        this.strictSchemas = strictSchemas;
        return this;
    }

    @NotNull
    public String getRecordKeyName()
    {
        return recordKeyName;
    }

    @Config("aerospike.record-key-name")
    @ConfigDescription("Name of the column that holds the record's user key")
    public AerospikeClientConfig setRecordKeyName(String recordKeyName)
    {
        this.recordKeyName = recordKeyName;
        return this;
    }

    @NotNull
    public String getRecordDigestName()
    {
        return recordDigestName;
    }

    @Config("aerospike.record-digest-name")
    @ConfigDescription("Name of the read-only column that holds the record digest as hex text")
    public AerospikeClientConfig setRecordDigestName(String recordDigestName)
    {
        this.recordDigestName = recordDigestName;
        return this;
    }

    @Min(1)
    public int getSplitNumber()
    {
        return splitNumber;
    }

    @Config("aerospike.split-number")
    @ConfigDescription("Splits per set scan: up to 4096 each split reads a range of partitions, above that partitions are cut by digest")
    public AerospikeClientConfig setSplitNumber(int splitNumber)
    {
        this.splitNumber = splitNumber;
        return this;
    }

    @NotNull
    public String getSecondaryIndexTableName()
    {
        return secondaryIndexTableName;
    }

    @Config("aerospike.secondary-index-table-name")
    @ConfigDescription("Name of the table in each schema that lists the secondary indexes of the namespace")
    public AerospikeClientConfig setSecondaryIndexTableName(String secondaryIndexTableName)
    {
        // Lower-cased with Locale.ENGLISH so the result does not depend on the JVM's default
        // locale; for example "__SIndex" is stored as "__sindex". A null passes through unchanged
        // and is then rejected by @NotNull on the getter.
        this.secondaryIndexTableName = secondaryIndexTableName == null ? null : secondaryIndexTableName.toLowerCase(Locale.ENGLISH);
        return this;
    }

    @Min(1)
    public int getRecordQueueCapacity()
    {
        return recordQueueCapacity;
    }

    @Config("aerospike.record-queue-capacity")
    @ConfigDescription("Records buffered per split between the cluster and the reader")
    public AerospikeClientConfig setRecordQueueCapacity(int recordQueueCapacity)
    {
        this.recordQueueCapacity = recordQueueCapacity;
        return this;
    }

    @Min(1)
    public long getEventLoopTimeoutMs()
    {
        return eventLoopTimeoutMs;
    }

    @Config("aerospike.event-loop-timeout-ms")
    @ConfigDescription("Milliseconds to wait for room in, or for a record from, a split's record queue")
    public AerospikeClientConfig setEventLoopTimeoutMs(long eventLoopTimeoutMs)
    {
        this.eventLoopTimeoutMs = eventLoopTimeoutMs;
        return this;
    }

    public String getTableDescriptionDir()
    {
        return tableDescriptionDir;
    }

    @Config("aerospike.table-desc-dir")
    @ConfigDescription("Folder of JSON files that give fixed columns for sets instead of sampled bins")
    public AerospikeClientConfig setTableDescriptionDir(String tableDescriptionDir)
    {
        this.tableDescriptionDir = tableDescriptionDir;
        return this;
    }
}
