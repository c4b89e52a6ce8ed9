/*
 * Holds the values of one gpfdist read request. The static create method builds it from an HTTP
 * header map. Some headers are kept as raw strings. Optional ones become Optional values that are
 * empty when the header is absent, and numeric ones are parsed to Integer. The protocol header is
 * parsed to a short and has no fallback. The request id is not read from any header but generated
 * from the table name. Only the protocol is readable through a getter, while toString prints every
 * field.
 */
package io.trino.plugin.adb.connector.protocol.gpfdist.server.request;

import jakarta.ws.rs.core.MultivaluedMap;

import java.util.Optional;
import java.util.UUID;

import static java.lang.Integer.parseInt;
import static java.util.Optional.ofNullable;

public class GpfdistReadableRequest implements ReadableRequest
{
    /**
     * Generated by createRequestId, so each created request gets its own id, even for the same
     * table.
     */
    private String requestId;
    /**
     * transactionId, commandId and scanId come straight from getFirst and stay null when their
     * header is missing.
     */
    private String transactionId;
    private String commandId;
    private String scanId;
    /**
     * Optional fields in this group and below are empty when the matching header is absent from
     * the map.
     */
    private Optional<Integer> segmentId;
    private Optional<Integer> segmentsCount;
    private Optional<Integer> lineDelimiterLength;

    /**
     * Primitive, so it has no absent state: create throws rather than leaving it unset.
     */
    private short gpProtocol;
    private Optional<String> gpMasterHost;
    private Optional<Integer> gpMasterPort;
    private Optional<String> gpcsvFormat;

    private Optional<String> gpSegmentConfigPath;
    private Optional<String> gpSegmentDataDirectory;
    private Optional<String> gpDatabase;
    private Optional<String> gpUser;
    private Optional<Integer> gpSegmentPort;
    private Optional<Integer> gpSessionId;

    public GpfdistReadableRequest(String requestId,
            String transactionId,
            String commandId,
            String scanId,
            Optional<Integer> segmentId,
            Optional<Integer> segmentsCount,
            Optional<Integer> lineDelimiterLength,
            short gpProtocol,
            Optional<String> gpMasterHost,
            Optional<Integer> gpMasterPort,
            Optional<String> gpcsvFormat,
            Optional<String> gpSegmentConfigPath,
            Optional<String> gpSegmentDataDirectory,
            Optional<String> gpDatabase,
            Optional<String> gpUser,
            Optional<Integer> gpSegmentPort,
            Optional<Integer> gpSessionId)
    {
        this.requestId = requestId;
        this.transactionId = transactionId;
        this.commandId = commandId;
        this.scanId = scanId;
        this.segmentId = segmentId;
        this.segmentsCount = segmentsCount;
        this.lineDelimiterLength = lineDelimiterLength;
        this.gpProtocol = gpProtocol;
        this.gpMasterHost = gpMasterHost;
        this.gpMasterPort = gpMasterPort;
        this.gpcsvFormat = gpcsvFormat;
        this.gpSegmentConfigPath = gpSegmentConfigPath;
        this.gpSegmentDataDirectory = gpSegmentDataDirectory;
        this.gpDatabase = gpDatabase;
        this.gpUser = gpUser;
        this.gpSegmentPort = gpSegmentPort;
        this.gpSessionId = gpSessionId;
    }

    /**
     * Values are parsed eagerly. A non-numeric value in any numeric header throws
     * NumberFormatException. A missing X-GP-PROTO makes get return null, so the chained getFirst
     * throws NullPointerException. For list-based numeric headers only the first value counts, so
     * X-GP-SEGMENT-ID values "3" and "5" give segmentId Optional[3].
     */
    public static GpfdistReadableRequest create(String tableName, MultivaluedMap<String, String> gpfdistHeader)
    {
        return new GpfdistReadableRequest(
                createRequestId(tableName),
                gpfdistHeader.getFirst("X-GP-XID"),
                gpfdistHeader.getFirst("X-GP-CID"),
                gpfdistHeader.getFirst("X-GP-SN"),
                ofNullable(gpfdistHeader.get("X-GP-SEGMENT-ID")).map(v -> parseInt(v.getFirst())),
                ofNullable(gpfdistHeader.get("X-GP-SEGMENT-COUNT")).map(v -> parseInt(v.getFirst())),
                ofNullable(gpfdistHeader.get("X-GP-LINE-DELIM-LENGTH")).map(v -> parseInt(v.getFirst())),
                Short.parseShort(gpfdistHeader.get("X-GP-PROTO").getFirst()),
                ofNullable(gpfdistHeader.getFirst("X-GP-MASTER_HOST")),
                ofNullable(gpfdistHeader.get("X-GP-MASTER_PORT")).map(v -> parseInt(v.getFirst())),
                ofNullable(gpfdistHeader.getFirst("X-GP-CSVOPT")),
                ofNullable(gpfdistHeader.getFirst("X-GP_SEG_PG_CONF")),
                ofNullable(gpfdistHeader.getFirst("X-GP_SEG_DATADIR")),
                ofNullable(gpfdistHeader.getFirst("X-GP-DATABASE")),
                ofNullable(gpfdistHeader.getFirst("X-GP-X-GP-USER")),
                ofNullable(gpfdistHeader.get("X-GP-X-GP-SEG-PORT")).map(v -> parseInt(v.getFirst())),
                ofNullable(gpfdistHeader.getFirst("x-gp-session-id")).map(Integer::parseInt));
    }

    /**
     * For table name orders the id is "orders_" followed by a random 36-character UUID, so
     * repeated reads of one table get distinct ids.
     */
    private static String createRequestId(String tableName)
    {
        return tableName + "_" + UUID.randomUUID();
    }

    public short getGpProtocol()
    {
        return gpProtocol;
    }

    /**
     * String ids are wrapped in single quotes, and Optional fields print through
     * Optional.toString, for example Optional[3] or Optional.empty.
     */
    @Override
    public String toString()
    {
        return "GpfdistReadableRequest{" +
                "requestId='" + requestId + '\'' +
                ", transactionId='" + transactionId + '\'' +
                ", commandId='" + commandId + '\'' +
                ", scanId='" + scanId + '\'' +
                ", segmentId=" + segmentId +
                ", segmentsCount=" + segmentsCount +
                ", lineDelimiterLength=" + lineDelimiterLength +
                ", gpProtocol=" + gpProtocol +
                ", gpMasterHost=" + gpMasterHost +
                ", gpMasterPort=" + gpMasterPort +
                ", gpcsvFormat=" + gpcsvFormat +
                ", gpSegmentConfigPath=" + gpSegmentConfigPath +
                ", gpSegmentDataDirectory=" + gpSegmentDataDirectory +
                ", gpDatabase=" + gpDatabase +
                ", gpUser=" + gpUser +
                ", gpSegmentPort=" + gpSegmentPort +
                ", gpSessionId=" + gpSessionId +
                '}';
    }
}
