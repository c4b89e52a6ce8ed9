package io.trino.plugin.adb.connector.cursor.process;

import io.trino.plugin.adb.AdbPluginConfig;
import io.trino.plugin.adb.connector.protocol.gpfdist.ConnectorRow;
import io.trino.plugin.adb.connector.protocol.gpfdist.unload.RowProcessingService;

import java.util.LinkedList;
import java.util.Queue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

// Thread safe
public class GpCursorBufferedRowProcessingService implements RowProcessingService {
    /**
     * The queue has no bound of its own. The byte limit is kept by put waiting on isFullCondition,
     * and all access goes through lock.
     */
    private final Queue<ConnectorRow> rowsQueue = new LinkedList<>();
    /**
     * Increased by put and decreased by clear for the rows it drops. The record cursor subtracts
     * each row's size after taking it, so the value tracks bytes buffered but not yet handed over.
     */
    private final AtomicLong usedBufferedRowsMemory = new AtomicLong(0L);
    private final AtomicBoolean isStopped = new AtomicBoolean(false);
    private final Condition isFullCondition;
    private final Condition isReadyForTransferCondition;
    private final Lock lock;
    /**
     * A row is accepted while the buffer is below this limit, so the buffer can overshoot by up to
     * one row. For example, with a limit of 1000 and 900 bytes buffered, a 300 byte row raises the
     * total to 1200.
     */
    private final long maxByteBufferSize;
    private Throwable processingError;

    // should be changed under lock
    private long currentBufferSize;

    public GpCursorBufferedRowProcessingService(AdbPluginConfig pluginConfig) {
        this.maxByteBufferSize = pluginConfig.getReadBufferSize().toBytes();
        this.lock = new ReentrantLock();
        this.isFullCondition = lock.newCondition();
        this.isReadyForTransferCondition = lock.newCondition();
    }

    @Override
    public void put(ConnectorRow row) {
        lock.lock();
        try {
            // Blocks the producer until take frees space or the service stops. An interrupt is
            // rethrown unchecked, with the interrupt as its cause.
            while (isFull() && !isStopped.get()) {
                try {
                    isFullCondition.await();
                } catch (InterruptedException ex) {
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
            // Wakes consumers blocked in take.
            isReadyForTransferCondition.signalAll();
        } finally {
            lock.unlock();
        }
    }

    @Override
    public ConnectorRow take() {
        ConnectorRow element;
        lock.lock();
        try {
            // Waits only while the buffer is empty and not stopped. Once stopped, an empty queue
            // makes poll return null, which the record cursor treats as end of data.
            while (isNotReady()) {
                try {
                    isReadyForTransferCondition.await();
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
            }
            element = rowsQueue.poll();
            if (element != null) {
                currentBufferSize -= element.getEstimatedSize();
            }
            // Releases producers blocked in put.
            isFullCondition.signalAll();
        } finally {
            lock.unlock();
        }
        return element;
    }

    @Override
    public boolean isEmpty() {
        return rowsQueue.isEmpty();
    }

    @Override
    public void stop() {
        lock.lock();
        try {
            stopInternal();
        } finally {
            lock.unlock();
        }
    }

    @Override
    public void stopExceptionally(Throwable error) {
        lock.lock();
        try {
            stopInternal();
            // Set while the lock is still held, so a consumer woken from take sees the error once
            // it reacquires the lock.
            processingError = error;
        } finally {
            lock.unlock();
        }
    }

    // must be called under lock; wakes up waiting consumers
    private void stopInternal() {
        isStopped.set(true);
        isReadyForTransferCondition.signalAll();
    }

    @Override
    public void clear() {
        lock.lock();
        try {
            // The reader is gone: the service stops, the cleared rows leave the memory count, and
            // a producer blocked in put wakes.
            stopInternal();
            usedBufferedRowsMemory.addAndGet(-currentBufferSize);
            currentBufferSize = 0;
            isFullCondition.signalAll();
            rowsQueue.clear();
        } finally {
            lock.unlock();
        }
    }

    /**
     * A stopped service always counts as ready, even when empty, so take cannot block forever
     * after the producer stops.
     */
    private boolean isNotReady() {
        return !isStopped.get() && isEmpty();
    }

    private boolean isFull() {
        return currentBufferSize >= maxByteBufferSize;
    }

    public AtomicLong getUsedBufferedRowsMemory() {
        return usedBufferedRowsMemory;
    }

    public AtomicBoolean getIsStopped() {
        return isStopped;
    }

    public Throwable getProcessingError() {
        return processingError;
    }
}
