/*
 * Column data type for bit columns, whose name includes a length only when one is given.
 */
package io.trino.plugin.adb.connector.datatype;

import java.util.Optional;

import static io.trino.plugin.adb.connector.datatype.ConnectorDataType.BIT;

public class BitDataType
        implements ColumnDataType
{
    private final String name;

    public BitDataType(Optional<Integer> length)
    {
        // Length 8 gives bit(8); an empty Optional gives plain bit.
        this.name = length.map(len -> String.format("bit(%d)", len)).orElse("bit");
    }

    @Override
    public String getName()
    {
        return name;
    }

    @Override
    public ConnectorDataType getType()
    {
        return BIT;
    }
}
