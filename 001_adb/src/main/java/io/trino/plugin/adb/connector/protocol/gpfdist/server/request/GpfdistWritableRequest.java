/*
 * Parses the gpfdist headers of one segment's POST into an immutable value. create reads the
 * required headers through required and the optional ones through ofNullable. The getters expose
 * the protocol, segment, sequence and done flag for the code that orders and ends each segment's
 * writes. The transaction, command and scan ids and the segment count appear only in toString.
 */
package io.trino.plugin.adb.connector.protocol.gpfdist.server.request;

import jakarta.ws.rs.core.MultivaluedMap;

import java.util.Optional;

import static java.util.Optional.ofNullable;

/**
 * Request details taken from the gpfdist HTTP headers of one POST by a segment writing into a
 * writable external table. The first POST of a segment has sequence 1, the last one carries the
 * done flag.
 */
public class GpfdistWritableRequest
{
    private final String tableName;
    private final String transactionId;
    private final String commandId;
    private final String scanId;
    private final short gpProtocol;
    /**
     * This is boxed, but it is always set, because create fills it through Integer.parseInt.
     */
    private final Integer segmentId;
    /**
     * Empty when X-GP-SEGMENT-COUNT is absent; a value that is present but not numeric fails
     * create.
     */
    private final Optional<Integer> segmentsCount;
    private final long gpSequence;
    /**
     * Empty when X-GP-DONE is absent. Only "1" gives true, so "0" or any other text gives false.
     */
    private final Optional<Boolean> lastChunk;

    private GpfdistWritableRequest(
            String tableName,
            String transactionId,
            String commandId,
            String scanId,
            short gpProtocol,
            Integer segmentId,
            Optional<Integer> segmentsCount,
            long gpSequence,
            Optional<Boolean> lastChunk)
    {
        this.tableName = tableName;
        this.transactionId = transactionId;
        this.commandId = commandId;
        this.scanId = scanId;
        this.gpProtocol = gpProtocol;
        this.segmentId = segmentId;
        this.segmentsCount = segmentsCount;
        this.gpSequence = gpSequence;
        this.lastChunk = lastChunk;
    }

    /**
     * X-GP-PROTO, X-GP-SEGMENT-ID and X-GP-SEQ are required; a missing or non-numeric one fails
     * the request. X-GP-DONE is "1" on the last request of a segment.
     */
    public static GpfdistWritableRequest create(String tableName, MultivaluedMap<String, String> headers)
    {
        // The X-GP-XID, X-GP-CID and X-GP-SN values are null when their headers are absent. A
        // number header that is present but malformed throws NumberFormatException, which is a
        // subclass of IllegalArgumentException. Callers therefore see one exception type for both
        // missing and malformed headers.
        return new GpfdistWritableRequest(
                tableName,
                headers.getFirst("X-GP-XID"),
                headers.getFirst("X-GP-CID"),
                headers.getFirst("X-GP-SN"),
                Short.parseShort(required(headers, "X-GP-PROTO")),
                Integer.parseInt(required(headers, "X-GP-SEGMENT-ID")),
                ofNullable(headers.getFirst("X-GP-SEGMENT-COUNT")).map(Integer::parseInt),
                Long.parseLong(required(headers, "X-GP-SEQ")),
                ofNullable(headers.getFirst("X-GP-DONE")).map("1"::equals));
    }

    private static String required(MultivaluedMap<String, String> headers, String name)
    {
        // getFirst returns null for a missing header, which becomes the exception here. An empty
        // value passes this check and fails later in the number parse.
        return ofNullable(headers.getFirst(name))
                .orElseThrow(() -> new IllegalArgumentException("Missing gpfdist header " + name));
    }

    public short getGpProtocol()
    {
        return gpProtocol;
    }

    public Integer getSegmentId()
    {
        return segmentId;
    }

    public long getGpSequence()
    {
        return gpSequence;
    }

    public Optional<Boolean> isLastChunk()
    {
        return lastChunk;
    }

    @Override
    public String toString()
    {
        return "GpfdistWritableRequest{" +
                "tableName='" + tableName + '\'' +
                ", transactionId='" + transactionId + '\'' +
                ", commandId='" + commandId + '\'' +
                ", scanId='" + scanId + '\'' +
                ", gpProtocol=" + gpProtocol +
                ", segmentId=" + segmentId +
                ", segmentsCount=" + segmentsCount +
                ", gpSequence=" + gpSequence +
                ", lastChunk=" + lastChunk +
                '}';
    }
}
