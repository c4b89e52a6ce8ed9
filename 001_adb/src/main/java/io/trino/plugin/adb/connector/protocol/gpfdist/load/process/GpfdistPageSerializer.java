/*
 * Serializes a Trino page row by row: each column of a position goes through the row encoder, and
 * the encoder's bytes for that row are appended to one buffer. The buffer's bytes and the number
 * of rows written are returned together.
 */
package io.trino.plugin.adb.connector.protocol.gpfdist.load.process;

import io.trino.plugin.adb.connector.datatype.ColumnDataType;
import io.trino.plugin.adb.connector.encode.RowEncoder;
import io.trino.plugin.adb.connector.protocol.gpfdist.load.PageSerializationResult;
import io.trino.plugin.adb.connector.protocol.gpfdist.load.PageSerializer;
import io.trino.spi.Page;
import io.trino.spi.block.Block;

import java.io.ByteArrayOutputStream;
import java.util.List;

public class GpfdistPageSerializer
        implements PageSerializer
{
    private final List<ColumnDataType> dataTypes;
    private final RowEncoder rowEncoder;

    public GpfdistPageSerializer(List<ColumnDataType> dataTypes, RowEncoder rowEncoder)
    {
        this.dataTypes = dataTypes;
        this.rowEncoder = rowEncoder;
    }

    @Override
    public PageSerializationResult serialize(Page page)
    {
        long rowCount = 0;
        try (ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            for (int position = 0; position < page.getPositionCount(); position++) {
                // Only the first dataTypes.size() channels are read, so the page needs at least
                // that many blocks; any extra channels are ignored.
                for (int channel = 0; channel < dataTypes.size(); channel++) {
                    Block block = page.getBlock(channel);
                    rowEncoder.appendColumnValue(block, position);
                }
                // Rows land in position order; a page with zero positions yields an empty array
                // and rowCount 0.
                out.write(rowEncoder.toByteArray());
                rowCount++;
            }
            out.flush();
            return new PageSerializationResult(out.toByteArray(), rowCount);
        }
        catch (Exception e) {
            // Any encoder or write failure is rethrown unchecked, with the original cause
            // attached.
            throw new RuntimeException("Failed to serialize data page: " + e.getMessage(), e);
        }
    }
}
