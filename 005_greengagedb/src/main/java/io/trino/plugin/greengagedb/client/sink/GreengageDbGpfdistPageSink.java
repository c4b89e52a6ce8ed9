package io.trino.plugin.greengagedb.client.sink;

import io.airlift.log.Logger;
import io.airlift.slice.Slice;
import io.airlift.slice.Slices;
import io.trino.plugin.greengagedb.gpfdist.common.GreengageDbGpfdistTypeSupport;
import io.trino.plugin.greengagedb.gpfdist.stream.CsvOptions;
import io.trino.plugin.greengagedb.gpfdist.stream.RowBlock;
import io.trino.plugin.greengagedb.gpfdist.stream.SessionKey;
import io.trino.plugin.greengagedb.gpfdist.stream.SessionRegistry;
import io.trino.plugin.greengagedb.gpfdist.stream.StreamingSession;
import io.trino.plugin.greengagedb.gpfdist.write.GreengageDbGpfdistInsertOrchestrator;
import io.trino.plugin.jdbc.JdbcOutputTableHandle;
import io.trino.spi.Page;
import io.trino.spi.TrinoException;
import io.trino.spi.block.Block;
import io.trino.spi.connector.ConnectorPageSink;
import io.trino.spi.connector.ConnectorPageSinkId;
import io.trino.spi.connector.ConnectorSession;
import io.trino.spi.type.Type;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import static io.trino.spi.StandardErrorCode.NOT_SUPPORTED;
import static java.nio.charset.StandardCharsets.UTF_8;
import static java.util.Objects.requireNonNull;

/**
 * Streaming-insert page sink that feeds Trino pages into a gpfdist RowBlock write queue.
 *
 * <p>The PageSink SPI is driven by futures so upstream operators can apply backpressure.
 * {@link #appendPage(Page)} begins encoding a page as soon as it is called and flushes
 * fully encoded CSV blocks into the shared streaming session. If the session has no
 * room, the page sink keeps the current page pinned and finishes encoding from that page
 * when the session reports more capacity. {@link #finish()} marks the producer as done on the
 * same streaming session and starts the JDBC {@code INSERT ... SELECT} bridge only when at least
 * one row block has been emitted.
 */
public class GreengageDbGpfdistPageSink
        implements ConnectorPageSink
{
    private static final Logger log = Logger.get(GreengageDbGpfdistPageSink.class);
    /**
     * Null marker written unquoted, so it stays distinct from a quoted field.
     */
    private static final byte[] NULL_BYTES = "\\N".getBytes(UTF_8);
    /**
     * Shared already-completed future used when no backpressure is required.
     * <p>
     * Reusing a single completed future avoids allocating a new future for the common fast path.
     */
    private static final CompletableFuture<Void> NOT_FULL = CompletableFuture.completedFuture(null);

    // -------------------------------------------------------------------------
    // State
    // -------------------------------------------------------------------------
    // Immutable Trino query/session metadata used for orchestration and diagnostics.
    private final ConnectorSession session;
    // JDBC metadata handle for the output table written by this sink.
    private final JdbcOutputTableHandle outputHandle;

    // Columns
    private final List<Type> columnTypes;
    // Reusable per-column CSV encoders selected once up front from Trino types.
    private final List<GreengageDbGpfdistTypeSupport.GpfdistColumnEncoder> columnEncoders;

    // Streaming INSERT orchestration and shared streaming session.
    private final GreengageDbGpfdistInsertOrchestrator streamingInsert;
    // Shared streaming session for this sink instance.
    private final StreamingSession streamingSession;

    // CSV / encoding
    // Immutable CSV serialization options shared by every row block emitted from this sink.
    private final CsvOptions csvOptions = CsvOptions.defaults();
    private final long targetBlockBytes;

    // Streaming INSERT lifecycle
    private final SessionKey sessionKey;
    // Written into the staging table's page sink id column and reported as this sink's fragment.
    private final ConnectorPageSinkId connectorPageSinkId;

    // Single-threaded executor that runs the JDBC INSERT ... SELECT bridge statement.
    private final ExecutorService insertExecutor;
    /**
     * Ensures the INSERT bridge is started at most once, even when flushBlock and finish race.
     */
    private final AtomicBoolean insertStarted = new AtomicBoolean();
    /**
     * Starts completed so finish() and abort() work when no rows were ever written.
     */
    private volatile CompletableFuture<Void> insertFuture = CompletableFuture.completedFuture(null);

    /**
     * Future returned for the most recent {@link #appendPage(Page)} call.
     * <p>
     * If a page cannot be fully encoded immediately because the streaming session has no room,
     * this future completes only when encoding continues and all rows from that page are processed.
     * <p>
     * {@link #finish()} waits on this future before delegating to {@link #finishAfterLastPage()}.
     */
    private volatile CompletableFuture<Void> lastAppend = NOT_FULL;

    /**
     * Page currently being encoded because a previous appendPage() call signaled backpressure.
     */
    private volatile Page pendingPage;

    public GreengageDbGpfdistPageSink(ConnectorSession session,
                                      JdbcOutputTableHandle outputHandle,
                                      ConnectorPageSinkId connectorPageSinkId,
                                      String pageSinkId,
                                      List<String> columnNames,
                                      List<Type> columnTypes,
                                      SessionRegistry sessionRegistry,
                                      long targetBlockBytes,
                                      GreengageDbGpfdistInsertOrchestrator streamingInsert)
    {
        this.session = requireNonNull(session, "session is null");
        this.outputHandle = requireNonNull(outputHandle, "outputHandle is null");
        requireNonNull(pageSinkId, "pageSinkId is null");
        this.connectorPageSinkId = requireNonNull(connectorPageSinkId, "connectorPageSinkId is null");
        this.columnTypes = List.copyOf(columnTypes);
        this.columnEncoders = this.columnTypes.stream().map(GreengageDbGpfdistTypeSupport::newEncoder).toList();
        this.targetBlockBytes = targetBlockBytes;
        this.streamingInsert = requireNonNull(streamingInsert, "streamingInsert is null");

        // The check covers all columns at once, so one unsupported type rejects the whole insert
        // before any thread or session is created.
        if (!this.columnTypes.stream().allMatch(GreengageDbGpfdistTypeSupport::isSupported)) {
            throw new TrinoException(NOT_SUPPORTED,
                    "gpfdist insert does not support all column types");
        }

        // Single daemon thread that runs the JDBC INSERT bridge; page encoding runs on the calling thread.
        insertExecutor = Executors.newSingleThreadExecutor(daemonThreadsNamed("gpfdist-insert-" + pageSinkId));

        String queryId = session.getQueryId();
        // The key combines the query id, the output table handle and the sink id, so each sink of
        // a query gets its own session.
        this.sessionKey = SessionKey.fromHeaders(queryId, outputHandle.toString(), pageSinkId);
        this.streamingSession = requireNonNull(sessionRegistry, "sessionRegistry is null").acquire(sessionKey, csvOptions);
        log.info("gpfdist insert sink created: sessionKey=%s streamPath=%s columns=%s types=%s",
                sessionKey, getStreamPath(), List.copyOf(columnNames), this.columnTypes.stream().map(Type::getDisplayName).toList());

        streamingInsert.logPlan(session, outputHandle, this);
    }

    // -------------------------------------------------------------------------
    // ConnectorPageSink
    // -------------------------------------------------------------------------

    /**
     * Start encoding a page and return the backpressure future for the work triggered by this call.
     * <p>
     * Each call resets {@link #lastAppend}. If encoding reaches the end of the page, {@link #encodeFrom} returns
     * {@link #NOT_FULL} or the future of the final {@link #flushBlock(ByteArrayOutputStream)}.
     * If it cannot continue immediately, it returns a future that repeats
     * {@code encodeFrom(page, ...)} once the pending flush completes.
     */
    @Override
    public CompletableFuture<?> appendPage(Page page)
    {
        CompletableFuture<Void> appended = encodeFrom(page, 0);
        lastAppend = appended;
        return appended;
    }

    @Override
    public long getMemoryUsage()
    {
        // Only a page paused for backpressure counts. Encoded blocks already handed to the session
        // are not included.
        Page held = pendingPage;
        return (held == null) ? 0L : held.getRetainedSizeInBytes();
    }

    @Override
    public CompletableFuture<Collection<Slice>> finish()
    {
        // Wait for the most recent append, including any paused encoding, so every row is offered
        // before the producer is marked done.
        return lastAppend.thenCompose(ignored -> finishAfterLastPage());
    }

    private CompletableFuture<Collection<Slice>> finishAfterLastPage()
    {
        try {
            // Mark the end of the stream before the insert is started or awaited, so the reader
            // can finish.
            streamingSession.markProducerDone();
            // If no bytes were ever offered, the JDBC INSERT is never run. insertFuture then stays
            // the completed default, and finish only waits on the session.
            if (streamingSession.getOfferedBytes() != 0L) {
                startInsertIfNeeded();
            }
        }
        catch (Exception e) {
            // Unlike the normal path, stop the executor immediately because no insert result will
            // be awaited.
            insertExecutor.shutdownNow();
            return CompletableFuture.failedFuture(e);
        }
        // The page sink id is the fragment, so the commit keeps the rows this sink wrote. The
        // executor is shut down whether this succeeds or fails.
        return insertFuture.thenCompose(ignored -> streamingSession.getCompletion())
                .<Collection<Slice>>thenApply(ignored -> {
                    Slice fragment = Slices.allocate(Long.BYTES);
                    fragment.setLong(0, connectorPageSinkId.getId());
                    return List.of(fragment);
                })
                .whenComplete((result, throwable) -> insertExecutor.shutdown());
    }

    @Override
    public void abort()
    {
        try {
            // Only fail a session that is still open, so an abort after success or failure does
            // not overwrite its outcome.
            if (!streamingSession.getCompletion().isDone()) {
                log.debug("gpfdist abort phase=mark-fail session=%s", sessionKey);
                streamingSession.fail(new RuntimeException("aborted"));
            }
            else {
                log.debug("Ignoring abort for completed gpfdist session %s (state=%s)",
                        sessionKey,
                        streamingSession.getState());
            }
        }
        catch (RuntimeException e) {
            log.warn(e, "gpfdist abort phase=mark-fail failed for session %s", sessionKey);
        }
        finally {
            // Each cleanup phase sits in its own finally, so a failure in one phase never skips
            // the later ones.
            try {
                log.debug("gpfdist abort phase=cancel-jdbc session=%s", sessionKey);
                streamingInsert.cancel(sessionKey);
            }
            catch (RuntimeException e) {
                log.warn(e, "gpfdist abort phase=cancel-jdbc failed for session %s", sessionKey);
            }
            finally {
                try {
                    log.debug("gpfdist abort phase=future-cancel session=%s", sessionKey);
                    // Runs after the JDBC cancel, so the statement is asked to stop before its
                    // future is interrupted.
                    insertFuture.cancel(true);
                }
                catch (RuntimeException e) {
                    log.warn(e, "gpfdist abort phase=future-cancel failed for session %s", sessionKey);
                }
                finally {
                    try {
                        log.debug("gpfdist abort phase=executor-shutdown session=%s", sessionKey);
                        insertExecutor.shutdownNow();
                    }
                    catch (RuntimeException e) {
                        log.warn(e, "gpfdist abort phase=executor-shutdown failed for session %s", sessionKey);
                    }
                }
            }
        }
    }

    // -------------------------------------------------------------------------
    // Accessors
    // -------------------------------------------------------------------------

    /**
     * @return the shared streaming path for this sink, for example
     * {@code /stream/{xid}/{cid}/{sn}}.
     */
    public String getStreamPath()
    {
        // For example, xid 7, cid 2 and sn 0 give /stream/7/2/0.
        return "/stream/%s/%s/%s".formatted(sessionKey.xid(), sessionKey.cid(), sessionKey.sn());
    }

    public ConnectorPageSinkId getConnectorPageSinkId()
    {
        return connectorPageSinkId;
    }

    public CsvOptions getCsvOptions()
    {
        return csvOptions;
    }

    public SessionKey getSessionKey()
    {
        return sessionKey;
    }

    public List<Type> getColumnTypes()
    {
        return columnTypes;
    }

    // -------------------------------------------------------------------------
    // Helpers
    // -------------------------------------------------------------------------

    @SuppressWarnings("SameParameterValue")
    private static ThreadFactory daemonThreadsNamed(String namePrefix)
    {
        AtomicInteger counter = new AtomicInteger();
        return runnable -> {
            Thread thread = new Thread(runnable);
            // Threads are numbered from 1, for example gpfdist-insert-<pageSinkId>-1.
            thread.setName(namePrefix + "-" + counter.incrementAndGet());
            // As a daemon thread, a hung INSERT does not keep the JVM alive.
            thread.setDaemon(true);
            return thread;
        };
    }

    /**
     * Writes {@code value} as a CSV field, quoting it and doubling embedded quotes only when it
     * contains the quote, the delimiter or a line break.
     */
    private static void writeCsvEscaped(ByteArrayOutputStream out, String value, char quote, char delimiter)
            throws IOException
    {
        // These four characters force quoting, and so does the text of the NULL marker, which
        // would otherwise read back as NULL. Any other value is written as-is.
        boolean needQuotes = value.equals("\\N")
                || value.indexOf(quote) >= 0
                || value.indexOf(delimiter) >= 0
                || value.indexOf('\n') >= 0
                || value.indexOf('\r') >= 0;
        if (!needQuotes) {
            out.write(value.getBytes(UTF_8));
            return;
        }
        out.write(quote);
        byte[] bytes = value.getBytes(UTF_8);
        for (byte b : bytes) {
            // Comparing raw bytes is valid for an ASCII quote, because UTF-8 multi-byte sequences
            // never contain bytes below 0x80. For example, a"b is written as "a""b".
            if (b == (byte) quote) {
                out.write(quote);
            }
            out.write(b);
        }
        out.write(quote);
    }

    /**
     * Encodes rows from {@code page} into a CSV block and flushes full blocks into the streaming session.
     * <p>
     * This method is the synchronous encoding loop behind {@link #appendPage(Page)}. It processes rows
     * starting at {@code firstPosition}, appending CSV bytes to a fresh block buffer.
     * <p>
     * When the buffer reaches {@code targetBlockBytes}, the block is flushed into the shared streaming
     * session. If that flush completes immediately, encoding continues; otherwise the method returns a
     * future that resumes encoding from the next position once the flush completes.
     * <p>
     * {@link #pendingPage} is retained only while encoding of the page is paused, so that
     * {@link #getMemoryUsage()} reports the held page.
     *
     * @param page positions to encode
     * @param firstPosition first position to encode in {@code page}
     * @return future that completes when the page has been encoded and flushed; failed futures propagate
     * encoding, streaming-session, or I/O failures
     */
    private CompletableFuture<Void> encodeFrom(Page page, int firstPosition)
    {
        try {
            // This is only the initial capacity, and the buffer grows as needed. targetBlockBytes
            // must fit in an int for this cast.
            ByteArrayOutputStream blockBuffer = new ByteArrayOutputStream((int) targetBlockBytes);
            int rowCount = page.getPositionCount();
            int columnCount = page.getChannelCount();

            for (int position = firstPosition; position < rowCount; position++) {
                for (int channel = 0; channel < columnCount; channel++) {
                    if (channel > 0) {
                        blockBuffer.write(csvOptions.delimiter());
                    }

                    Block colBlock = page.getBlock(channel);
                    // SQL NULL is written as the unquoted \N marker. An encoder returning null is
                    // treated the same way.
                    if (colBlock.isNull(position)) {
                        blockBuffer.write(NULL_BYTES);
                    }
                    else {
                        String encoded = columnEncoders.get(channel).encode(colBlock, position);
                        if (encoded == null) {
                            blockBuffer.write(NULL_BYTES);
                        }
                        else {
                            writeCsvEscaped(blockBuffer, encoded, csvOptions.quote(), csvOptions.delimiter());
                        }
                    }
                }

                // Every row, including the last one of a block, ends with a newline.
                blockBuffer.write('\n');

                // Checked only after a whole row is written, so rows are never split across
                // blocks. A block can exceed targetBlockBytes by up to one row; with a 1000-byte
                // target and 300-byte rows, the fourth row triggers a 1200-byte block.
                if (blockBuffer.size() >= targetBlockBytes) {
                    CompletableFuture<Void> blocked = flushBlock(blockBuffer);
                    // If the offer completed at once, keep encoding into the same, now empty,
                    // buffer. Otherwise pin the page so getMemoryUsage() reports it while the page
                    // waits.
                    if (!blocked.isDone()) {
                        int nextPosition = position + 1;
                        pendingPage = page;
                        // Resume from the row after the one just flushed. flushBlock already reset
                        // this buffer, and the resumed call starts its own empty buffer, so no row
                        // is written twice or lost.
                        return blocked.thenCompose(ignored -> encodeFrom(page, nextPosition));
                    }
                }
            }
            pendingPage = null;
            if (blockBuffer.size() > 0) {
                return flushBlock(blockBuffer);
            }
            // Shared "no backpressure" future. Returning this is the normal fast-path signal that Trino
            // may continue immediately with more input pages.
            return NOT_FULL;
        }
        catch (Exception e) {
            // Drop the pinned page and fail the shared session so the INSERT side sees the
            // encoding error too.
            pendingPage = null;
            streamingSession.fail(e);
            return CompletableFuture.failedFuture(e);
        }
    }

    private CompletableFuture<Void> flushBlock(ByteArrayOutputStream buffer)
    {
        // Start the INSERT before the first offer so the bridge statement is running before any
        // block is queued. Repeat calls do nothing.
        startInsertIfNeeded();
        byte[] data = buffer.toByteArray();
        RowBlock rowBlock = new RowBlock(data, data.length, false);
        // toByteArray copies the bytes, so the buffer can be reused without touching the queued
        // RowBlock.
        buffer.reset();
        return streamingSession.offer(rowBlock);
    }

    private void startInsertIfNeeded()
    {
        if (!insertStarted.compareAndSet(false, true)) {
            return;
        }
        log.info("gpfdist insert started for %s", sessionKey);
        // An INSERT failure also fails the streaming session, so encoding and finish() see the
        // error instead of waiting on a stopped consumer.
        insertFuture = CompletableFuture.runAsync(
                        () -> streamingInsert.execute(session, outputHandle, this),
                        insertExecutor)
                .whenComplete((ignored, throwable) -> {
                    if (throwable != null) {
                        streamingSession.fail(throwable);
                    }
                });
    }
}
