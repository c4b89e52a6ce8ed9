package io.trino.plugin.adb.connector.protocol.gpfdist.load.process;

import io.airlift.log.Logger;
import io.trino.plugin.adb.connector.protocol.gpfdist.Context;
import io.trino.plugin.adb.connector.protocol.gpfdist.GpfdistUtil;
import io.trino.plugin.adb.connector.protocol.gpfdist.load.GpfdistPacketBuilder;
import io.trino.plugin.adb.connector.protocol.gpfdist.load.PageProcessor;
import io.trino.plugin.adb.connector.protocol.gpfdist.load.PageSerializationResult;
import io.trino.plugin.adb.connector.protocol.gpfdist.load.PageSerializer;
import io.trino.plugin.adb.connector.protocol.gpfdist.load.context.WriteContext;
import io.trino.plugin.adb.connector.protocol.gpfdist.server.request.ReadableRequest;
import io.trino.spi.Page;
import io.trino.spi.StandardErrorCode;
import io.trino.spi.TrinoException;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;

/**
 * Processes data pages during the load process from Trino to GPFDIST.
 * <p>
 * Converts Trino page data into GPFDIST protocol packets for readable request delivery.
 * Manages output streaming and completion signaling during data transfer operations.
 * </p>
 */
public class GpfdistPageProcessor
        implements PageProcessor
{
    private static final Logger log = Logger.get(GpfdistPageProcessor.class);

    private final OutputStream outputStream;
    private final WriteContext writeContext;
    private final ReadableRequest request;
    private final PageSerializer pageSerializer;
    private final ByteBuffer pageLengthBuffer;
    private final GpfdistPacketBuilder packetBuilder;

    private long processedPages;
    private long processedRows;
    private long processedBytes;
    private long bytesWritten;

    /**
     * Initializes a page processor for the Trino to GPFDIST load process.
     *
     * @param outputStream  Output stream for writing GPFDIST protocol packets
     * @param request       Readable request from Greenplum
     * @param writeContext  Context containing load metadata
     * @param pageSerializer Serializer for converting page data to line format
     */
    public GpfdistPageProcessor(OutputStream outputStream, ReadableRequest request, Context writeContext, PageSerializer pageSerializer)
    {
        this.outputStream = outputStream;
        // The constructor accepts any Context but needs a WriteContext. Any other type throws
        // ClassCastException here.
        this.writeContext = (WriteContext) writeContext;
        this.request = request;
        this.pageSerializer = pageSerializer;
        this.pageLengthBuffer = ByteBuffer.allocate(4);
        // Every packet from this processor carries the gpfdist path of the external table.
        this.packetBuilder = new GpfdistPacketBuilder(GpfdistUtil.createGpfdistFileName(writeContext.getMetadata().getExternalTable()));
    }

    /**
     * Processes a data page by converting it to line data format.
     *
     * @param page Data page to process
     * @throws TrinoException if processing fails
     */
    @Override
    public void process(Page page)
    {
        try {
            // Memory usage grows before serialization, so the sink's backpressure check in
            // appendPage sees the page at once.
            writeContext.getMemoryUsage().addAndGet(page.getRetainedSizeInBytes());

            PageSerializationResult serializationResult = pageSerializer.serialize(page);
            outputStream.write(packetBuilder.createDataPacket(serializationResult));
            // The buffer is measured in retained page size, not in serialized bytes.
            bytesWritten += page.getRetainedSizeInBytes();
            pageLengthBuffer.clear();

            // Flushing happens only once the buffered amount reaches the buffer size. For example,
            // with a 1 MB buffer and 300 KB pages, the fourth page flushes 1200 KB, which moves
            // from memory usage to completed bytes.
            if (bytesWritten >= writeContext.getWriteBufferSize().toBytes()) {
                outputStream.flush();
                log.debug("Sent data packet with size %d for request %s", bytesWritten, request);

                writeContext.getCompletedBytes().addAndGet(bytesWritten);
                writeContext.getMemoryUsage().addAndGet(-bytesWritten);
                bytesWritten = 0;
            }

            processedPages++;
            processedRows += serializationResult.rowCount();
            processedBytes += page.getRetainedSizeInBytes();
        }
        catch (Exception e) {
            // On failure, an error packet is sent so the reading side sees the failure, then the
            // stream is closed, then the exception is thrown. If writing the error packet fails,
            // that RuntimeException is thrown instead, after the stream is closed.
            String errMsg = "Failed to process page: " + e.getMessage();
            log.error(e, errMsg);
            try {
                writePacket(packetBuilder.createErrorPacket(e));
            }
            finally {
                close();
            }
            throw new TrinoException(StandardErrorCode.GENERIC_INTERNAL_ERROR, errMsg, e);
        }
    }

    @Override
    public void stop()
    {
        // Exactly one closing packet is sent. An error packet is sent if the context failed, an
        // end packet if any page was processed, and otherwise a single empty data packet, so zero
        // pages still yields a reply.
        Throwable error = writeContext.getError();
        if (error != null) {
            writePacket(packetBuilder.createErrorPacket(error));
            log.warn("Stopped writing process with error. Sent error packet data for request: %s", error);
        }
        else if (processedPages > 0) {
            writePacket(packetBuilder.createEndPacket());
            log.info("Stopped writing process. Sent finished packet data for request: %s", request);
        }
        else {
            writePacket(packetBuilder.createSingleEmptyDataPacket());
            log.info("Stopped writing process. Sent finished single empty packet data for request: %s", request);
        }

        log.info("Processing pages result: pages=%d, rows=%d, estimated bytes=%d. Request: %s",
                processedPages, processedRows, processedBytes, request);
        // Bytes written since the last flush move from memory usage to completed bytes too.
        writeContext.getCompletedBytes().addAndGet(bytesWritten);
        writeContext.getMemoryUsage().addAndGet(-bytesWritten);
        bytesWritten = 0;

        // The stream is closed after the closing packet, so the processor cannot be used after
        // stop.
        close();
    }

    private void writePacket(byte[] dataPacket)
    {
        try {
            outputStream.write(dataPacket);
            outputStream.flush();
        }
        catch (IOException e) {
            throw new RuntimeException("Failed to write end packet data: " + e.getMessage(), e);
        }
    }

    /**
     * Closes the output stream to flush any remaining data.
     */
    private void close()
    {
        try {
            outputStream.close();
        }
        catch (IOException e) {
            throw new RuntimeException("Failed to close processing data stream" + e.getMessage(), e);
        }
    }

    @Override
    public String toString()
    {
        return "GpfdistPageProcessor{" +
                "writeContext=" + writeContext +
                ", processedPages=" + processedPages +
                ", processedRows=" + processedRows +
                ", processedBytes=" + processedBytes +
                ", request=" + request +
                '}';
    }
}
