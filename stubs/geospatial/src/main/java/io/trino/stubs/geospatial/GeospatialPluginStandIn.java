/*
 * STAND-IN: not Trino's geospatial plugin, whose jar is not published for Trino 483. A plugin with the
 * Geometry type (EWKB values, as Trino 483 keeps them) and the few functions the greengagedb tests call
 * (ST_GeometryFromText, ST_AsText, ST_Area, ST_Contains, geometry_union_agg), on JTS and the published
 * trino-geospatial-toolkit.
 */
package io.trino.stubs.geospatial;

import io.airlift.slice.Slice;
import io.trino.geospatial.serde.JtsGeometrySerde;
import io.trino.spi.Plugin;
import io.trino.spi.TrinoException;
import io.trino.spi.block.Block;
import io.trino.spi.block.BlockBuilder;
import io.trino.spi.block.VariableWidthBlock;
import io.trino.spi.block.VariableWidthBlockBuilder;
import io.trino.spi.function.AccumulatorState;
import io.trino.spi.function.AggregationFunction;
import io.trino.spi.function.AggregationState;
import io.trino.spi.function.CombineFunction;
import io.trino.spi.function.InputFunction;
import io.trino.spi.function.OutputFunction;
import io.trino.spi.function.ScalarFunction;
import io.trino.spi.function.SqlType;
import io.trino.spi.type.AbstractVariableWidthType;
import io.trino.spi.type.StandardTypes;
import io.trino.spi.type.Type;
import io.trino.spi.type.TypeDescriptor;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.io.ParseException;
import org.locationtech.jts.io.WKTReader;
import org.locationtech.jts.io.WKTWriter;

import java.util.List;
import java.util.Set;

import static io.airlift.slice.Slices.utf8Slice;
import static io.trino.spi.StandardErrorCode.INVALID_FUNCTION_ARGUMENT;

public final class GeospatialPluginStandIn
        implements Plugin
{
    public static final String GEOMETRY_TYPE_NAME = "Geometry";
    private static final Type GEOMETRY = new GeometryType();

    @Override
    public Iterable<Type> getTypes()
    {
        // Only the Geometry type is registered here, whereas Trino's geospatial plugin also
        // provides the SphericalGeography, BingTile and KdbTree types.
        return List.of(GEOMETRY);
    }

    @Override
    public Set<Class<?>> getFunctions()
    {
        // Only five functions are registered, far fewer than in Trino's geospatial plugin, which
        // also offers ST_Point, ST_Distance, ST_Buffer and many others, so any query that calls
        // one of those fails to resolve the function here.
        return Set.of(GeometryFunctions.class, GeometryUnionAggregation.class);
    }

    private static final class GeometryType
            extends AbstractVariableWidthType
    {
        private GeometryType()
        {
            super(new TypeDescriptor(GEOMETRY_TYPE_NAME), Slice.class);
        }

        @Override
        public String getDisplayName()
        {
            return GEOMETRY_TYPE_NAME;
        }

        @Override
        public Slice getSlice(Block block, int position)
        {
            return ((VariableWidthBlock) block.getUnderlyingValueBlock()).getSlice(block.getUnderlyingValuePosition(position));
        }

        @Override
        public void writeSlice(BlockBuilder blockBuilder, Slice value)
        {
            writeSlice(blockBuilder, value, 0, value.length());
        }

        @Override
        public void writeSlice(BlockBuilder blockBuilder, Slice value, int offset, int length)
        {
            ((VariableWidthBlockBuilder) blockBuilder).writeEntry(value, offset, length);
        }

        @Override
        public Object getObjectValue(Block block, int position)
        {
            return block.isNull(position) ? null : new WKTWriter().write(JtsGeometrySerde.deserialize(getSlice(block, position)));
        }
    }

    public static final class GeometryFunctions
    {
        private GeometryFunctions() {}

        @ScalarFunction("ST_GeometryFromText")
        @SqlType(GEOMETRY_TYPE_NAME)
        public static Slice fromText(@SqlType(StandardTypes.VARCHAR) Slice text)
        {
            try {
                return JtsGeometrySerde.serialize(new WKTReader().read(text.toStringUtf8()));
            }
            catch (ParseException e) {
                throw new TrinoException(INVALID_FUNCTION_ARGUMENT, e);
            }
        }

        @ScalarFunction("ST_AsText")
        @SqlType(StandardTypes.VARCHAR)
        public static Slice asText(@SqlType(GEOMETRY_TYPE_NAME) Slice geometry)
        {
            return utf8Slice(new WKTWriter().write(JtsGeometrySerde.deserialize(geometry)));
        }

        @ScalarFunction("ST_Area")
        @SqlType(StandardTypes.DOUBLE)
        public static double area(@SqlType(GEOMETRY_TYPE_NAME) Slice geometry)
        {
            return JtsGeometrySerde.deserialize(geometry).getArea();
        }

        @ScalarFunction("ST_Contains")
        @SqlType(StandardTypes.BOOLEAN)
        public static boolean contains(@SqlType(GEOMETRY_TYPE_NAME) Slice left, @SqlType(GEOMETRY_TYPE_NAME) Slice right)
        {
            return JtsGeometrySerde.deserialize(left).contains(JtsGeometrySerde.deserialize(right));
        }
    }

    @AggregationFunction("geometry_union_agg")
    public static final class GeometryUnionAggregation
    {
        private GeometryUnionAggregation() {}

        public interface GeometryState
                extends AccumulatorState
        {
            Slice getGeometry();

            void setGeometry(Slice value);
        }

        @InputFunction
        public static void input(@AggregationState GeometryState state, @SqlType(GEOMETRY_TYPE_NAME) Slice geometry)
        {
            union(state, geometry);
        }

        @CombineFunction
        public static void combine(@AggregationState GeometryState state, @AggregationState GeometryState other)
        {
            if (other.getGeometry() != null) {
                union(state, other.getGeometry());
            }
        }

        @OutputFunction(GEOMETRY_TYPE_NAME)
        public static void output(@AggregationState GeometryState state, BlockBuilder out)
        {
            if (state.getGeometry() == null) {
                out.appendNull();
            }
            else {
                GEOMETRY.writeSlice(out, state.getGeometry());
            }
        }

        private static void union(GeometryState state, Slice geometry)
        {
            Geometry value = JtsGeometrySerde.deserialize(geometry);
            state.setGeometry(JtsGeometrySerde.serialize(state.getGeometry() == null ? value : JtsGeometrySerde.deserialize(state.getGeometry()).union(value)));
        }
    }
}
