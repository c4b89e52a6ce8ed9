/*
 * Adapts Aerospike async scan and query callbacks to a RecordSet. Each record is queued, success
 * closes the set, and failure logs and aborts it, so the reader sees either a normal end or an
 * error.
 */
package io.trino.plugin.aerospike.query;

import com.aerospike.client.AerospikeException;
import com.aerospike.client.Key;
import com.aerospike.client.listener.RecordSequenceListener;
import com.aerospike.client.query.KeyRecord;

import io.airlift.log.Logger;

public class QueryRecordSequenceListener
        implements RecordSequenceListener
{
    private static final Logger log = Logger.get(QueryRecordSequenceListener.class);
    private final RecordSet recordSet;

    public QueryRecordSequenceListener(int capacity, long eventLoopTimeoutMs)
    {
        this.recordSet = new RecordSet(capacity, eventLoopTimeoutMs);
    }

    @Override
    public void onRecord(Key key, com.aerospike.client.Record record)
            throws AerospikeException
    {
        // The queue is limited to capacity, and eventLoopTimeoutMs is passed to RecordSet with it.
        recordSet.put(new KeyRecord(key, record));
    }

    @Override
    public void onSuccess()
    {
        recordSet.close();
    }

    @Override
    public void onFailure(AerospikeException exception)
    {
        log.error("Asynchronous command failure " + exception.getMessage());
        recordSet.abort();
    }

    public RecordSet getRecordSet()
    {
        return recordSet;
    }
}
