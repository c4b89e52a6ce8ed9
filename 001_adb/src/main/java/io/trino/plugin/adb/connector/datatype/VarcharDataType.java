/*
 * Describes a character column backed by a Trino VarcharType; its name spells varchar or char
 * depending on the constructor, while the category is VARCHAR either way.
 */
package io.trino.plugin.adb.connector.datatype;

import io.trino.spi.type.VarcharType;

/**
 * @description VARCHAR data type
 */
public class VarcharDataType implements ColumnDataType {
    /**
     * Data type name
     */
    private final String name;
    /**
     * VARCHAR data type
     */
    private final VarcharType varcharType;

    public VarcharDataType(VarcharType varcharType) {
        // An unbounded type gives "varchar", and a bound of 20 gives "varchar(20)".
        this.name = varcharType.isUnbounded() ? "varchar" : String.format("varchar(%d)", varcharType.getBoundedLength());
        this.varcharType = varcharType;
    }

    /**
     * The name comes from charLength, so 5 yields "char(5)" whatever the varchar bound is.
     */
    public VarcharDataType(VarcharType varcharType, int charLength) {
        this.name = String.format("char(%d)", charLength);
        this.varcharType = varcharType;
    }

    @Override
    public String getName() {
        return this.name;
    }

    @Override
    public ConnectorDataType getType() {
        return ConnectorDataType.VARCHAR;
    }

    public VarcharType getVarcharType() {
        return this.varcharType;
    }
}
