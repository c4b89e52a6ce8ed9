/*
 * Reads one split of a Greengage DB table through a parallel retrieve cursor and turns the rows
 * into Trino pages. On the first page request, initialize takes a dispatcher slot, opens the
 * dispatcher connection, declares the cursor, resolves per-column read functions and lists the
 * cursor's endpoints. EndpointReader tasks then run on the executor, at most two at a time, each
 * opening its own connection to one endpoint and issuing RETRIEVE batches until a batch comes back
 * empty. Readers push pages into the byte-bounded PageQueue that getNextSourcePage drains, and
 * readerFinished either starts the next pending endpoint or fails the queue and closes the source.
 * lifecycleLock guards the reader bookkeeping, and atomic counters feed memory reporting and the
 * completion log.
 */
package io.trino.plugin.greengagedb.client.source;

import com.google.common.base.VerifyException;
import com.google.common.collect.ImmutableList;

import io.airlift.log.Logger;
import io.airlift.slice.Slice;
import io.airlift.units.DataSize;
import io.trino.plugin.greengagedb.client.GreengageDbClient;
import io.trino.plugin.greengagedb.config.GreengageDbConfig;
import io.trino.plugin.greengagedb.gpfdist.common.GreengageDbGpfdistSessionConfigurer;
import io.trino.plugin.greengagedb.split.ParallelCursorWorkerSplit;
import io.trino.plugin.jdbc.BooleanReadFunction;
import io.trino.plugin.jdbc.ColumnMapping;
import io.trino.plugin.jdbc.DoubleReadFunction;
import io.trino.plugin.jdbc.JdbcColumnHandle;
import io.trino.plugin.jdbc.JdbcTableHandle;
import io.trino.plugin.jdbc.LongReadFunction;
import io.trino.plugin.jdbc.ObjectReadFunction;
import io.trino.plugin.jdbc.PreparedQuery;
import io.trino.plugin.jdbc.QueryBuilder;
import io.trino.plugin.jdbc.ReadFunction;
import io.trino.plugin.jdbc.SliceReadFunction;
import io.trino.spi.Page;
import io.trino.spi.PageBuilder;
import io.trino.spi.TrinoException;
import io.trino.spi.block.BlockBuilder;
import io.trino.spi.connector.ConnectorPageSource;
import io.trino.spi.connector.ConnectorSession;
import io.trino.spi.connector.SourcePage;
import io.trino.spi.type.Type;

import java.net.URI;
import java.net.URISyntaxException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.OptionalLong;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

import static com.google.common.base.Verify.verify;
import static com.google.common.collect.ImmutableList.toImmutableList;
import static io.airlift.units.DataSize.Unit.MEGABYTE;
import static io.trino.plugin.greengagedb.client.source.ParallelCursorSlotController.SlotType.DISPATCHER;
import static io.trino.plugin.greengagedb.client.source.ParallelCursorSlotController.SlotType.RETRIEVE;
import static io.trino.plugin.jdbc.JdbcErrorCode.JDBC_ERROR;
import static io.trino.spi.connector.SourcePage.create;
import static java.util.Objects.requireNonNull;
import static java.util.UUID.randomUUID;

public final class ParallelCursorWorkerPageSource
        implements ConnectorPageSource
{
    private static final Logger log = Logger.get(ParallelCursorWorkerPageSource.class);

    /**
     * Filtered by the generated cursor name; loadEndpoints reads the endpoint name, segment id,
     * host, port and auth token from each row.
     */
    private static final String ENDPOINT_QUERY =
            "SELECT * FROM gp_get_endpoints() WHERE cursorname = ?";
    /**
     * Passed as the startup "options" property of every endpoint connection, with gp_retrieve_conn
     * prepended to the shared gpfdist startup options.
     */
    private static final String RETRIEVE_OPTIONS =
            "-c gp_retrieve_conn=true " + GreengageDbGpfdistSessionConfigurer.STARTUP_OPTIONS;
    /**
     * Caps concurrent EndpointReaders per source; further endpoints wait in pendingEndpoints until
     * a reader reports back through readerFinished.
     */
    private static final int DEFAULT_MAX_ENDPOINT_READERS_PER_SOURCE = 2;
    /**
     * Clamp bounds used only when no page buffer size is configured; see resolvePageBufferBytes.
     */
    private static final long MIN_PAGE_BUFFER_BYTES = DataSize.of(16, MEGABYTE).toBytes();
    private static final long MAX_PAGE_BUFFER_BYTES = DataSize.of(128, MEGABYTE).toBytes();

    private final GreengageDbClient client;
    private final QueryBuilder queryBuilder;
    private final ConnectorSession session;
    private final ParallelCursorWorkerSplit split;
    private final JdbcTableHandle table;
    private final List<JdbcColumnHandle> columnHandles;
    private final ParallelCursorSlotController slotController;
    private final ExecutorService executor;
    /**
     * Rows requested per RETRIEVE statement; the number is spliced into the SQL text by
     * buildRetrieveSql.
     */
    private final int endpointBatchSize;
    private final PageQueue pageQueue;
    private final String cursorName;
    private final String queryId;

    /**
     * Filled by loadColumnMappings. readFunctions holds every column and is used for the null
     * check; at each index exactly one of the typed arrays is non-null, chosen by the Java type of
     * the column's Trino type.
     */
    private final ReadFunction[] readFunctions;
    private final BooleanReadFunction[] booleanReadFunctions;
    private final DoubleReadFunction[] doubleReadFunctions;
    private final LongReadFunction[] longReadFunctions;
    private final SliceReadFunction[] sliceReadFunctions;
    private final ObjectReadFunction[] objectReadFunctions;

    /**
     * Updated from reader threads while the engine thread reads them, hence atomics.
     */
    private final AtomicLong readTimeNanos = new AtomicLong();
    private final AtomicLong completedPositions = new AtomicLong();
    private final AtomicLong producedPages = new AtomicLong();
    private final AtomicLong endpointOpenNanos = new AtomicLong();
    private final AtomicLong retrieveNanos = new AtomicLong();
    private final AtomicLong slotWaitNanos = new AtomicLong();
    /**
     * Bytes held in readers' PageBuilders that have not yet reached the queue; getMemoryUsage adds
     * them to the queue's bytes.
     */
    private final AtomicLong readerRetainedBytes = new AtomicLong();
    private final AtomicInteger completedEndpoints = new AtomicInteger();

    /**
     * Guards initialization, pendingEndpoints, activeReaderCount, readerFutures and the closed and
     * finished transition in close.
     */
    private final Object lifecycleLock = new Object();
    private final ArrayDeque<EndpointCandidate> pendingEndpoints = new ArrayDeque<>();
    /**
     * Readers that have been submitted and have not yet reported back; close copies it so it can
     * close their connections.
     */
    private final Set<EndpointReader> activeReaders = ConcurrentHashMap.newKeySet();
    private final List<Future<?>> readerFutures = new ArrayList<>();

    /**
     * Set by initialize and cleared by closeDispatcherResources; the connection holds the open
     * transaction in which the cursor was declared.
     */
    private Connection dispatcherConnection;
    private ParallelCursorSlotController.Lease dispatcherLease;
    private String dispatcherUser;
    /**
     * Read outside the lock for the fast path of initialize's double-checked locking.
     */
    private volatile boolean initialized;
    private volatile boolean closed;
    // Set by close before it takes the lock, so an initialize holding the lock while it waits for
    // a dispatcher slot gives up and lets close go on.
    private volatile boolean closeRequested;
    private volatile boolean finished;
    /**
     * Plain fields below are written under lifecycleLock or only on the initializing thread and
     * are used for the log lines.
     */
    private int assignedEndpoints;
    private int activeReaderCount;
    private long dispatcherOpenNanos;
    private long startNanos;

    public ParallelCursorWorkerPageSource(
            GreengageDbClient client,
            QueryBuilder queryBuilder,
            ConnectorSession session,
            ParallelCursorWorkerSplit split,
            JdbcTableHandle table,
            List<JdbcColumnHandle> columnHandles,
            ParallelCursorSlotController slotController,
            ExecutorService executor,
            GreengageDbConfig config)
    {
        this.client = requireNonNull(client, "client is null");
        this.queryBuilder = requireNonNull(queryBuilder, "queryBuilder is null");
        this.session = requireNonNull(session, "session is null");
        this.split = requireNonNull(split, "split is null");
        this.table = requireNonNull(table, "table is null");
        this.columnHandles = ImmutableList.copyOf(columnHandles);
        this.slotController = requireNonNull(slotController, "slotController is null");
        this.executor = requireNonNull(executor, "executor is null");
        requireNonNull(config, "config is null");
        this.endpointBatchSize = config.getParallelCursorEndpointBatchSize();
        // Buffer size is fixed at construction; the queue clamps it to at least one byte.
        this.pageQueue = new PageQueue(resolvePageBufferBytes(config));
        // Prefix plus the UUID's 32 hex digits with dashes removed, so each page source declares
        // its own cursor and the name needs no quoting in DECLARE.
        this.cursorName = "trino_pc_" + randomUUID().toString().replace("-", "");
        this.queryId = session.getQueryId();
        // All arrays start as nulls and stay so until initialize calls loadColumnMappings.
        this.readFunctions = new ReadFunction[columnHandles.size()];
        this.booleanReadFunctions = new BooleanReadFunction[columnHandles.size()];
        this.doubleReadFunctions = new DoubleReadFunction[columnHandles.size()];
        this.longReadFunctions = new LongReadFunction[columnHandles.size()];
        this.sliceReadFunctions = new SliceReadFunction[columnHandles.size()];
        this.objectReadFunctions = new ObjectReadFunction[columnHandles.size()];
    }

    /**
     * Uses the configured size when present, else a 512th of the JVM maximum heap clamped to
     * 16..128 MB. Example: a 4 GiB heap gives 8 MiB, raised to 16 MiB; 32 GiB gives 64 MiB, kept;
     * 128 GiB gives 256 MiB, capped at 128 MiB.
     */
    private static long resolvePageBufferBytes(GreengageDbConfig config)
    {
        return config.getParallelCursorPageBufferSize()
                .map(DataSize::toBytes)
                .orElseGet(() -> Math.min(MAX_PAGE_BUFFER_BYTES, Math.max(MIN_PAGE_BUFFER_BYTES, Runtime.getRuntime().maxMemory() / 512)));
    }

    @Override
    public long getCompletedBytes()
    {
        // Only positions are tracked; bytes are reported as zero.
        return 0;
    }

    @Override
    public long getReadTimeNanos()
    {
        return readTimeNanos.get();
    }

    @Override
    public boolean isFinished()
    {
        return finished;
    }

    /**
     * Blocks in pageQueue.poll until a page arrives, the queue ends, or a failure is recorded. A
     * null from poll means the queue is finished or closed and empty, so the source marks itself
     * finished, releases the dispatcher connection and slot, and logs its stats. Any runtime
     * exception, including a reader failure rethrown by poll, closes everything before it
     * propagates.
     */
    @Override
    public SourcePage getNextSourcePage()
    {
        if (closed || finished) {
            return null;
        }
        // A no-op after the first success; the first call may block while waiting for a dispatcher
        // slot.
        initialize();
        try {
            Page page = pageQueue.poll();
            if (page == null) {
                finished = true;
                closeDispatcherResources();
                logCompletion();
                return null;
            }
            return create(page);
        }
        catch (RuntimeException e) {
            close();
            throw e;
        }
    }

    @Override
    public long getMemoryUsage()
    {
        return pageQueue.getRetainedBytes() + readerRetainedBytes.get();
    }

    @Override
    public OptionalLong getCompletedPositions()
    {
        return OptionalLong.of(completedPositions.get());
    }

    /**
     * Only the first caller gets past the closed check; it flips closed and finished and snapshots
     * futures and readers under the lock, then closes the queue, reader connections, futures and
     * dispatcher after releasing it.
     */
    @Override
    public void close()
    {
        List<Future<?>> futures;
        List<EndpointReader> readers;
        closeRequested = true;
        synchronized (lifecycleLock) {
            if (closed) {
                return;
            }
            closed = true;
            finished = true;
            futures = List.copyOf(readerFutures);
            readers = List.copyOf(activeReaders);
        }

        // Closing the queue first wakes a consumer waiting in poll and producers waiting in put;
        // put then throws, which ends those readers' loops.
        pageQueue.close();
        for (EndpointReader reader : readers) {
            reader.close();
        }
        for (Future<?> future : futures) {
            // Interruption reaches readers still waiting, for example in PageQueue.put, whose
            // InterruptedException becomes a TrinoException.
            future.cancel(true);
        }
        closeDispatcherResources();
    }

    /**
     * Double-checked locking makes the setup run once. The slot is taken before any connection is
     * opened, and the cursor is declared before endpoints are listed because gp_get_endpoints is
     * filtered by cursorName. On failure the queue records the error before close clears it, and
     * checked SQLExceptions are wrapped by handleException.
     */
    private void initialize()
    {
        if (initialized) {
            return;
        }
        synchronized (lifecycleLock) {
            if (initialized) {
                return;
            }
            startNanos = System.nanoTime();
            try {
                // The supplier reports when close has been requested, so a wait for the slot can
                // end early.
                dispatcherLease = slotController.acquire(session, DISPATCHER, split.getPartitionCount(), () -> closed || closeRequested);
                slotWaitNanos.addAndGet(dispatcherLease.getWaitNanos());

                long dispatcherStart = System.nanoTime();
                dispatcherConnection = client.getConnection(session, split, table);
                // DECLARE runs inside a transaction that stays open until
                // closeDispatcherConnection issues CLOSE and commits.
                dispatcherConnection.setAutoCommit(false);
                dispatcherOpenNanos = System.nanoTime() - dispatcherStart;

                // Endpoint connections log in as this user with the endpoint's auth token as
                // password, so the name the database reports is preferred; a null or blank one
                // falls back to the Trino session user.
                String metadataUser = dispatcherConnection.getMetaData().getUserName();
                dispatcherUser = metadataUser != null && !metadataUser.isBlank() ? metadataUser : session.getUser();
                declareCursor();
                loadColumnMappings();
                List<EndpointCandidate> endpoints = loadEndpoints();
                pendingEndpoints.addAll(endpoints);
                assignedEndpoints = endpoints.size();
                // Set before readers start; startMoreReaders takes lifecycleLock again, which Java
                // monitors allow on the same thread.
                initialized = true;
                log.info(
                        "Parallel cursor worker source initialized query=%s cursor=%s partition=%s/%s node=%s assignedEndpoints=%s pageBufferBytes=%s endpointBatchSize=%s",
                        queryId,
                        cursorName,
                        split.getPartitionId(),
                        split.getPartitionCount(),
                        split.getTargetNode(),
                        assignedEndpoints,
                        pageQueue.getMaxBytes(),
                        endpointBatchSize);
                startMoreReaders();
            }
            catch (SQLException | RuntimeException e) {
                pageQueue.fail(e);
                close();
                throw handleException(e);
            }
        }
    }

    private void declareCursor()
            throws SQLException
    {
        // Only the SQL text is rewritten into a DECLARE; the same PreparedQuery, with its
        // parameters, is bound by queryBuilder.
        PreparedQuery selectQuery = client.prepareParallelCursorQuery(session, dispatcherConnection, split, table, columnHandles);
        PreparedQuery declareQuery = selectQuery.transformQuery(sql -> "DECLARE " + cursorName + " PARALLEL RETRIEVE CURSOR FOR " + sql);
        try (PreparedStatement statement = queryBuilder.prepareStatement(client, session, dispatcherConnection, declareQuery, Optional.empty())) {
            long start = System.nanoTime();
            statement.execute();
            // Declaring the cursor counts toward read time.
            readTimeNanos.addAndGet(System.nanoTime() - start);
        }
    }

    /**
     * For each column, the mapping's type must equal the handle's type or a VerifyException stops
     * initialization. The read function is then cast to the typed interface matching the type's
     * Java type, so BIGINT (long) goes to longReadFunctions and VARCHAR (Slice) to
     * sliceReadFunctions, with anything else going to objectReadFunctions.
     */
    private void loadColumnMappings()
            throws SQLException
    {
        for (int i = 0; i < columnHandles.size(); i++) {
            JdbcColumnHandle columnHandle = columnHandles.get(i);
            ColumnMapping columnMapping = client.toColumnMapping(session, dispatcherConnection, columnHandle.getJdbcTypeHandle())
                    .orElseThrow(() -> new VerifyException("Column %s has unsupported type %s".formatted(
                            columnHandle.getColumnName(),
                            columnHandle.getJdbcTypeHandle())));
            verify(
                    columnHandle.getColumnType().equals(columnMapping.getType()),
                    "Type mismatch: column handle has type %s but %s is mapped to %s",
                    columnHandle.getColumnType(),
                    columnHandle.getJdbcTypeHandle(),
                    columnMapping.getType());

            Class<?> javaType = columnMapping.getType().getJavaType();
            ReadFunction readFunction = columnMapping.getReadFunction();
            readFunctions[i] = readFunction;
            if (javaType == boolean.class) {
                booleanReadFunctions[i] = (BooleanReadFunction) readFunction;
            }
            else if (javaType == double.class) {
                doubleReadFunctions[i] = (DoubleReadFunction) readFunction;
            }
            else if (javaType == long.class) {
                longReadFunctions[i] = (LongReadFunction) readFunction;
            }
            else if (javaType == Slice.class) {
                sliceReadFunctions[i] = (SliceReadFunction) readFunction;
            }
            else {
                objectReadFunctions[i] = (ObjectReadFunction) readFunction;
            }
        }
    }

    /**
     * Each row becomes an EndpointCandidate; a NULL name, host or token aborts, and an empty
     * result aborts too, since there would be nothing to read. Read time is added only when the
     * list is returned.
     */
    private List<EndpointCandidate> loadEndpoints()
            throws SQLException
    {
        long start = System.nanoTime();
        List<EndpointCandidate> endpoints = new ArrayList<>();
        try (PreparedStatement statement = dispatcherConnection.prepareStatement(ENDPOINT_QUERY)) {
            statement.setString(1, cursorName);
            try (ResultSet resultSet = statement.executeQuery()) {
                while (resultSet.next()) {
                    String endpointName = resultSet.getString("endpointname");
                    int segmentId = resultSet.getInt("gp_segment_id");
                    String host = resultSet.getString("hostname");
                    int port = resultSet.getInt("port");
                    String authToken = resultSet.getString("auth_token");
                    if (endpointName == null || host == null || authToken == null) {
                        throw new TrinoException(JDBC_ERROR, "gp_get_endpoints() returned NULL endpoint fields");
                    }
                    endpoints.add(new EndpointCandidate(segmentId, endpointName, host, port, authToken));
                }
            }
        }
        if (endpoints.isEmpty()) {
            throw new TrinoException(JDBC_ERROR, "gp_get_endpoints() returned no endpoints for parallel cursor worker split " + split);
        }
        readTimeNanos.addAndGet(System.nanoTime() - start);
        return ImmutableList.copyOf(endpoints);
    }

    /**
     * Moves endpoints from the head of pendingEndpoints into new readers while the source is open,
     * the queue accepts pages and fewer than two readers run. Example with five endpoints: the
     * first call starts two, each successful reader starts one more, and after the fifth reports
     * back the queue is finished.
     */
    private void startMoreReaders()
    {
        synchronized (lifecycleLock) {
            while (!closed
                    && pageQueue.isAcceptingPages()
                    && activeReaderCount < DEFAULT_MAX_ENDPOINT_READERS_PER_SOURCE
                    && !pendingEndpoints.isEmpty()) {
                EndpointCandidate endpoint = pendingEndpoints.removeFirst();
                EndpointReader reader = new EndpointReader(endpoint);
                activeReaders.add(reader);
                activeReaderCount++;
                Future<?> future = executor.submit(reader);
                readerFutures.add(future);
            }
            // Reached only after every reader has reported back, so pages already queued are still
            // returned by poll before it yields null.
            if (!closed && activeReaderCount == 0 && pendingEndpoints.isEmpty()) {
                pageQueue.finish();
            }
        }
    }

    /**
     * Called from each reader's finally block on its own thread. completedEndpoints counts failed
     * readers as well. A failure is recorded in the queue before close runs, so a consumer already
     * waiting in poll wakes and rethrows it; on success startMoreReaders runs after the lock is
     * released and takes it again.
     */
    private void readerFinished(EndpointReader reader, Throwable failure)
    {
        synchronized (lifecycleLock) {
            activeReaders.remove(reader);
            activeReaderCount = Math.max(0, activeReaderCount - 1);
            completedEndpoints.incrementAndGet();
            if (failure != null && !closed) {
                pageQueue.fail(failure);
            }
        }
        if (failure == null) {
            startMoreReaders();
        }
        else {
            close();
        }
    }

    /**
     * Wraps in double quotes and doubles embedded ones, so a"b becomes "a""b".
     */
    private static String quoteIdentifier(String identifier)
    {
        return "\"" + identifier.replace("\"", "\"\"") + "\"";
    }

    /**
     * Example: batch size 10000 and endpoint ep1 give RETRIEVE 10000 FROM ENDPOINT "ep1".
     */
    private String buildRetrieveSql(String endpointName)
    {
        return "RETRIEVE " + endpointBatchSize + " FROM ENDPOINT " + quoteIdentifier(endpointName);
    }

    private static String buildEndpointUrl(String baseUrl, String host, int port)
    {
        if (!baseUrl.startsWith("jdbc:")) {
            throw new TrinoException(JDBC_ERROR, "Unsupported JDBC URL: " + baseUrl);
        }

        String raw = baseUrl.substring("jdbc:".length());
        URI uri;
        try {
            uri = new URI(raw);
        }
        catch (URISyntaxException e) {
            throw new TrinoException(JDBC_ERROR, "Invalid JDBC URL: " + baseUrl, e);
        }
        try {
            URI endpointUri = new URI(uri.getScheme(), uri.getUserInfo(), host, port, uri.getPath(), uri.getQuery(), uri.getFragment());
            return "jdbc:" + endpointUri;
        }
        catch (URISyntaxException e) {
            throw new TrinoException(JDBC_ERROR, "Failed to build endpoint JDBC URL", e);
        }
    }

    private Connection openEndpointConnection(EndpointCandidate endpoint)
            throws SQLException
    {
        // A host override from the client replaces the host from gp_get_endpoints; the port is
        // kept.
        String endpointHost = client.getEndpointHostOverride().orElse(endpoint.host());
        String endpointUrl = buildEndpointUrl(client.getBaseConnectionUrl(), endpointHost, endpoint.port());
        // Connects through DriverManager with its own properties instead of the client's
        // connection path; preferQueryMode=simple makes the driver use the simple query protocol.
        Properties properties = new Properties();
        properties.setProperty("user", dispatcherUser);
        properties.setProperty("password", endpoint.authToken());
        properties.setProperty("options", RETRIEVE_OPTIONS);
        properties.setProperty("assumeMinServerVersion", "9.0");
        properties.setProperty("replication", "false");
        properties.setProperty("preferQueryMode", "simple");
        return DriverManager.getConnection(endpointUrl, properties);
    }

    /**
     * Each reference is nulled before it is closed, so a later call, such as close after the
     * source has finished, finds nothing left to release.
     */
    private void closeDispatcherResources()
    {
        Connection connection = dispatcherConnection;
        dispatcherConnection = null;
        closeDispatcherConnection(connection, cursorName);

        ParallelCursorSlotController.Lease lease = dispatcherLease;
        dispatcherLease = null;
        if (lease != null) {
            lease.close();
        }
    }

    /**
     * Closes the cursor and commits; any failure triggers a rollback, and the connection is closed
     * either way with every error swallowed, so cleanup does not throw.
     */
    private static void closeDispatcherConnection(Connection connection, String cursorName)
    {
        if (connection == null) {
            return;
        }
        try (Statement statement = connection.createStatement()) {
            statement.execute("CLOSE " + quoteIdentifier(cursorName));
            connection.commit();
        }
        catch (SQLException | RuntimeException e) {
            try {
                connection.rollback();
            }
            catch (SQLException | RuntimeException ignored) {
            }
        }
        finally {
            try {
                connection.close();
            }
            catch (SQLException | RuntimeException ignored) {
            }
        }
    }

    /**
     * Runtime exceptions pass through unchanged; checked ones are wrapped as JDBC_ERROR.
     */
    private RuntimeException handleException(Exception e)
    {
        if (e instanceof RuntimeException runtimeException) {
            return runtimeException;
        }
        return new TrinoException(JDBC_ERROR, e);
    }

    /**
     * Durations go from nanoseconds to milliseconds by integer division, so 2_500_000 ns logs as
     * 2. queueWaitMs is the time producers waited for room in put.
     */
    private void logCompletion()
    {
        log.info(
                "Parallel cursor worker source completed query=%s cursor=%s partition=%s/%s endpoints=%s/%s rows=%s pages=%s totalMs=%s dispatcherOpenMs=%s endpointOpenMs=%s retrieveMs=%s queueWaitMs=%s slotWaitMs=%s maxQueuedBytes=%s",
                queryId,
                cursorName,
                split.getPartitionId(),
                split.getPartitionCount(),
                completedEndpoints.get(),
                assignedEndpoints,
                completedPositions.get(),
                producedPages.get(),
                (System.nanoTime() - startNanos) / 1_000_000,
                dispatcherOpenNanos / 1_000_000,
                endpointOpenNanos.get() / 1_000_000,
                retrieveNanos.get() / 1_000_000,
                pageQueue.getWaitNanos() / 1_000_000,
                slotWaitNanos.get() / 1_000_000,
                pageQueue.getMaxRetainedBytes());
    }

    /**
     * Reads one endpoint on an executor thread. Its closed flag is separate from the source's, and
     * the JDBC fields are volatile so close called from another thread sees the current objects.
     */
    private final class EndpointReader
            implements Runnable
    {
        private final EndpointCandidate endpoint;
        private volatile Connection connection;
        private volatile Statement statement;
        private volatile ResultSet resultSet;
        private volatile boolean closed;

        private EndpointReader(EndpointCandidate endpoint)
        {
            this.endpoint = requireNonNull(endpoint, "endpoint is null");
        }

        @Override
        public void run()
        {
            Throwable failure = null;
            ParallelCursorSlotController.Lease retrieveLease = null;
            try {
                // The wait can end when either this reader or the whole source is closed.
                retrieveLease = slotController.acquire(session, RETRIEVE, split.getPartitionCount(), () -> closed || ParallelCursorWorkerPageSource.this.closed);
                slotWaitNanos.addAndGet(retrieveLease.getWaitNanos());

                long openStart = System.nanoTime();
                connection = openEndpointConnection(endpoint);
                endpointOpenNanos.addAndGet(System.nanoTime() - openStart);
                statement = connection.createStatement();

                // Each reader owns its own PageBuilder, so only this thread touches it.
                PageBuilder pageBuilder = new PageBuilder(columnHandles.stream()
                        .map(JdbcColumnHandle::getColumnType)
                        .collect(toImmutableList()));
                long lastRetainedBytes = 0;
                boolean endpointDone = false;
                // Each RETRIEVE returns up to endpointBatchSize rows and an empty batch ends the
                // endpoint. Example: batch 1000 and 2500 rows give batches of 1000, 1000, 500 and
                // 0, four statements in all.
                while (!closed && !endpointDone) {
                    long retrieveStart = System.nanoTime();
                    resultSet = statement.executeQuery(buildRetrieveSql(endpoint.name()));
                    retrieveNanos.addAndGet(System.nanoTime() - retrieveStart);

                    long batchRows = drainBatch(resultSet, pageBuilder);
                    closeResultSet();

                    // Adds only the change in builder size, so readerRetainedBytes tracks this
                    // builder's current bytes; the remainder is subtracted after the last page is
                    // buffered.
                    long currentRetainedBytes = pageBuilder.getRetainedSizeInBytes();
                    readerRetainedBytes.addAndGet(currentRetainedBytes - lastRetainedBytes);
                    lastRetainedBytes = currentRetainedBytes;
                    if (batchRows == 0) {
                        endpointDone = true;
                    }
                }
                // Flushes the last partial page, which drainBatch leaves behind when the builder
                // is not full.
                bufferCurrentPage(pageBuilder);
                readerRetainedBytes.addAndGet(-lastRetainedBytes);
            }
            catch (Throwable t) {
                // Any Throwable, including the TrinoException put throws once the queue is closed,
                // is wrapped with the endpoint's details.
                failure = new TrinoException(JDBC_ERROR, "Parallel cursor endpoint reader failed for query %s cursor %s segment %s endpoint %s via %s:%s".formatted(
                        queryId,
                        cursorName,
                        endpoint.segmentId(),
                        endpoint.name(),
                        endpoint.host(),
                        endpoint.port()), t);
            }
            finally {
                // The connection closes before the slot is released, and the outer source hears
                // last, so a follow-on reader starts only after this one's resources are gone.
                close();
                if (retrieveLease != null) {
                    retrieveLease.close();
                }
                readerFinished(this, failure);
            }
        }

        /**
         * Reads rows until the batch ends or the reader closes. Result-set columns are 1-based,
         * hence i + 1. The generic read function decides null first; otherwise the single non-null
         * typed function writes the value. A full builder is flushed at once, and a blocking put
         * there also stalls further RETRIEVE calls.
         */
        private long drainBatch(ResultSet resultSet, PageBuilder pageBuilder)
                throws SQLException
        {
            long rows = 0;
            while (!closed && resultSet.next()) {
                rows++;
                // Positions count as read here, before their page reaches the queue.
                completedPositions.incrementAndGet();
                pageBuilder.declarePosition();
                for (int i = 0; i < columnHandles.size(); i++) {
                    BlockBuilder output = pageBuilder.getBlockBuilder(i);
                    Type type = columnHandles.get(i).getColumnType();
                    if (readFunctions[i].isNull(resultSet, i + 1)) {
                        output.appendNull();
                    }
                    else if (booleanReadFunctions[i] != null) {
                        type.writeBoolean(output, booleanReadFunctions[i].readBoolean(resultSet, i + 1));
                    }
                    else if (doubleReadFunctions[i] != null) {
                        type.writeDouble(output, doubleReadFunctions[i].readDouble(resultSet, i + 1));
                    }
                    else if (longReadFunctions[i] != null) {
                        type.writeLong(output, longReadFunctions[i].readLong(resultSet, i + 1));
                    }
                    else if (sliceReadFunctions[i] != null) {
                        type.writeSlice(output, sliceReadFunctions[i].readSlice(resultSet, i + 1));
                    }
                    else {
                        type.writeObject(output, objectReadFunctions[i].readObject(resultSet, i + 1));
                    }
                }

                if (pageBuilder.isFull()) {
                    bufferCurrentPage(pageBuilder);
                }
            }
            return rows;
        }

        /**
         * Empty builders are skipped so no zero-row pages are queued; reset leaves the builder
         * ready for the next rows, and put may block until the queue has room.
         */
        private void bufferCurrentPage(PageBuilder pageBuilder)
        {
            if (pageBuilder.isEmpty()) {
                return;
            }
            Page page = pageBuilder.build();
            pageBuilder.reset();
            producedPages.incrementAndGet();
            pageQueue.put(page);
        }

        /**
         * Close errors are ignored and the field is cleared, so a later close finds nothing to
         * close.
         */
        private void closeResultSet()
        {
            try {
                ResultSet currentResultSet = resultSet;
                if (currentResultSet != null) {
                    currentResultSet.close();
                }
            }
            catch (SQLException | RuntimeException ignored) {
            }
            resultSet = null;
        }

        /**
         * May run on another thread while run is inside executeQuery, so the statement is
         * cancelled before it is closed. Each step ignores its SQLException so the later steps
         * still run, and fields are nulled so a repeat call skips them.
         */
        private void close()
        {
            closed = true;
            closeResultSet();
            Statement currentStatement = statement;
            statement = null;
            if (currentStatement != null) {
                try {
                    currentStatement.cancel();
                }
                catch (SQLException ignored) {
                }
                try {
                    currentStatement.close();
                }
                catch (SQLException ignored) {
                }
            }
            Connection currentConnection = connection;
            connection = null;
            if (currentConnection != null) {
                try {
                    currentConnection.close();
                }
                catch (SQLException ignored) {
                }
            }
        }
    }

    /**
     * Producer-consumer buffer bounded by retained bytes rather than page count, with one lock and
     * one condition for every state change; waits time out every 100 ms and re-check state.
     */
    private static final class PageQueue
    {
        private final ReentrantLock lock = new ReentrantLock();
        private final Condition changed = lock.newCondition();
        private final ArrayDeque<Page> pages = new ArrayDeque<>();
        private final long maxBytes;
        private long retainedBytes;
        private long maxRetainedBytes;
        private long waitNanos;
        private boolean acceptingPages = true;
        private boolean finished;
        private boolean closed;
        private Throwable failure;

        private PageQueue(long maxBytes)
        {
            // Keeps the budget positive even if a zero or negative size is configured.
            this.maxBytes = Math.max(1L, maxBytes);
        }

        /**
         * Waits while the queue holds bytes and this page would push it past maxBytes. Because of
         * the retainedBytes > 0 test, an empty queue accepts a page of any size. Example with 16
         * MB: at 10 MB queued an 8 MB page waits, while a 20 MB page is taken once the queue is
         * empty. Throws if the queue is closed, failed or finished.
         */
        private void put(Page page)
        {
            long pageBytes = page.getRetainedSizeInBytes();
            long waitStart = 0;
            lock.lock();
            try {
                while (!closed && failure == null && acceptingPages && retainedBytes > 0 && retainedBytes + pageBytes > maxBytes) {
                    if (waitStart == 0) {
                        waitStart = System.nanoTime();
                    }
                    try {
                        changed.await(100, TimeUnit.MILLISECONDS);
                    }
                    catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                        throw new TrinoException(JDBC_ERROR, "Interrupted while waiting for parallel cursor page queue space", e);
                    }
                }
                if (waitStart != 0) {
                    waitNanos += System.nanoTime() - waitStart;
                }
                if (closed || failure != null || !acceptingPages) {
                    throw new TrinoException(JDBC_ERROR, "Parallel cursor page queue is closed");
                }
                pages.add(page);
                retainedBytes += pageBytes;
                maxRetainedBytes = Math.max(maxRetainedBytes, retainedBytes);
                changed.signalAll();
            }
            finally {
                lock.unlock();
            }
        }

        /**
         * Waits until a page, finish, close or failure. A failure is thrown even when pages are
         * still queued; after finish, queued pages come out first and then null. Taking a page
         * frees its bytes and wakes waiting producers.
         */
        private Page poll()
        {
            lock.lock();
            try {
                while (pages.isEmpty() && !finished && !closed && failure == null) {
                    try {
                        changed.await(100, TimeUnit.MILLISECONDS);
                    }
                    catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                        throw new TrinoException(JDBC_ERROR, "Interrupted while waiting for parallel cursor page", e);
                    }
                }
                if (failure != null) {
                    if (failure instanceof RuntimeException runtimeException) {
                        throw runtimeException;
                    }
                    throw new TrinoException(JDBC_ERROR, failure);
                }
                Page page = pages.poll();
                if (page == null) {
                    return null;
                }
                retainedBytes -= page.getRetainedSizeInBytes();
                changed.signalAll();
                return page;
            }
            finally {
                lock.unlock();
            }
        }

        /**
         * Stops further puts but keeps queued pages for poll.
         */
        private void finish()
        {
            lock.lock();
            try {
                acceptingPages = false;
                finished = true;
                changed.signalAll();
            }
            finally {
                lock.unlock();
            }
        }

        /**
         * Overwrites any earlier failure; queued pages stay, but poll throws before returning
         * them.
         */
        private void fail(Throwable throwable)
        {
            lock.lock();
            try {
                failure = throwable;
                acceptingPages = false;
                changed.signalAll();
            }
            finally {
                lock.unlock();
            }
        }

        /**
         * Drops queued pages and resets their byte count, releasing the memory reported by
         * getMemoryUsage.
         */
        private void close()
        {
            lock.lock();
            try {
                closed = true;
                acceptingPages = false;
                pages.clear();
                retainedBytes = 0;
                changed.signalAll();
            }
            finally {
                lock.unlock();
            }
        }

        /**
         * False once the queue is finished, failed or closed; startMoreReaders uses it to stop
         * launching readers.
         */
        private boolean isAcceptingPages()
        {
            lock.lock();
            try {
                return acceptingPages && !closed && failure == null;
            }
            finally {
                lock.unlock();
            }
        }

        private long getRetainedBytes()
        {
            lock.lock();
            try {
                return retainedBytes;
            }
            finally {
                lock.unlock();
            }
        }

        private long getMaxRetainedBytes()
        {
            lock.lock();
            try {
                return maxRetainedBytes;
            }
            finally {
                lock.unlock();
            }
        }

        private long getWaitNanos()
        {
            lock.lock();
            try {
                return waitNanos;
            }
            finally {
                lock.unlock();
            }
        }

        private long getMaxBytes()
        {
            return maxBytes;
        }
    }

    /**
     * One row of gp_get_endpoints; the auth token becomes the password of the endpoint connection.
     */
    private record EndpointCandidate(int segmentId, String name, String host, int port, String authToken)
    {
    }
}
