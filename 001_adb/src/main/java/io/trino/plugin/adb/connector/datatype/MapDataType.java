/*
 * Map column named hstore, with the MAP kind. The name stays hstore whatever key and value types
 * the kept Trino MapType has.
 */
package io.trino.plugin.adb.connector.datatype;

import io.trino.spi.type.MapType;

import static io.trino.plugin.adb.connector.datatype.ConnectorDataType.MAP;

public class MapDataType
        implements ColumnDataType
{
    private final String name;
    private final MapType mapType;

    public MapDataType(MapType mapType)
    {
        this.name = "hstore";
        this.mapType = mapType;
    }

    @Override
    public String getName()
    {
        return name;
    }

    @Override
    public ConnectorDataType getType()
    {
        return MAP;
    }

    public MapType getTrinoMapType()
    {
        return mapType;
    }
}
