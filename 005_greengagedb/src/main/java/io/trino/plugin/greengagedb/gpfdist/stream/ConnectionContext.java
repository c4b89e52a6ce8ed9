/*
 * Streams queued row blocks to one servlet response on its own daemon thread. Producers call
 * enqueue, which waits up to a timeout for room in a four-block queue. The writer thread takes
 * blocks in order, writes and flushes each one, reports progress, hands the block back to the
 * session and counts its bytes. A last-block marker, a failure, an interrupt or an outside call to
 * close ends the loop. close runs its work only once and completes the completion future, and the
 * timing and byte counters are kept for diagnostics.
 */
package io.trino.plugin.greengagedb.gpfdist.stream;

import io.airlift.log.Logger;

import jakarta.servlet.ServletOutputStream;

import java.io.IOException;
import java.util.Objects;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

public class ConnectionContext
{
    private static final Logger log = Logger.get(ConnectionContext.class);

    /**
     * With a slow reader, at most four blocks wait per connection, so enqueue blocks and then
     * times out instead of growing memory.
     */
    private static final int QUEUE_CAPACITY = 4;

    private final ServletOutputStream output;
    private final BlockingQueue<RowBlock> queue = new LinkedBlockingQueue<>(QUEUE_CAPACITY);
    private final AtomicBoolean closed = new AtomicBoolean();
    private final CompletableFuture<Void> completion = new CompletableFuture<>();
    private final StreamingSession session;
    private final long createdNanos = System.nanoTime();
    /**
     * Zero means nothing has been written yet; the compareAndSet from 0 in the writer records only
     * the first write.
     */
    private final AtomicLong firstWriteNanos = new AtomicLong();
    private final AtomicLong bytesWritten = new AtomicLong();
    /**
     * Assigned before the thread starts so close can tell whether it is running on the writer
     * thread itself.
     */
    private Thread writer;

    public ConnectionContext(ServletOutputStream output, StreamingSession session)
    {
        this.output = Objects.requireNonNull(output, "output is null");
        this.session = Objects.requireNonNull(session, "session is null");
        // The writer starts at once and sits in take until the first block arrives.
        startWriter();
    }

    /**
     * Returns false if the queue stays full for the whole timeout; the block is then not queued
     * and the caller still holds it.
     */
    public boolean enqueue(RowBlock block, long timeoutMillis)
            throws InterruptedException
    {
        boolean offered = queue.offer(block, timeoutMillis, TimeUnit.MILLISECONDS);
        if (!offered) {
            log.debug("Timed out enqueueing row block for session %s (queue capacity=%s, timeout=%s ms)",
                    session.getKey(),
                    QUEUE_CAPACITY,
                    timeoutMillis);
        }
        return offered;
    }

    public CompletableFuture<Void> getCompletion()
    {
        return completion;
    }

    public void close()
            throws IOException
    {
        // Only the first caller closes the stream and then completes the future, so the servlet
        // returns only after the response is closed; later calls do nothing.
        if (closed.compareAndSet(false, true)) {
            try {
                output.close();
            }
            finally {
                completion.complete(null);
                // A writer still waiting for a block is woken, so its thread ends.
                if (Thread.currentThread() != writer) {
                    writer.interrupt();
                }
            }
        }
    }

    public long getCreatedNanos()
    {
        return createdNanos;
    }

    public long getFirstWriteNanos()
    {
        return firstWriteNanos.get();
    }

    public long getBytesWritten()
    {
        return bytesWritten.get();
    }

    private void startWriter()
    {
        Thread t = new Thread(() -> {
                try {
                    while (true) {
                        // A block marked lastBlock ends the loop: its data is never written, only
                        // a final flush and the close are done before completion.
                        RowBlock block = queue.take();
                        if (block.lastBlock()) {
                            output.flush();
                            session.markWriteProgress();
                            // Closing here completes the future before the loop exits; the close
                            // in the finally block then does nothing because closed is already
                            // set.
                            close();
                            break;
                        }
                        if (firstWriteNanos.compareAndSet(0, System.nanoTime())) {
                            log.debug("gpfdist connection first write after %s ms", (System.nanoTime() - createdNanos) / 1_000_000L);
                        }
                        // Only the first length bytes are sent, since the array may be larger than
                        // the valid data.
                        output.write(block.data(), 0, block.length());
                        output.flush();
                        session.markWriteProgress();
                        // The block goes back to the session only after its bytes have been
                        // written and flushed.
                        session.releaseBlock(block);
                        // Bytes are counted after a successful write, so a write that throws is
                        // not counted.
                        bytesWritten.addAndGet(block.length());
                    }
                }
                catch (InterruptedException e) {
                    // An interrupt, such as the one close sends from another thread, ends the loop
                    // without failing the session; the flag is restored.
                    Thread.currentThread().interrupt();
                }
                catch (Exception e) {
                    log.warn(e, "Streaming connection failed");
                    // Any other error, including an IOException from the client side, fails the
                    // whole session, not just this connection.
                    session.fail(e);
                }
                finally {
                    try {
                        // Runs on every exit path so the output is closed and waiters are
                        // released; an IOException from close is dropped.
                        close();
                    }
                    catch (IOException ignored) {
                        // ignore
                    }
                }
            });
        t.setName("gpfdist-stream-writer");
        writer = t;
        // A daemon thread does not keep the JVM alive if a connection never ends.
        t.setDaemon(true);
        t.start();
    }
}
