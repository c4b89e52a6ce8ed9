package io.trino.plugin.aerospike.query;

import com.aerospike.client.AerospikeException;
import com.aerospike.client.ResultCode;
import com.aerospike.client.query.KeyRecord;

import io.trino.spi.TrinoException;

import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

import static io.trino.spi.StandardErrorCode.GENERIC_INTERNAL_ERROR;
import static java.util.concurrent.TimeUnit.MILLISECONDS;

/**
 * A bounded queue of records between the client's async callbacks, which put, and one reader,
 * which iterates. close() marks the end of the records; abort() marks a failure, which the
 * reader sees as an exception rather than a short result. Waiting on either side is limited to
 * the timeout: a put that cannot proceed throws, which stops the async command.
 */
public class RecordSet
        implements Iterable<KeyRecord>
{
    private static final KeyRecord END = new KeyRecord(null, null);

    private final BlockingQueue<KeyRecord> queue;
    private final long timeoutMs;
    private volatile boolean aborted;

    public RecordSet(int capacity, long timeoutMs)
    {
        this.queue = new ArrayBlockingQueue<>(capacity);
        this.timeoutMs = timeoutMs;
    }

    public void put(KeyRecord record)
    {
        offer(record);
    }

    public void close()
    {
        offer(END);
    }

    public void abort()
    {
        aborted = true;
        // The reader also checks the flag after each record, so a full queue needs no marker.
        queue.offer(END);
    }

    private void offer(KeyRecord record)
    {
        try {
            if (!queue.offer(record, timeoutMs, MILLISECONDS)) {
                throw new AerospikeException(ResultCode.TIMEOUT, "No reader took a record within " + timeoutMs + " ms");
            }
        }
        catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new AerospikeException(ResultCode.TIMEOUT, "Interrupted while waiting for a reader");
        }
    }

    @Override
    public Iterator<KeyRecord> iterator()
    {
        return new Iterator<>()
        {
            private KeyRecord next;
            private boolean done;

            @Override
            public boolean hasNext()
            {
                if (done) {
                    return false;
                }
                if (next == null) {
                    next = take();
                }
                if (next == END) {
                    done = true;
                    return false;
                }
                return true;
            }

            @Override
            public KeyRecord next()
            {
                if (!hasNext()) {
                    throw new NoSuchElementException();
                }
                KeyRecord record = next;
                next = null;
                return record;
            }
        };
    }

    private KeyRecord take()
    {
        KeyRecord record;
        try {
            record = queue.poll(timeoutMs, MILLISECONDS);
        }
        catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new TrinoException(GENERIC_INTERNAL_ERROR, "Interrupted while reading records", e);
        }
        if (aborted) {
            throw new TrinoException(GENERIC_INTERNAL_ERROR, "Reading records from Aerospike failed");
        }
        if (record == null) {
            throw new TrinoException(GENERIC_INTERNAL_ERROR, "No record arrived from Aerospike within " + timeoutMs + " ms");
        }
        return record;
    }
}
