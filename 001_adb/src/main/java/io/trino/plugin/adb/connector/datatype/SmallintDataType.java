/*
 * Column data type for smallint columns that serves both Trino tinyint and Trino smallint, and
 * keeps whichever Trino type it was given.
 */
package io.trino.plugin.adb.connector.datatype;

import com.google.common.base.Verify;

import io.trino.spi.type.SmallintType;
import io.trino.spi.type.TinyintType;
import io.trino.spi.type.Type;

import static io.trino.plugin.adb.connector.datatype.ConnectorDataType.SMALLINT;

public class SmallintDataType
        implements ColumnDataType
{
    private final String name;
    private final Type trinoType;

    public SmallintDataType(Type trinoType)
    {
        // Only Trino's TINYINT or SMALLINT instances are accepted; anything else fails with
        // VerifyException. getType() can be called here because it returns a constant and reads no
        // fields.
        Verify.verify(trinoType == TinyintType.TINYINT || trinoType == SmallintType.SMALLINT, "Unexpected trino type " + trinoType + " for " + getType() + " data type");
        this.name = "smallint"; // For trino smallint & tinyint anchor to pgsql smallint
        this.trinoType = trinoType;
    }

    @Override
    public String getName()
    {
        return name;
    }

    @Override
    public ConnectorDataType getType()
    {
        return SMALLINT;
    }

    public Type getTrinoType()
    {
        return trinoType;
    }
}
