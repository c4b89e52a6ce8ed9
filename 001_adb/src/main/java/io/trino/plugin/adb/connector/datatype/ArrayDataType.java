/*
 * Describes an array column by pairing the Trino ArrayType with the column data type of its
 * elements.
 */
package io.trino.plugin.adb.connector.datatype;

import io.trino.spi.type.ArrayType;

import static com.google.common.base.Preconditions.checkArgument;
import static io.trino.plugin.adb.connector.datatype.ConnectorDataType.ARRAY;

public class ArrayDataType
        implements ColumnDataType
{
    private final String name;
    private final ArrayType arrayType;
    private final ColumnDataType elementType;

    public ArrayDataType(ArrayType arrayType, ColumnDataType elementType)
    {
        // Both arguments are required; a null argument fails with IllegalArgumentException from
        // checkArgument.
        checkArgument(arrayType != null, "arrayType is null");
        checkArgument(elementType != null, "elementType is null");
        // Appends [] to the element's name, e.g. integer gives integer[], and an element named
        // integer[] gives integer[][].
        this.name = elementType.getName() + "[]";
        this.arrayType = arrayType;
        this.elementType = elementType;
    }

    @Override
    public String getName()
    {
        return name;
    }

    @Override
    public ConnectorDataType getType()
    {
        return ARRAY;
    }

    public ArrayType getArrayType()
    {
        return arrayType;
    }

    public ColumnDataType getElementType()
    {
        return elementType;
    }
}
