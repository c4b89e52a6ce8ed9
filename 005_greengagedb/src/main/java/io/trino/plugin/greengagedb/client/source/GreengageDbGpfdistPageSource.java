/*
 * Streams the rows of a table unload into Trino pages. The constructor starts the unload on one
 * background thread, which writes into the sink. The page source thread reads the sink's input
 * stream with a byte-level CSV reader and decodes each field into a PageBuilder, using one decoder
 * per column. If the producer fails, the future's completion handler fails the sink and releases
 * the unload, and the consumer rethrows the cause through awaitUnloadCompletion. End of stream
 * sets finished and joins the producer, close cancels the unload and closes the reader and sink,
 * and each path writes at most one timing log line.
 */
package io.trino.plugin.greengagedb.client.source;

import com.google.common.collect.ImmutableList;

import io.airlift.log.Logger;
import io.trino.plugin.greengagedb.config.GreengageDbGpfdistConfig;
import io.trino.plugin.greengagedb.gpfdist.common.GreengageDbGpfdistTypeSupport;
import io.trino.plugin.greengagedb.gpfdist.common.GreengageDbGpfdistTypeSupport.GpfdistColumnDecoder;
import io.trino.plugin.greengagedb.gpfdist.read.GreengageDbGpfdistUnloader;
import io.trino.plugin.greengagedb.gpfdist.server.GreengageDbGpfdistSink;
import io.trino.plugin.jdbc.JdbcColumnHandle;
import io.trino.plugin.jdbc.JdbcSplit;
import io.trino.plugin.jdbc.JdbcTableHandle;
import io.trino.spi.PageBuilder;
import io.trino.spi.TrinoException;
import io.trino.spi.block.BlockBuilder;
import io.trino.spi.connector.ColumnHandle;
import io.trino.spi.connector.ConnectorPageSource;
import io.trino.spi.connector.ConnectorSession;
import io.trino.spi.connector.SourcePage;
import io.trino.spi.type.Type;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import static com.google.common.collect.ImmutableList.toImmutableList;
import static io.trino.spi.StandardErrorCode.GENERIC_INTERNAL_ERROR;
import static io.trino.spi.StandardErrorCode.NOT_SUPPORTED;
import static java.lang.Math.max;
import static java.util.Objects.requireNonNull;
import static java.util.concurrent.TimeUnit.SECONDS;

public class GreengageDbGpfdistPageSource
        implements ConnectorPageSource
{
    private static final Logger log = Logger.get(GreengageDbGpfdistPageSource.class);
    /**
     * An unquoted field of exactly these two bytes becomes SQL null, while a quoted "\N" is
     * decoded as a value; isNullToken relies on the length being 2.
     */
    private static final String NULL_STRING = "\\N";
    private static final byte CSV_DELIMITER = ',';
    private static final byte CSV_QUOTE = '"';
    private static final String PARSER_MODE = "byte-csv";

    private final List<GpfdistColumnDecoder> decoders;
    private final GreengageDbGpfdistSink sink;
    private final CsvReader reader;
    private final PageBuilder pageBuilder;
    private final ExecutorService unloadExecutor;
    /**
     * Completes when unloader.execute returns, or exceptionally on failure or when orTimeout fires
     * after transferTimeoutSeconds.
     */
    private final CompletableFuture<Void> unloadFuture;
    private final Runnable unloadCanceller;
    private final int statementTimeoutSeconds;
    private final long transferTimeoutSeconds;
    private final String queryId;
    private final long createdNanos = System.nanoTime();
    /**
     * closed makes close run once, and unloadReleased makes releaseUnload run once, since both the
     * completion handler and close call it; in the producer atomics -1 means not yet recorded.
     */
    private final AtomicBoolean closed = new AtomicBoolean();
    private final AtomicBoolean unloadReleased = new AtomicBoolean();
    private final AtomicBoolean producerFailed = new AtomicBoolean();
    private final AtomicLong producerCompletedNanos = new AtomicLong(-1);
    private final AtomicLong positionsAtProducerCompletion = new AtomicLong(-1);
    private final AtomicLong bytesAtProducerCompletion = new AtomicLong(-1);

    private boolean finished;
    /**
     * Volatile because markProducerCompletion reads these counters on the unload thread while the
     * page source thread writes them.
     */
    private volatile long completedBytes;
    private volatile long completedPositions;
    /**
     * Ensures only one completion line is logged, whether the source drains or is closed first.
     */
    private boolean completionLogged;

    public GreengageDbGpfdistPageSource(
            ConnectorSession session,
            List<JdbcColumnHandle> columns,
            GreengageDbGpfdistConfig gpfdistConfig,
            GreengageDbGpfdistSink sink,
            GreengageDbGpfdistUnloader unloader,
            JdbcSplit split,
            JdbcTableHandle tableHandle)
    {
        requireNonNull(gpfdistConfig, "gpfdistConfig is null");
        requireNonNull(session, "session is null");
        requireNonNull(sink, "sink is null");
        requireNonNull(unloader, "unloader is null");
        requireNonNull(split, "split is null");
        requireNonNull(tableHandle, "tableHandle is null");
        requireNonNull(columns, "columns is null");

        this.queryId = session.getQueryId();
        List<Type> types = columns.stream()
                .map(JdbcColumnHandle::getColumnType)
                .collect(toImmutableList());
        this.decoders = buildDecoders(types);
        this.pageBuilder = new PageBuilder(types);
        // Rejects the whole column list if any single column type has no gpfdist support.
        if (!supportsColumns(columns)) {
            throw new TrinoException(NOT_SUPPORTED, "gpfdist read path does not support all selected column types");
        }
        // Timeouts are rounded to whole seconds; the statement timeout is narrowed to int before
        // it is passed to the unloader.
        this.statementTimeoutSeconds = (int) gpfdistConfig.getStatementTimeout().roundTo(SECONDS);
        this.transferTimeoutSeconds = gpfdistConfig.getTransferTimeout().roundTo(SECONDS);
        this.unloadCanceller = unloader::cancel;
        this.sink = sink;

        // Narrows the table handle with the split's dynamic filter, casting keys to ColumnHandle,
        // so the unload receives those extra constraints.
        JdbcTableHandle effectiveTable = tableHandle.intersectedWithConstraint(split.getDynamicFilter().transformKeys(ColumnHandle.class::cast));
        // A single daemon thread, so a stuck unload cannot keep the JVM alive.
        this.unloadExecutor = Executors.newSingleThreadExecutor(daemonThreadsNamed("greengagedb-gpfdist-unload"));
        // On producer failure, propagate the error to the sink so the reader side stops waiting for data
        this.unloadFuture = CompletableFuture
                .runAsync(() -> unloader.execute(session, split, effectiveTable, columns, sink, statementTimeoutSeconds, transferTimeoutSeconds), unloadExecutor)
                .orTimeout(transferTimeoutSeconds, SECONDS)
                .whenComplete((ignored, throwable) -> {
                    // Records when the producer finished and how many rows and bytes had been
                    // consumed by then, for the completion log.
                    markProducerCompletion(throwable != null);
                    if (throwable != null) {
                        Throwable cause = unwrapCompletionException(throwable);
                        log.warn(cause, "gpfdist unload failed for query %s", queryId);
                        sink.fail(cause);
                        // Cancels the unloader and interrupts the executor thread; this runs on
                        // the completing thread, not the page source thread.
                        releaseUnload();
                    }
                });
        // Created last; it reads the sink's stream with a comma delimiter and double-quote
        // quoting.
        this.reader = new CsvReader(sink.getInputStream(), CSV_DELIMITER, CSV_QUOTE);
    }

    /**
     * Strips nested CompletionException wrappers until a different type or a wrapper with no cause
     * is reached, so callers see the real failure.
     */
    private static Throwable unwrapCompletionException(Throwable throwable)
    {
        Throwable current = throwable;
        while (current instanceof CompletionException && current.getCause() != null) {
            current = current.getCause();
        }
        return current;
    }

    /**
     * Walks the cause chain and keeps the deepest non-blank message, stopping on a
     * self-referencing cause. For example, an IOException with a blank message caused by an
     * exception with message "reset" yields "reset"; if no message is found, the deepest cause's
     * simple class name is returned.
     */
    private static String rootMessage(Throwable throwable)
    {
        Throwable current = throwable;
        String message = current.getMessage();
        while (current.getCause() != null && current.getCause() != current) {
            current = current.getCause();
            if (current.getMessage() != null && !current.getMessage().isBlank()) {
                message = current.getMessage();
            }
        }
        if (message == null || message.isBlank()) {
            return current.getClass().getSimpleName();
        }
        return message;
    }

    /**
     * Threads are named prefix-1, prefix-2 and so on, and each factory has its own counter.
     */
    private static ThreadFactory daemonThreadsNamed(String namePrefix)
    {
        AtomicInteger counter = new AtomicInteger();
        return runnable -> {
            Thread thread = new Thread(runnable);
            thread.setName(namePrefix + "-" + counter.incrementAndGet());
            thread.setDaemon(true);
            return thread;
        };
    }

    /**
     * Static, so callers can test the columns before building a page source.
     */
    public static boolean supportsColumns(List<JdbcColumnHandle> columns)
    {
        return columns.stream()
                .map(JdbcColumnHandle::getColumnType)
                .allMatch(GreengageDbGpfdistTypeSupport::isSupported);
    }

    private static List<GpfdistColumnDecoder> buildDecoders(List<Type> types)
    {
        ImmutableList.Builder<GpfdistColumnDecoder> decoders = ImmutableList.builder();
        for (Type type : types) {
            decoders.add(GreengageDbGpfdistTypeSupport.newDecoder(type));
        }
        return decoders.build();
    }

    @Override
    public long getCompletedBytes()
    {
        return completedBytes;
    }

    @Override
    public long getReadTimeNanos()
    {
        // Read time is not tracked, so this is always 0.
        return 0;
    }

    @Override
    public long getMemoryUsage()
    {
        // Counts the page under construction, the reader's buffers and whatever the sink reports
        // as retained.
        return pageBuilder.getRetainedSizeInBytes() + reader.getRetainedSizeInBytes() + sink.getRetainedSizeInBytes();
    }

    @Override
    public boolean isFinished()
    {
        return finished;
    }

    @Override
    public SourcePage getNextSourcePage()
    {
        if (finished) {
            return null;
        }

        // Surfaces a producer failure already recorded before any read; isCompletedExceptionally
        // never blocks.
        checkUnloadFailure();

        // Keeps parsing rows until the page builder reports full or the stream ends.
        while (!pageBuilder.isFull()) {
            CsvRow row;
            try {
                row = reader.nextRow();
            }
            catch (IOException e) {
                // If the producer has already failed, its error is the more specific cause, so
                // awaitUnloadCompletion rethrows it in place of the read error.
                if (unloadFuture.isCompletedExceptionally()) {
                    awaitUnloadCompletion();
                }
                throw new TrinoException(GENERIC_INTERNAL_ERROR, "Failed to read gpfdist data: " + rootMessage(e), e);
            }

            // A null row means end of stream. Joining the producer makes an unload error surface
            // even after a clean EOF, and the break still returns rows already in the builder.
            if (row == null) {
                finished = true;
                awaitUnloadCompletion();
                completedBytes = reader.getBytesRead();
                logCompletion("drained");
                break;
            }

            // Each row must have exactly one field per column; for example, a row "1,2" with three
            // columns fails here.
            if (row.fieldCount() != decoders.size()) {
                throw new TrinoException(GENERIC_INTERNAL_ERROR, "Unexpected column count in gpfdist data");
            }

            // The position is declared first, and then every column's block builder receives
            // exactly one value or null for it.
            pageBuilder.declarePosition();
            completedPositions++;
            byte[] rowData = row.data();
            for (int i = 0; i < decoders.size(); i++) {
                int start = row.fieldStart(i);
                int end = row.fieldEnd(i);
                BlockBuilder blockBuilder = pageBuilder.getBlockBuilder(i);
                if (!row.fieldQuoted(i) && isNullToken(rowData, start, end)) {
                    blockBuilder.appendNull();
                    continue;
                }
                decoders.get(i).decode(rowData, start, end, blockBuilder);
            }
        }

        // At EOF with nothing buffered this returns null, and because finished is set, later calls
        // return null at once.
        if (pageBuilder.isEmpty()) {
            return null;
        }

        SourcePage page = SourcePage.create(pageBuilder.build());
        // Reset after build, so the builder can be reused for the next page.
        pageBuilder.reset();
        completedBytes = reader.getBytesRead();
        return page;
    }

    @Override
    public void close()
    {
        closeQuietly(true);
    }

    /**
     * close passes true, which releases and cancels the unload; false closes only the reader side
     * and skips the log.
     */
    private void closeQuietly(boolean cancelUnload)
    {
        // compareAndSet makes a second close a no-op.
        if (!closed.compareAndSet(false, true)) {
            return;
        }

        finished = true;
        if (cancelUnload) {
            releaseUnload();
        }

        try {
            if (reader != null) {
                // Captures the final byte count before the stream is closed.
                completedBytes = reader.getBytesRead();
                reader.close();
            }
        }
        catch (IOException e) {
            log.warn(e, "Failed to close gpfdist reader");
        }

        try {
            sink.close();
        }
        catch (Exception e) {
            log.warn(e, "Failed to close gpfdist sink");
        }

        // CompletableFuture ignores the interrupt flag, so this only completes the future; the
        // running task is interrupted by shutdownNow below.
        if (cancelUnload && !unloadFuture.isDone()) {
            unloadFuture.cancel(true);
        }
        // Runs on every close path, so a running unload thread is always interrupted.
        unloadExecutor.shutdownNow();
        if (cancelUnload) {
            logCompletion("closed");
        }
    }

    /**
     * Both the failure handler and close may call this, and the CAS lets only the first one cancel
     * the unloader and stop the executor.
     */
    private void releaseUnload()
    {
        if (!unloadReleased.compareAndSet(false, true)) {
            return;
        }

        unloadCanceller.run();
        unloadExecutor.shutdownNow();
    }

    private void checkUnloadFailure()
    {
        if (unloadFuture.isCompletedExceptionally()) {
            awaitUnloadCompletion();
        }
    }

    /**
     * join blocks until the producer is done. Success records the completion time if the handler
     * has not already done so. TrinoException and other runtime exceptions are rethrown unchanged,
     * and checked causes are wrapped with the root message.
     */
    private void awaitUnloadCompletion()
    {
        try {
            unloadFuture.join();
            markProducerCompletion(false);
        }
        catch (CompletionException e) {
            markProducerCompletion(true);
            Throwable cause = unwrapCompletionException(e);
            if (cause instanceof TrinoException trinoException) {
                throw trinoException;
            }
            if (cause instanceof RuntimeException runtimeException) {
                throw runtimeException;
            }
            throw new TrinoException(GENERIC_INTERNAL_ERROR, "gpfdist unload failed: " + rootMessage(cause), cause);
        }
    }

    /**
     * Derives throughput from timestamps taken since construction. Example: producer done at 2 s
     * with 1000 rows and now 3 s with 1500 rows gives producerElapsed 2000 ms, decodeAfterProducer
     * 1000 ms, decodeRows 500 and decodeRowsPerSec 500. If nothing was recorded, the value is -1.
     */
    private void logCompletion(String reason)
    {
        if (completionLogged) {
            return;
        }
        completionLogged = true;
        long nowNanos = System.nanoTime();
        long elapsedNanos = nowNanos - createdNanos;
        long elapsedMillis = elapsedNanos / 1_000_000;
        long producerDoneNanos = producerCompletedNanos.get();
        long producerElapsedMillis = producerDoneNanos > 0 ? (producerDoneNanos - createdNanos) / 1_000_000 : -1;
        long decodeAfterProducerNanos = producerDoneNanos > 0 ? nowNanos - producerDoneNanos : -1;
        long decodeAfterProducerMillis = decodeAfterProducerNanos > 0 ? decodeAfterProducerNanos / 1_000_000 : -1;
        long positionsAtProducerDone = positionsAtProducerCompletion.get();
        long bytesAtProducerDone = bytesAtProducerCompletion.get();
        // Clamped to zero, because the snapshot taken on the unload thread may be ahead of the
        // counters.
        long decodeRows = positionsAtProducerDone >= 0 ? max(0, completedPositions - positionsAtProducerDone) : -1;
        long decodeBytes = bytesAtProducerDone >= 0 ? max(0, completedBytes - bytesAtProducerDone) : -1;
        double overallRowsPerSecond = ratePerSecond(completedPositions, elapsedNanos);
        double overallMiBPerSecond = mebibytesPerSecond(completedBytes, elapsedNanos);
        double decodeRowsPerSecond = decodeRows >= 0 ? ratePerSecond(decodeRows, decodeAfterProducerNanos) : -1;
        double decodeMiBPerSecond = decodeBytes >= 0 ? mebibytesPerSecond(decodeBytes, decodeAfterProducerNanos) : -1;
        long parserRetainedBytes = reader.getRetainedSizeInBytes();
        long uploadRetainedBytes = sink.getRetainedSizeInBytes();

        log.info(
                "gpfdist page source completed query=%s reason=%s rows=%s bytes=%s elapsed=%s ms producerElapsed=%s ms decodeAfterProducer=%s ms overallRowsPerSec=%.2f overallMiBPerSec=%.2f decodeRows=%s decodeBytes=%s decodeRowsPerSec=%.2f decodeMiBPerSec=%.2f producerFailed=%s parserMode=%s parserRetainedBytes=%s uploadRetainedBytes=%s uploadActivePipes=%s uploadMaxActivePipes=%s uploadPipeBackpressureWaits=%s uploadPipeBackpressureWaitMillis=%s uploadBufferBudgetBytes=%s uploadGlobalRetainedBytes=%s uploadGlobalActivePipes=%s uploadGlobalMaxActivePipes=%s uploadGlobalPipeBackpressureWaits=%s uploadGlobalPipeBackpressureWaitMillis=%s statementTimeout=%s s transferTimeout=%s s",
                queryId,
                reason,
                completedPositions,
                completedBytes,
                elapsedMillis,
                producerElapsedMillis,
                decodeAfterProducerMillis,
                overallRowsPerSecond,
                overallMiBPerSecond,
                decodeRows,
                decodeBytes,
                decodeRowsPerSecond,
                decodeMiBPerSecond,
                producerFailed.get(),
                PARSER_MODE,
                parserRetainedBytes,
                uploadRetainedBytes,
                sink.getActivePipeCount(),
                sink.getMaxActivePipeCount(),
                sink.getPipeBackpressureWaitCount(),
                sink.getPipeBackpressureWaitNanos() / 1_000_000,
                sink.getUploadBufferBudgetBytes(),
                sink.getGlobalRetainedSizeInBytes(),
                sink.getGlobalActivePipeCount(),
                sink.getGlobalMaxActivePipeCount(),
                sink.getGlobalPipeBackpressureWaitCount(),
                sink.getGlobalPipeBackpressureWaitNanos() / 1_000_000,
                statementTimeoutSeconds,
                transferTimeoutSeconds);
    }

    /**
     * The length check runs first, so value[start + 1] is read only when the field has two bytes.
     */
    private static boolean isNullToken(byte[] value, int start, int end)
    {
        return end - start == NULL_STRING.length()
                && value[start] == '\\'
                && value[start + 1] == 'N';
    }

    /**
     * The first call wins the CAS on the timestamp and snapshots the counters, while later calls
     * can only set the failure flag.
     */
    private void markProducerCompletion(boolean failed)
    {
        if (failed) {
            producerFailed.set(true);
        }
        long completionNanos = System.nanoTime();
        if (producerCompletedNanos.compareAndSet(-1, completionNanos)) {
            positionsAtProducerCompletion.compareAndSet(-1, completedPositions);
            bytesAtProducerCompletion.compareAndSet(-1, completedBytes);
        }
    }

    /**
     * Returns 0 for a non-positive duration. Example: 500 rows over 250,000,000 ns gives 2000 per
     * second.
     */
    private static double ratePerSecond(long value, long nanos)
    {
        if (nanos <= 0) {
            return 0;
        }
        return value / (nanos / 1_000_000_000d);
    }

    /**
     * Divides the byte rate by 1,048,576.
     */
    private static double mebibytesPerSecond(long bytes, long nanos)
    {
        return ratePerSecond(bytes, nanos) / (1024d * 1024d);
    }

    /**
     * Parses CSV one row at a time into a single reused CsvRow. The row returned by nextRow is
     * overwritten by the next call, so callers must finish decoding it first.
     */
    static final class CsvReader
            implements Closeable
    {
        private static final int DEFAULT_INPUT_BUFFER_SIZE = 64 * 1024;

        private final InputStream inputStream;
        private final byte delimiter;
        private final byte quote;
        private final byte[] inputBuffer;
        private final CsvRow row = new CsvRow();
        private int inputPosition;
        private int inputLimit;
        /**
         * One byte of lookahead for quote and CR handling; -1 means empty.
         */
        private int pushedBack = -1;
        private long bytesRead;

        CsvReader(InputStream inputStream, byte delimiter, byte quote)
        {
            this(inputStream, delimiter, quote, DEFAULT_INPUT_BUFFER_SIZE);
        }

        CsvReader(InputStream inputStream, byte delimiter, byte quote, int inputBufferSize)
        {
            if (inputBufferSize <= 0) {
                throw new IllegalArgumentException("inputBufferSize must be positive");
            }
            this.inputStream = requireNonNull(inputStream, "inputStream is null");
            this.delimiter = delimiter;
            this.quote = quote;
            this.inputBuffer = new byte[inputBufferSize];
        }

        /**
         * Returns null only when EOF arrives before any byte of a new row. A blank line yields one
         * empty unquoted field, and a last line with no terminator is still returned.
         */
        CsvRow nextRow()
                throws IOException
        {
            row.reset();
            boolean inQuotes = false;
            boolean fieldQuoted = false;
            boolean hasData = false;

            while (true) {
                int read = readByte();
                if (read == -1) {
                    // EOF inside an open quote is malformed input, and the row is rejected.
                    if (inQuotes) {
                        throw new IOException("Malformed CSV: unterminated quoted field");
                    }
                    if (!hasData && row.fieldCount() == 0 && row.isCurrentFieldEmpty()) {
                        return null;
                    }
                    row.finishField(fieldQuoted);
                    return row;
                }

                byte ch = (byte) read;
                if (inQuotes) {
                    // A closing quote leaves quoted mode, but any bytes before the next delimiter
                    // are still appended to the same field.
                    if (ch == quote) {
                        // A doubled quote inside a quoted field is an escaped quote
                        int next = readByte();
                        if (next == quote) {
                            row.append(quote);
                        }
                        else {
                            inQuotes = false;
                            // EOF is not pushed back, because the exhausted stream returns -1
                            // again on the next read.
                            if (next != -1) {
                                unread(next);
                            }
                        }
                    }
                    else {
                        row.append(ch);
                    }
                    continue;
                }

                // A quote opens quoted mode only at the start of a field; elsewhere, as in a"b, it
                // is kept as a literal byte.
                if (ch == quote && row.isCurrentFieldEmpty()) {
                    inQuotes = true;
                    fieldQuoted = true;
                    hasData = true;
                }
                else if (ch == delimiter) {
                    // A delimiter ends the field and counts as data, so a line holding only ","
                    // yields two empty fields.
                    row.finishField(fieldQuoted);
                    fieldQuoted = false;
                    hasData = true;
                }
                else if (ch == '\n' || ch == '\r') {
                    // CRLF counts as one line end, and a lone CR also ends the line, with the byte
                    // that follows pushed back.
                    if (ch == '\r') {
                        int next = readByte();
                        if (next != -1 && next != '\n') {
                            unread(next);
                        }
                    }
                    row.finishField(fieldQuoted);
                    return row;
                }
                else {
                    row.append(ch);
                    hasData = true;
                }
            }
        }

        long getBytesRead()
        {
            return bytesRead;
        }

        long getRetainedSizeInBytes()
        {
            return inputBuffer.length + row.getRetainedSizeInBytes();
        }

        @Override
        public void close()
                throws IOException
        {
            inputStream.close();
        }

        /**
         * Serves the pushed-back byte first, then refills the buffer when it is exhausted; the
         * result is 0 to 255, or -1 at EOF. bytesRead counts every byte returned, and unread
         * subtracts one, so a byte read twice is counted once.
         */
        private int readByte()
                throws IOException
        {
            if (pushedBack >= 0) {
                int value = pushedBack;
                pushedBack = -1;
                bytesRead++;
                return value;
            }

            if (inputPosition >= inputLimit) {
                inputLimit = inputStream.read(inputBuffer);
                inputPosition = 0;
                if (inputLimit < 0) {
                    return -1;
                }
            }
            bytesRead++;
            return inputBuffer[inputPosition++] & 0xff;
        }

        /**
         * Holds at most one byte, so two unread calls with no read between them throw.
         */
        private void unread(int value)
        {
            if (pushedBack >= 0) {
                throw new IllegalStateException("pushback buffer is full");
            }
            pushedBack = value & 0xff;
            bytesRead--;
        }
    }

    /**
     * Packs every field of a row into one byte array, with start and end offsets and a quoted flag
     * per field; all arrays grow as needed and are reused across rows.
     */
    static final class CsvRow
    {
        private byte[] data = new byte[8 * 1024];
        private int[] starts = new int[64];
        private int[] ends = new int[64];
        private boolean[] quoted = new boolean[64];
        private int dataLength;
        private int fieldCount;
        private int currentFieldStart;

        /**
         * Keeps the arrays and only rewinds the counters, so later rows allocate nothing once
         * capacity is reached.
         */
        void reset()
        {
            dataLength = 0;
            fieldCount = 0;
            currentFieldStart = 0;
        }

        void append(byte value)
        {
            ensureDataCapacity(dataLength + 1);
            data[dataLength++] = value;
        }

        boolean isCurrentFieldEmpty()
        {
            return dataLength == currentFieldStart;
        }

        /**
         * Records the half-open range from currentFieldStart to dataLength. Example: a,bc gives
         * data abc, with field 0 at [0,1) and field 1 at [1,3).
         */
        void finishField(boolean fieldQuoted)
        {
            ensureFieldCapacity(fieldCount + 1);
            starts[fieldCount] = currentFieldStart;
            ends[fieldCount] = dataLength;
            quoted[fieldCount] = fieldQuoted;
            fieldCount++;
            currentFieldStart = dataLength;
        }

        private void ensureDataCapacity(int required)
        {
            if (required <= data.length) {
                return;
            }
            // Grows to at least double the size, for example from 8192 to 16384, so appends stay
            // amortized constant time.
            int newCapacity = Math.max(required, data.length * 2);
            data = Arrays.copyOf(data, newCapacity);
        }

        private void ensureFieldCapacity(int required)
        {
            if (required <= starts.length) {
                return;
            }
            // All three field arrays grow together, so they always have the same length.
            int newCapacity = Math.max(required, starts.length * 2);
            starts = Arrays.copyOf(starts, newCapacity);
            ends = Arrays.copyOf(ends, newCapacity);
            quoted = Arrays.copyOf(quoted, newCapacity);
        }

        int fieldCount()
        {
            return fieldCount;
        }

        /**
         * Returns the internal array, not a copy; bytes past the last field's end may be stale
         * data from earlier rows.
         */
        byte[] data()
        {
            return data;
        }

        int fieldStart(int index)
        {
            return starts[index];
        }

        int fieldEnd(int index)
        {
            return ends[index];
        }

        boolean fieldQuoted(int index)
        {
            return quoted[index];
        }

        long getRetainedSizeInBytes()
        {
            // Counts the data bytes, two int arrays at 4 bytes per entry and one byte per flag; at
            // initial capacity that is 8192 + 512 + 64 = 8768.
            return data.length + (starts.length * (long) Integer.BYTES * 2) + quoted.length;
        }
    }
}
