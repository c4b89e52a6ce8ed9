/*
 * Carries one chunk of encoded rows, of which the first length bytes of data are valid; lastBlock
 * marks the end of the stream, and emptyLast() builds a zero-length marker.
 */
package io.trino.plugin.greengagedb.gpfdist.stream;

public record RowBlock(byte[] data, int length, boolean lastBlock)
{
    public RowBlock
    {
        if (data == null) {
            throw new IllegalArgumentException("data is null");
        }
        if (length < 0 || length > data.length) {
            throw new IllegalArgumentException("length out of bounds");
        }
    }

    public static RowBlock emptyLast()
    {
        return new RowBlock(new byte[0], 0, true);
    }
}
