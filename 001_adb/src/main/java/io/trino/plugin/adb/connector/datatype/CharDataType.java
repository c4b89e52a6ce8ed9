/*
 * Column data type for fixed-length character columns that keeps the Trino CharType it was built
 * from.
 */
package io.trino.plugin.adb.connector.datatype;

import io.trino.spi.type.CharType;

import static io.trino.plugin.adb.connector.datatype.ConnectorDataType.CHAR;
import static java.lang.String.format;

public class CharDataType
        implements ColumnDataType
{
    private final String name;
    private final CharType charType;

    public CharDataType(CharType charType)
    {
        // The length comes from the Trino type, e.g. length 10 gives char(10).
        this.name = format("char(%d)", charType.getLength());
        this.charType = charType;
    }

    @Override
    public String getName()
    {
        return name;
    }

    @Override
    public ConnectorDataType getType()
    {
        return CHAR;
    }

    public CharType getCharType()
    {
        return charType;
    }
}
