/*
 * Serves the HTTP side of the gpfdist protocol for one connector: GET /gpfdist/read/{tableName}
 * streams data produced through a registered WriteContext to a segment, and POST
 * /gpfdist/write/{tableName} feeds data sent by segments into a registered ReadContext. Both
 * endpoints find their context by a ContextId built from the table name. When no context is
 * registered, GET answers with an empty packet and POST with a 400. Write requests follow a
 * per-segment order: sequence 1 registers a GpfdistSegmentRequestProcessor, later chunks are
 * decoded by it, and a chunk flagged last stops it. Slow work runs on a shared executor, which
 * replies through the suspended AsyncResponse.
 */
package io.trino.plugin.adb.connector.protocol.gpfdist.server;

import com.google.common.base.Preconditions;
import com.google.inject.Inject;

import io.airlift.log.Logger;
import io.trino.plugin.adb.AdbPluginConfig;
import io.trino.plugin.adb.connector.protocol.gpfdist.ContextManager;
import io.trino.plugin.adb.connector.protocol.gpfdist.ExecutorServiceProvider;
import io.trino.plugin.adb.connector.protocol.gpfdist.GpfdistUtil;
import io.trino.plugin.adb.connector.protocol.gpfdist.load.GpfdistPacketBuilder;
import io.trino.plugin.adb.connector.protocol.gpfdist.load.PageProcessor;
import io.trino.plugin.adb.connector.protocol.gpfdist.load.context.WriteContext;
import io.trino.plugin.adb.connector.protocol.gpfdist.load.process.PageProcessorFactory;
import io.trino.plugin.adb.connector.protocol.gpfdist.metadata.ContextId;
import io.trino.plugin.adb.connector.protocol.gpfdist.server.request.GpfdistReadableRequest;
import io.trino.plugin.adb.connector.protocol.gpfdist.server.request.GpfdistWritableRequest;
import io.trino.plugin.adb.connector.protocol.gpfdist.unload.InputDataProcessor;
import io.trino.plugin.adb.connector.protocol.gpfdist.unload.InputDataProcessorFactory;
import io.trino.plugin.adb.connector.protocol.gpfdist.unload.context.ReadContext;
import io.trino.plugin.adb.connector.protocol.gpfdist.unload.process.GpfdistSegmentRequestProcessor;

import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.container.AsyncResponse;
import jakarta.ws.rs.container.Suspended;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.HttpHeaders;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.io.InputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.Optional;
import java.util.concurrent.ExecutorService;

/**
 * Main entry point for writing and reading data from gpfdist perspect.
 */
@Path("/gpfdist")
public class GpfdistResource
{
    private static final Logger log = Logger.get(GpfdistResource.class);

    /**
     * Each endpoint accepts a single X-GP-PROTO value, 1 for GET and 0 for POST; any other value
     * fails a Preconditions check with IllegalArgumentException.
     */
    private static final int GPFDIST_FOR_READ_PROTOCOL_VERSION = 1;
    private static final int GPFDIST_FOR_WRITE_PROTOCOL_VERSION = 0;

    /**
     * GET looks up write contexts and POST looks up read contexts, both keyed by a ContextId made
     * from the path's table name.
     */
    private final ContextManager<WriteContext> writeContextManager;
    private final ContextManager<ReadContext> readContextManager;
    /**
     * Taken from a static provider rather than injected, so every instance of this resource shares
     * one pool for GET streaming and POST data chunks.
     */
    private final ExecutorService executorService;

    private final AdbPluginConfig pluginConfig;
    private final InputDataProcessorFactory<String> inputDataProcessorFactory;
    private final PageProcessorFactory pageProcessorFactory;

    @Inject
    public GpfdistResource(
            ContextManager<WriteContext> writeContextManager,
            ContextManager<ReadContext> readContextManager,
            AdbPluginConfig pluginConfig,
            InputDataProcessorFactory<String> inputDataProcessorFactory,
            PageProcessorFactory pageProcessorFactory)
    {
        this.writeContextManager = writeContextManager;
        this.readContextManager = readContextManager;
        this.pluginConfig = pluginConfig;
        this.inputDataProcessorFactory = inputDataProcessorFactory;
        this.pageProcessorFactory = pageProcessorFactory;
        executorService = ExecutorServiceProvider.GPFDIST_HTTP_REQUEST_EXECUTOR_SERVICE;
    }

    /**
     * Gets data from gpfdist readable external table.
     *
     * @param tableName     name of target external table
     * @param headers       http headers
     * @param asyncResponse http response for replying gpfist servers.
     */
    @GET
    @Produces({MediaType.TEXT_PLAIN})
    @Path("/read/{tableName}")
    public void get(@PathParam("tableName") String tableName,
            @Context HttpHeaders headers,
            @Suspended AsyncResponse asyncResponse)
    {
        // Parsing and the version check run on the request thread before any work is queued; a
        // mismatch throws out of this method before any response is resumed.
        GpfdistReadableRequest request = GpfdistReadableRequest.create(tableName, headers.getRequestHeaders());
        Preconditions.checkArgument(request.getGpProtocol() == GPFDIST_FOR_READ_PROTOCOL_VERSION,
                String.format("Gpfdist protocol of version %d is only supported", GPFDIST_FOR_READ_PROTOCOL_VERSION));
        log.info("Input GET gpfdist request: %s", request);

        Optional<WriteContext> writeContextOptional = writeContextManager.get(new ContextId(tableName));
        // A table with no write context still gets an OK reply, one that carries a single empty
        // data packet instead of an error.
        if (writeContextOptional.isPresent()) {
            final WriteContext writeContext = writeContextOptional.get();
            // Streaming runs on the executor so this request thread returns at once; the response
            // stays suspended until processGetRequest resumes it.
            executorService.submit(() -> processGetRequest(asyncResponse, request, writeContext, tableName));
        }
        else {
            log.info("There is no data for loading responded by request: %s", request);
            sendEmptyResponse(tableName, asyncResponse, request);
        }
    }

    private void processGetRequest(AsyncResponse asyncResponse, GpfdistReadableRequest request, WriteContext writeContext, String tableName)
    {
        // The configured write buffer size is converted to bytes and narrowed to int to serve as
        // the pipe capacity.
        int bufferSizeInBytes = Long.valueOf(pluginConfig.getWriteBufferSize().toBytes()).intValue();
        // The page processor writes into outputStream, and the HTTP layer reads the connected
        // inputStream as the response body; a writer blocks once the pipe holds bufferSizeInBytes
        // unread bytes.
        try (PipedOutputStream outputStream = new PipedOutputStream();
                PipedInputStream inputStream = new PipedInputStream(outputStream, bufferSizeInBytes)) {
            PageProcessor gpfdistPageProcessor = pageProcessorFactory.create(writeContext, request, outputStream);
            // Registering hands the processor to the write side; if the provider refuses it (add
            // returns false), the segment gets the same empty-packet reply as when no context
            // exists.
            boolean isAdded = writeContext.getPageProcessorProvider().add(gpfdistPageProcessor);
            if (isAdded) {
                asyncResponse.resume(createOkGetResponseBuilder(request)
                        .entity(inputStream).build());
            }
            else {
                sendEmptyResponse(tableName, asyncResponse, request);
            }
            log.info("Request completed successfully: %s", request);
        }
        catch (Exception e) {
            // Any failure while creating or registering the processor becomes a 500 whose
            // plain-text body is the exception message, still carrying the request's protocol
            // header.
            asyncResponse.resume(Response.serverError()
                    .header(HttpHeaders.CONTENT_TYPE, MediaType.TEXT_PLAIN)
                    .header("X-GP-PROTO", request.getGpProtocol())
                    .entity(e.getMessage()).build());
            log.error("Request %s is failed. Error: %s", request, e.getMessage());
        }
    }

    private void sendEmptyResponse(String tableName, AsyncResponse asyncResponse, GpfdistReadableRequest request)
    {
        // The empty packet is built for a file name that GpfdistUtil derives from the table name.
        asyncResponse.resume(createOkGetResponseBuilder(request)
                .entity(new GpfdistPacketBuilder(GpfdistUtil.createGpfdistFileName(tableName))
                        .createSingleEmptyDataPacket()).build());
    }

    private Response.ResponseBuilder createOkGetResponseBuilder(GpfdistReadableRequest request)
    {
        // These headers go on every successful GET: plain text, caching disabled, and X-GP-PROTO
        // echoing the segment's value, which is 1 after the check in get.
        return Response.ok()
                .header(HttpHeaders.CONTENT_TYPE, MediaType.TEXT_PLAIN)
                .header(HttpHeaders.CACHE_CONTROL, "no-cache")
                .header("X-GP-PROTO", request.getGpProtocol());
    }

    /**
     * Gets data from gpfdist writing table and fill {@link ReadContext#rowProcessingService}
     * which sends data to pages.
     * Data sending per segment is done in {@link GpfdistSegmentRequestProcessor#process(InputStream)}
     * via handling http requests from segments.
     *
     * @param tableName     name of target writing table.
     * @param data          raw gpfdist packet data as input stream
     * @param headers       http headers
     * @param asyncResponse http response for replying gpfdist servers.
     */
    @POST
    @Consumes({MediaType.WILDCARD})
    @Path("/write/{tableName}")
    public void post(@PathParam("tableName") String tableName, InputStream data,
            @Context HttpHeaders headers,
            @Suspended AsyncResponse asyncResponse)
    {
        // Header parsing and the version check sit inside the try, so a failure at any step before
        // the async hand-off ends as a 500 through failWriteResponse.
        try {
            GpfdistWritableRequest request = GpfdistWritableRequest.create(tableName, headers.getRequestHeaders());
            log.debug("Received POST request: %s", request);
            Preconditions.checkArgument(request.getGpProtocol() == GPFDIST_FOR_WRITE_PROTOCOL_VERSION,
                    "Gpfdist protocol version %s for write operation is supported", GPFDIST_FOR_WRITE_PROTOCOL_VERSION);
            Optional<ReadContext> readContextOptional = readContextManager.get(new ContextId(tableName));
            // Without a read context no segment processor can exist, so the request is refused
            // with 400 and its body is never read.
            if (readContextOptional.isEmpty()) {
                processNotFoundQueryRequest(tableName, asyncResponse, request);
            }
            else {
                final ReadContext readContext = readContextOptional.get();
                // Order matters: sequence 1 is handled as the initial request even when it is also
                // flagged last, so sequence=1 with last-chunk=true only registers a processor; any
                // other sequence goes to data or teardown by the last-chunk flag.
                if (initialRequest(request)) {
                    processInitialRequest(asyncResponse, readContext, request);
                }
                else if (!isLast(request)) {
                    processDataRequest(data, asyncResponse, readContext, request);
                }
                else {
                    processTearDownRequest(asyncResponse, readContext, request);
                }
            }
        }
        catch (Exception e) {
            failWriteResponse(asyncResponse, e);
        }
    }

    private static void processNotFoundQueryRequest(String tableName, AsyncResponse asyncResponse, GpfdistWritableRequest request)
    {
        String errorMessage = "No active query for writeable table: " + tableName;
        // The reason travels as the HTTP status reason phrase, not as a response body.
        asyncResponse.resume(Response.status(Response.Status.BAD_REQUEST.getStatusCode(), errorMessage)
                .header("X-GP-PROTO", request.getGpProtocol()).build());
        log.error("Failed to processed request: %s. Error: %s", request, errorMessage);
    }

    private void processInitialRequest(AsyncResponse asyncResponse, ReadContext readContext, GpfdistWritableRequest request)
    {
        // Decoder and row processing service come from the shared ReadContext, so each segment's
        // processor feeds rows into the same service.
        InputDataProcessor dataProcessor = inputDataProcessorFactory.create(readContext.getRowDecoder(), readContext.getRowProcessingService());
        // an already registered processor for the segment is kept
        readContext
                .getRowProcessingService().getSegmentDataProcessors()
                .putIfAbsent(request.getSegmentId(), new GpfdistSegmentRequestProcessor(request.getSegmentId(), dataProcessor));
        // The initial request carries no rows, and the OK is sent synchronously on the request
        // thread.
        asyncResponse.resume(Response.ok().header("X-GP-PROTO", request.getGpProtocol()).build());
        log.debug("Request for initial data transferring completed successfully: %s", request);
    }

    private void processDataRequest(InputStream data, AsyncResponse asyncResponse, ReadContext readContext, GpfdistWritableRequest request)
    {
        // Decoding runs on the executor, so the InputStream is consumed after post has returned,
        // with the response held until processing ends; a chunk from a segment that never sent
        // sequence 1 fails in getSegmentProcessor and is answered with 500.
        executorService.submit(() -> {
            try {
                GpfdistSegmentRequestProcessor processor = getSegmentProcessor(readContext, request.getSegmentId());
                processor.process(data);
                asyncResponse.resume(Response.ok().header("X-GP-PROTO", request.getGpProtocol()).build());
                log.debug("Processing request for transferring data completed successfully: %s", request);
            }
            catch (Exception e) {
                failWriteResponse(asyncResponse, e);
            }
        });
    }

    private void processTearDownRequest(AsyncResponse asyncResponse, ReadContext readContext, GpfdistWritableRequest request)
    {
        // Runs on the request thread; a missing processor throws IllegalStateException, which the
        // catch in post turns into a 500.
        GpfdistSegmentRequestProcessor processor = getSegmentProcessor(readContext, request.getSegmentId());
        processor.stop();
        asyncResponse.resume(Response.ok().header("X-GP-PROTO", request.getGpProtocol()).build());
        log.debug("Processing request for finishing data transferring completed successfully: %s", request);
    }

    private GpfdistSegmentRequestProcessor getSegmentProcessor(ReadContext readContext, Integer segmentId)
    {
        // An unknown segment id yields null from the map, which becomes an IllegalStateException
        // naming that id.
        return Optional.ofNullable(readContext.getRowProcessingService().getSegmentDataProcessors().get(segmentId))
                .orElseThrow(() -> new IllegalStateException("Failed to get segment request processor by segmentId: " + segmentId));
    }

    private void failWriteResponse(AsyncResponse asyncResponse, Throwable e)
    {
        // The header uses the fixed write protocol version rather than the request's, because the
        // failure may come before the request was parsed; no body is sent, and the stack trace
        // goes only to the log.
        asyncResponse.resume(Response.serverError().header("X-GP-PROTO", GPFDIST_FOR_WRITE_PROTOCOL_VERSION).build());
        log.error(e, "Failed to process request: %s. ", e.getMessage());
    }

    private boolean initialRequest(GpfdistWritableRequest request)
    {
        // Only sequence number 1 counts as the start; values such as 0 or 2 fall through to data
        // or teardown handling.
        return request.getGpSequence() == 1;
    }

    private boolean isLast(GpfdistWritableRequest request)
    {
        // An absent last-chunk header means not last, so such a request is handled as data.
        return request.isLastChunk().isPresent() && request.isLastChunk().get();
    }
}
