package io.trino.plugin.adb.connector.protocol.gpfdist.load;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/**
 * Frames the body of a response to a segment's GET in gpfdist protocol 1: a sequence of blocks,
 * each a one-byte type, a four-byte big-endian payload length and the payload. A data chunk is sent
 * as F (file name), O (byte offset of the chunk, 8 bytes), L (line number of its first row,
 * 8 bytes) and D (the rows); an empty D block ends the stream, and an E block carries an error
 * message that fails the reading segment.
 */
public class GpfdistPacketBuilder
{
    private static final int HEADER_SIZE = 5;

    private final byte[] fileName;
    private long offset;
    private long lineNumber = 1;

    public GpfdistPacketBuilder(String fileName)
    {
        this.fileName = fileName.getBytes(StandardCharsets.UTF_8);
    }

    public byte[] createDataPacket(PageSerializationResult result)
    {
        ByteArrayOutputStream packet = new ByteArrayOutputStream(result.data().length + 64);
        writeHeader(packet);
        writeBlock(packet, 'D', result.data());
        offset += result.data().length;
        lineNumber += result.rowCount();
        return packet.toByteArray();
    }

    public byte[] createErrorPacket(Throwable error)
    {
        ByteArrayOutputStream packet = new ByteArrayOutputStream();
        writeBlock(packet, 'E', String.valueOf(error.getMessage()).getBytes(StandardCharsets.UTF_8));
        return packet.toByteArray();
    }

    public byte[] createEndPacket()
    {
        ByteArrayOutputStream packet = new ByteArrayOutputStream(HEADER_SIZE);
        writeBlock(packet, 'D', new byte[0]);
        return packet.toByteArray();
    }

    /**
     * A whole stream without rows, for a segment that has nothing to read.
     */
    public byte[] createSingleEmptyDataPacket()
    {
        ByteArrayOutputStream packet = new ByteArrayOutputStream();
        writeHeader(packet);
        writeBlock(packet, 'D', new byte[0]);
        return packet.toByteArray();
    }

    private void writeHeader(ByteArrayOutputStream packet)
    {
        writeBlock(packet, 'F', fileName);
        writeBlock(packet, 'O', ByteBuffer.allocate(Long.BYTES).putLong(offset).array());
        writeBlock(packet, 'L', ByteBuffer.allocate(Long.BYTES).putLong(lineNumber).array());
    }

    private static void writeBlock(ByteArrayOutputStream packet, char type, byte[] payload)
    {
        packet.write(type);
        packet.writeBytes(ByteBuffer.allocate(Integer.BYTES).putInt(payload.length).array());
        packet.writeBytes(payload);
    }
}
