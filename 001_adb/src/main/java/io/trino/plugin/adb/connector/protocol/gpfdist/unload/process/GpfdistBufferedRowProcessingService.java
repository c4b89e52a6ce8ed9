/*
 * Bounded hand-off of decoded rows between producers calling put and a consumer calling take,
 * guarded by one ReentrantLock with two conditions. put waits on isFullCondition while the
 * buffered byte estimate is at or above the configured limit. take waits on
 * isReadyForTransferCondition until a segment processor is registered and a row is queued. A stop
 * flag makes both wait loops exit once their thread runs again; stop wakes only takers, while
 * clear wakes both sides. Buffered bytes are tracked in currentBufferSize under the lock and also
 * in usedBufferedRowsMemory, a shared atomic that ReadContext exposes.
 */
package io.trino.plugin.adb.connector.protocol.gpfdist.unload.process;

import io.trino.plugin.adb.AdbPluginConfig;
import io.trino.plugin.adb.connector.protocol.gpfdist.ConnectorRow;
import io.trino.plugin.adb.connector.protocol.gpfdist.unload.RowProcessingService;

import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class GpfdistBufferedRowProcessingService
        implements RowProcessingService
{
    /**
     * A plain LinkedList: put, take and clear touch it only while holding lock.
     */
    private final Queue<ConnectorRow> rowsQueue;
    private final AtomicLong usedBufferedRowsMemory;
    private final AtomicBoolean isStopped;
    /**
     * Filled by other code through getSegmentDataProcessors; take keeps waiting while it is empty.
     */
    private final Map<Integer, GpfdistSegmentRequestProcessor> segmentDataProcessors;
    /**
     * Read once from the plugin's read buffer size, converted to bytes.
     */
    private final long maxByteBufferSize;
    private final Lock lock;
    private final Condition isFullCondition;
    private final Condition isReadyForTransferCondition;
    private Throwable processingError;
    /**
     * Estimated bytes of the rows currently queued, changed only while holding lock.
     */
    private long currentBufferSize;

    public GpfdistBufferedRowProcessingService(AdbPluginConfig pluginConfig)
    {
        this.rowsQueue = new LinkedList<>();
        this.usedBufferedRowsMemory = new AtomicLong(0);
        this.isStopped = new AtomicBoolean(false);
        this.segmentDataProcessors = new ConcurrentHashMap<>();
        this.maxByteBufferSize = pluginConfig.getReadBufferSize().toBytes();
        this.lock = new ReentrantLock();
        this.isFullCondition = this.lock.newCondition();
        this.isReadyForTransferCondition = this.lock.newCondition();
    }

    @Override
    public void put(ConnectorRow row)
    {
        lock.lock();
        try {
            // The limit is checked before adding, so the buffer can overshoot by one row. For
            // example, with a limit of 100 and a size of 90, a 30-byte row is accepted and the
            // size becomes 120. A stopped service does not wait.
            while (isFull() && !isStopped.get()) {
                try {
                    isFullCondition.await();
                }
                catch (InterruptedException ex) {
                    throw new RuntimeException(ex);
                }
            }
            // A stopped service, whose transfer ended or whose reader closed, takes no more rows.
            if (isStopped.get()) {
                return;
            }

            rowsQueue.add(row);
            currentBufferSize += row.getEstimatedSize();
            usedBufferedRowsMemory.addAndGet(row.getEstimatedSize());
            isReadyForTransferCondition.signalAll();
        }
        finally {
            lock.unlock();
        }
    }

    @Override
    public ConnectorRow take()
    {
        lock.lock();
        try {
            // The condition is re-checked after every wake-up, because signalAll wakes every
            // waiter and another taker may already have removed the row.
            while (isNotReady()) {
                try {
                    isReadyForTransferCondition.await();
                }
                catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
            }

            // After a stop the queue may drain to empty, and poll then returns null, which is what
            // the caller receives.
            ConnectorRow element = rowsQueue.poll();

            if (element != null) {
                currentBufferSize -= element.getEstimatedSize();
            }

            // Taking frees buffer space, so blocked producers are woken to re-check isFull.
            isFullCondition.signalAll();

            return element;
        }
        finally {
            lock.unlock();
        }
    }

    @Override
    public boolean isEmpty()
    {
        return rowsQueue.isEmpty();
    }

    @Override
    public void stop()
    {
        lock.lock();
        try {
            stopInternal();
        }
        finally {
            lock.unlock();
        }
    }

    @Override
    public void stopExceptionally(Throwable error)
    {
        lock.lock();
        try {
            // The error is stored under the same lock as the flag, so a taker that wakes and
            // reacquires the lock sees both.
            stopInternal();
            processingError = error;
        }
        finally {
            lock.unlock();
        }
    }

    private void stopInternal()
    {
        isStopped.set(true);
        isReadyForTransferCondition.signalAll();
    }

    @Override
    public void clear()
    {
        lock.lock();
        try {
            // The reader is gone: the service stops, the cleared rows leave the memory count, and
            // a producer blocked in put wakes.
            stopInternal();
            usedBufferedRowsMemory.addAndGet(-currentBufferSize);
            currentBufferSize = 0;
            isFullCondition.signalAll();
            segmentDataProcessors.clear();
            rowsQueue.clear();
        }
        finally {
            lock.unlock();
        }
    }

    /**
     * Example: with rows queued but no processor registered, take still waits; once stopped, it
     * never waits, whatever the queue holds.
     */
    private boolean isNotReady()
    {
        return !isStopped.get()
                && (segmentDataProcessors.isEmpty() || isEmpty());
    }

    /**
     * With a limit of 100 bytes, a size of exactly 100 already counts as full.
     */
    private boolean isFull()
    {
        return currentBufferSize >= maxByteBufferSize;
    }

    public AtomicLong getUsedBufferedRowsMemory()
    {
        return usedBufferedRowsMemory;
    }

    public AtomicBoolean getIsStopped()
    {
        return isStopped;
    }

    public Map<Integer, GpfdistSegmentRequestProcessor> getSegmentDataProcessors()
    {
        return segmentDataProcessors;
    }

    public Throwable getProcessingError()
    {
        return processingError;
    }
}
