/*
 * Converts between remote and Trino column types in both directions. toColumnMapping sends array
 * types to arrayColumnMapping first, then dispatches on the driver's type name. toWriteMapping
 * dispatches on the Trino type and recurses for array elements. arrayColumnMapping borrows its
 * write function from toWriteMapping, so the two must agree on array types. getSupportedType
 * lowers datetime precisions to the range toWriteMapping handles. The remaining helpers move
 * values between JDBC objects and Trino blocks, and render arrays as JSON text.
 */
package io.trino.plugin.greengagedb.type;

import io.airlift.slice.Slice;
import io.airlift.slice.Slices;
import io.trino.plugin.greengagedb.config.GreengageDbConfig.ArrayMapping;
import io.trino.plugin.greengagedb.config.GreengageDbSessionProperties;
import io.trino.plugin.jdbc.ColumnMapping;
import io.trino.plugin.jdbc.JdbcTypeHandle;
import io.trino.plugin.jdbc.LongReadFunction;
import io.trino.plugin.jdbc.LongWriteFunction;
import io.trino.plugin.jdbc.ObjectReadFunction;
import io.trino.plugin.jdbc.ObjectWriteFunction;
import io.trino.plugin.jdbc.PredicatePushdownController;
import io.trino.plugin.jdbc.SliceWriteFunction;
import io.trino.plugin.jdbc.WriteMapping;
import io.trino.spi.TrinoException;
import io.trino.spi.block.Block;
import io.trino.spi.block.BlockBuilder;
import io.trino.spi.connector.ConnectorSession;
import io.trino.spi.type.ArrayType;
import io.trino.spi.type.CharType;
import io.trino.spi.type.DecimalType;
import io.trino.spi.type.LongTimestampWithTimeZone;
import io.trino.spi.type.TimeType;
import io.trino.spi.type.TimestampType;
import io.trino.spi.type.TimestampWithTimeZoneType;
import io.trino.spi.type.Type;
import io.trino.spi.type.TypeDescriptor;
import io.trino.spi.type.TypeManager;
import io.trino.spi.type.TypeNotFoundException;
import io.trino.spi.type.VarcharType;

import java.math.BigDecimal;
import java.sql.Array;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Types;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.List;
import java.util.Optional;

import static io.airlift.slice.Slices.utf8Slice;
import static io.trino.plugin.jdbc.DecimalConfig.DecimalMapping.ALLOW_OVERFLOW;
import static io.trino.plugin.jdbc.DecimalSessionSessionProperties.getDecimalDefaultScale;
import static io.trino.plugin.jdbc.DecimalSessionSessionProperties.getDecimalRounding;
import static io.trino.plugin.jdbc.DecimalSessionSessionProperties.getDecimalRoundingMode;
import static io.trino.plugin.jdbc.PredicatePushdownController.CASE_INSENSITIVE_CHARACTER_PUSHDOWN;
import static io.trino.plugin.jdbc.PredicatePushdownController.DISABLE_PUSHDOWN;
import static io.trino.plugin.jdbc.PredicatePushdownController.FULL_PUSHDOWN;
import static io.trino.plugin.jdbc.StandardColumnMappings.bigintColumnMapping;
import static io.trino.plugin.jdbc.StandardColumnMappings.bigintWriteFunction;
import static io.trino.plugin.jdbc.StandardColumnMappings.booleanColumnMapping;
import static io.trino.plugin.jdbc.StandardColumnMappings.booleanWriteFunction;
import static io.trino.plugin.jdbc.StandardColumnMappings.charReadFunction;
import static io.trino.plugin.jdbc.StandardColumnMappings.charWriteFunction;
import static io.trino.plugin.jdbc.StandardColumnMappings.dateColumnMappingUsingLocalDate;
import static io.trino.plugin.jdbc.StandardColumnMappings.dateWriteFunctionUsingLocalDate;
import static io.trino.plugin.jdbc.StandardColumnMappings.decimalColumnMapping;
import static io.trino.plugin.jdbc.StandardColumnMappings.doubleColumnMapping;
import static io.trino.plugin.jdbc.StandardColumnMappings.doubleWriteFunction;
import static io.trino.plugin.jdbc.StandardColumnMappings.integerColumnMapping;
import static io.trino.plugin.jdbc.StandardColumnMappings.integerWriteFunction;
import static io.trino.plugin.jdbc.StandardColumnMappings.longDecimalWriteFunction;
import static io.trino.plugin.jdbc.StandardColumnMappings.longTimestampWriteFunction;
import static io.trino.plugin.jdbc.StandardColumnMappings.realColumnMapping;
import static io.trino.plugin.jdbc.StandardColumnMappings.realWriteFunction;
import static io.trino.plugin.jdbc.StandardColumnMappings.shortDecimalWriteFunction;
import static io.trino.plugin.jdbc.StandardColumnMappings.smallintColumnMapping;
import static io.trino.plugin.jdbc.StandardColumnMappings.smallintWriteFunction;
import static io.trino.plugin.jdbc.StandardColumnMappings.timeColumnMapping;
import static io.trino.plugin.jdbc.StandardColumnMappings.timeWriteFunction;
import static io.trino.plugin.jdbc.StandardColumnMappings.timestampColumnMapping;
import static io.trino.plugin.jdbc.StandardColumnMappings.timestampWriteFunction;
import static io.trino.plugin.jdbc.StandardColumnMappings.tinyintWriteFunction;
import static io.trino.plugin.jdbc.StandardColumnMappings.varbinaryColumnMapping;
import static io.trino.plugin.jdbc.StandardColumnMappings.varbinaryWriteFunction;
import static io.trino.plugin.jdbc.StandardColumnMappings.varcharReadFunction;
import static io.trino.plugin.jdbc.StandardColumnMappings.varcharWriteFunction;
import static io.trino.spi.StandardErrorCode.NOT_SUPPORTED;
import static io.trino.spi.type.BigintType.BIGINT;
import static io.trino.spi.type.BooleanType.BOOLEAN;
import static io.trino.spi.type.CharType.createCharType;
import static io.trino.spi.type.DateTimeEncoding.packDateTimeWithZone;
import static io.trino.spi.type.DateTimeEncoding.unpackMillisUtc;
import static io.trino.spi.type.DateType.DATE;
import static io.trino.spi.type.DecimalType.createDecimalType;
import static io.trino.spi.type.Decimals.MAX_PRECISION;
import static io.trino.spi.type.DoubleType.DOUBLE;
import static io.trino.spi.type.IntegerType.INTEGER;
import static io.trino.spi.type.RealType.REAL;
import static io.trino.spi.type.SmallintType.SMALLINT;
import static io.trino.spi.type.TimeType.createTimeType;
import static io.trino.spi.type.TimeZoneKey.UTC_KEY;
import static io.trino.spi.type.TimestampType.createTimestampType;
import static io.trino.spi.type.TimestampWithTimeZoneType.createTimestampWithTimeZoneType;
import static io.trino.spi.type.Timestamps.MILLISECONDS_PER_SECOND;
import static io.trino.spi.type.Timestamps.NANOSECONDS_PER_MILLISECOND;
import static io.trino.spi.type.Timestamps.PICOSECONDS_PER_NANOSECOND;
import static io.trino.spi.type.TinyintType.TINYINT;
import static io.trino.spi.type.TypeUtils.readNativeValue;
import static io.trino.spi.type.TypeUtils.writeNativeValue;
import static io.trino.spi.type.UuidType.UUID;
import static io.trino.spi.type.UuidType.javaUuidToTrinoUuid;
import static io.trino.spi.type.UuidType.trinoUuidToJavaUuid;
import static io.trino.spi.type.VarbinaryType.VARBINARY;
import static io.trino.spi.type.VarcharType.createUnboundedVarcharType;
import static io.trino.spi.type.VarcharType.createVarcharType;
import static java.lang.Math.floorDiv;
import static java.lang.Math.floorMod;
import static java.lang.Math.max;
import static java.lang.Math.min;
import static java.util.Objects.requireNonNull;
import static java.util.stream.Collectors.joining;

/**
 * Maps remote column types, named as the PostgreSQL JDBC driver names them, to Trino types, and
 * Trino types to the remote types used in DDL, casts and bind parameters.
 */
public final class GreengageTypeMappings
{
    /**
     * The remote time and timestamp types hold at most six fractional digits, i.e. microseconds;
     * both the read precision and the accepted write precision are capped at this.
     */
    private static final int MAX_DATETIME_PRECISION = 6;

    /**
     * Character ranges are pushed down only when the session compares strings under COLLATE "C";
     * otherwise only discrete values are.
     */
    private static final PredicatePushdownController COLLATION_AWARE_PUSHDOWN = (session, domain) ->
            GreengageDbSessionProperties.isEnableStringPushdownWithCollate(session)
                    ? FULL_PUSHDOWN.apply(session, domain)
                    : CASE_INSENSITIVE_CHARACTER_PUSHDOWN.apply(session, domain);

    /**
     * Matched against a type's base name in toWriteMapping and resolved by the same name in
     * geometryMapping.
     */
    private static final String GEOMETRY_TYPE_NAME = "Geometry";

    private final TypeManager typeManager;
    /**
     * Resolved once at construction and shared by the json, jsonb and array-as-JSON mappings and
     * by toWriteMapping's json branch.
     */
    private final Type jsonType;

    public GreengageTypeMappings(TypeManager typeManager)
    {
        this.typeManager = requireNonNull(typeManager, "typeManager is null");
        this.jsonType = typeManager.fromSqlType("json");
    }

    public Optional<ColumnMapping> toColumnMapping(ConnectorSession session, Connection connection, JdbcTypeHandle typeHandle)
    {
        // A missing name becomes the empty string, which matches no case below, so such a column
        // is unsupported unless its JDBC type is ARRAY.
        String typeName = typeHandle.jdbcTypeName().orElse("");
        // The driver prefixes array type names with an underscore; for example "_int4" yields
        // element name "int4". An ARRAY type whose name lacks the prefix is passed on unchanged.
        if (typeHandle.jdbcType() == Types.ARRAY || typeName.startsWith("_")) {
            return arrayColumnMapping(session, typeHandle, typeName.startsWith("_") ? typeName.substring(1) : typeName);
        }
        return switch (typeName) {
            case "bool" -> Optional.of(booleanColumnMapping());
            case "int2" -> Optional.of(smallintColumnMapping());
            case "int4" -> Optional.of(integerColumnMapping());
            case "int8", "bigint" -> Optional.of(bigintColumnMapping());
            case "float4" -> Optional.of(realColumnMapping());
            case "float8", "double", "double precision" -> Optional.of(doubleColumnMapping());
            case "numeric", "decimal" -> decimalMapping(session, typeHandle);
            // A bpchar without a reported size is treated as char(1).
            case "bpchar" -> Optional.of(charMapping(typeHandle.columnSize().orElse(1)));
            case "varchar", "text" -> Optional.of(varcharMapping(typeHandle.columnSize()));
            case "tid" -> Optional.of(tidMapping());
            case "bytea" -> Optional.of(varbinaryColumnMapping());
            case "date" -> Optional.of(dateColumnMappingUsingLocalDate());
            // The precision comes from the reported decimal digits, clamped to 0..6 by
            // datetimePrecision.
            case "time" -> Optional.of(timeColumnMapping(createTimeType(datetimePrecision(typeHandle))));
            case "timestamp" -> Optional.of(timestampColumnMapping(createTimestampType(datetimePrecision(typeHandle))));
            case "timestamptz" -> Optional.of(timestampWithTimeZoneMapping(createTimestampWithTimeZoneType(datetimePrecision(typeHandle))));
            // The driver returns java.util.UUID, which is converted to Trino's 16-byte UUID slice.
            case "uuid" -> Optional.of(ColumnMapping.sliceMapping(
                    UUID,
                    (resultSet, index) -> javaUuidToTrinoUuid(resultSet.getObject(index, java.util.UUID.class)),
                    uuidWriteFunction()));
            case "geometry" -> geometryMapping();
            case "vector" -> Optional.of(vectorMapping());
            // Both json and jsonb are read as text into Trino's json type; predicates on them are
            // never pushed down.
            case "json", "jsonb" -> Optional.of(ColumnMapping.sliceMapping(
                    jsonType,
                    (resultSet, index) -> utf8Slice(resultSet.getString(index)),
                    jsonWriteFunction(),
                    DISABLE_PUSHDOWN));
            // An empty result tells the caller this mapping has no Trino type for the column.
            default -> Optional.empty();
        };
    }

    /**
     * Each datetime type above six digits is lowered to six; for example timestamp(9) becomes
     * timestamp(6). An empty result leaves the type as given.
     */
    public Optional<Type> getSupportedType(Type type)
    {
        if (type instanceof TimeType timeType && timeType.getPrecision() > MAX_DATETIME_PRECISION) {
            return Optional.of(createTimeType(MAX_DATETIME_PRECISION));
        }
        if (type instanceof TimestampType timestampType && timestampType.getPrecision() > MAX_DATETIME_PRECISION) {
            return Optional.of(createTimestampType(MAX_DATETIME_PRECISION));
        }
        if (type instanceof TimestampWithTimeZoneType timestampType && timestampType.getPrecision() > MAX_DATETIME_PRECISION) {
            return Optional.of(createTimestampWithTimeZoneType(MAX_DATETIME_PRECISION));
        }
        return Optional.empty();
    }

    public WriteMapping toWriteMapping(ConnectorSession session, Type type)
    {
        // Reference comparison works for these types because each is a single shared instance.
        if (type == BOOLEAN) {
            return WriteMapping.booleanMapping("boolean", booleanWriteFunction());
        }
        if (type == TINYINT) {
            // Tinyint values are stored in a smallint column; the tinyint write function binds
            // them there.
            return WriteMapping.longMapping("smallint", tinyintWriteFunction());
        }
        if (type == SMALLINT) {
            return WriteMapping.longMapping("smallint", smallintWriteFunction());
        }
        if (type == INTEGER) {
            return WriteMapping.longMapping("integer", integerWriteFunction());
        }
        if (type == BIGINT) {
            return WriteMapping.longMapping("bigint", bigintWriteFunction());
        }
        if (type == REAL) {
            // Real values travel as float bits in a long, hence a long mapping with the real write
            // function.
            return WriteMapping.longMapping("real", realWriteFunction());
        }
        if (type == DOUBLE) {
            return WriteMapping.doubleMapping("double precision", doubleWriteFunction());
        }
        if (type instanceof DecimalType decimalType) {
            // For example, decimal(10, 2) becomes "numeric(10, 2)". A short decimal is held as a
            // long, a long decimal as an object, and each branch uses the matching write function.
            String dataType = "numeric(%s, %s)".formatted(decimalType.getPrecision(), decimalType.getScale());
            if (decimalType.isShort()) {
                return WriteMapping.longMapping(dataType, shortDecimalWriteFunction(decimalType));
            }
            return WriteMapping.objectMapping(dataType, longDecimalWriteFunction(decimalType));
        }
        if (type instanceof CharType charType) {
            return WriteMapping.sliceMapping("char(" + charType.getLength() + ")", charWriteFunction());
        }
        if (type instanceof VarcharType varcharType) {
            // For example, varchar(20) becomes "varchar(20)", and unbounded varchar becomes plain
            // "varchar".
            String dataType = varcharType.isUnbounded() ? "varchar" : "varchar(" + varcharType.getBoundedLength() + ")";
            return WriteMapping.sliceMapping(dataType, varcharWriteFunction());
        }
        if (type == VARBINARY) {
            return WriteMapping.sliceMapping("bytea", varbinaryWriteFunction());
        }
        if (type == DATE) {
            return WriteMapping.longMapping("date", dateWriteFunctionUsingLocalDate());
        }
        // Types above six digits get no branch here and reach the exception; getSupportedType
        // lowers them before tables are created.
        if (type instanceof TimeType timeType && timeType.getPrecision() <= MAX_DATETIME_PRECISION) {
            return WriteMapping.longMapping("time(" + timeType.getPrecision() + ")", timeWriteFunction(timeType.getPrecision()));
        }
        if (type instanceof TimestampType timestampType && timestampType.getPrecision() <= MAX_DATETIME_PRECISION) {
            String dataType = "timestamp(" + timestampType.getPrecision() + ")";
            if (timestampType.isShort()) {
                return WriteMapping.longMapping(dataType, timestampWriteFunction(timestampType));
            }
            return WriteMapping.objectMapping(dataType, longTimestampWriteFunction(timestampType, timestampType.getPrecision()));
        }
        if (type instanceof TimestampWithTimeZoneType timestampType && timestampType.getPrecision() <= MAX_DATETIME_PRECISION) {
            String dataType = "timestamp(" + timestampType.getPrecision() + ") with time zone";
            // Up to precision 3 the value is packed milliseconds with a zone key; precisions 4 to
            // 6 arrive as LongTimestampWithTimeZone and need the object write function.
            if (timestampType.isShort()) {
                return WriteMapping.longMapping(dataType, shortTimestampWithTimeZoneWriteFunction());
            }
            return WriteMapping.objectMapping(dataType, longTimestampWithTimeZoneWriteFunction());
        }
        if (type == UUID) {
            return WriteMapping.sliceMapping("uuid", uuidWriteFunction());
        }
        if (type.equals(jsonType)) {
            // Trino json is created remotely as jsonb.
            return WriteMapping.sliceMapping("jsonb", jsonWriteFunction());
        }
        // Geometry comes from an optional plugin, so it is recognised by base name rather than by
        // a shared constant.
        if (type.getBaseName().equals(GEOMETRY_TYPE_NAME)) {
            return WriteMapping.sliceMapping("geometry", geometryWriteFunction());
        }
        if (type instanceof ArrayType arrayType) {
            // createArrayOf needs the innermost element's name, while the DDL type recurses
            // through toWriteMapping. For example, array(array(integer)) gives element name "int4"
            // and data type "integer[][]".
            String elementTypeName = arrayElementTypeName(arrayType.getElementType());
            String dataType = toWriteMapping(session, arrayType.getElementType()).getDataType() + "[]";
            // The block is converted to plain Java values, nested arrays included, and bound as a
            // single SQL array.
            return WriteMapping.objectMapping(dataType, ObjectWriteFunction.of(Block.class, (statement, index, block) ->
                    statement.setArray(index, statement.getConnection().createArrayOf(elementTypeName, toJavaValues(arrayType.getElementType(), block)))));
        }
        throw new TrinoException(NOT_SUPPORTED, "Unsupported column type: " + type.getDisplayName());
    }

    private static int datetimePrecision(JdbcTypeHandle typeHandle)
    {
        // For example, 3 reported digits give 3, 9 give 6, -1 gives 0, and none reported gives 6.
        return min(MAX_DATETIME_PRECISION, max(0, typeHandle.decimalDigits().orElse(MAX_DATETIME_PRECISION)));
    }

    private static Optional<ColumnMapping> decimalMapping(ConnectorSession session, JdbcTypeHandle typeHandle)
    {
        // For example, numeric(12, 4) maps to decimal(12, 4). A precision of 0 or above
        // MAX_PRECISION, or a scale outside 0..precision, falls through to the rounding branch.
        int precision = typeHandle.columnSize().orElse(0);
        int scale = typeHandle.decimalDigits().orElse(0);
        if (precision > 0 && precision <= MAX_PRECISION && scale >= 0 && scale <= precision) {
            return Optional.of(decimalColumnMapping(createDecimalType(precision, scale)));
        }
        // An unconstrained or too wide numeric fits only when the session allows rounding.
        if (getDecimalRounding(session) == ALLOW_OVERFLOW) {
            // The result has maximum precision and the session's default scale, and values are
            // rounded with the session's rounding mode.
            return Optional.of(decimalColumnMapping(createDecimalType(MAX_PRECISION, getDecimalDefaultScale(session)), getDecimalRoundingMode(session)));
        }
        return Optional.empty();
    }

    private static ColumnMapping charMapping(int length)
    {
        // A char wider than Trino's char limit is read as varchar of that length; varcharMapping
        // in turn makes it unbounded if that length also exceeds the varchar limit.
        if (length > CharType.MAX_LENGTH) {
            return varcharMapping(Optional.of(length));
        }
        CharType charType = createCharType(length);
        return ColumnMapping.sliceMapping(charType, charReadFunction(charType), charWriteFunction(), COLLATION_AWARE_PUSHDOWN);
    }

    private static ColumnMapping varcharMapping(Optional<Integer> columnSize)
    {
        // An absent size, or one above the varchar limit, gives unbounded varchar.
        VarcharType varcharType = columnSize.filter(size -> size <= VarcharType.MAX_LENGTH)
                .map(VarcharType::createVarcharType)
                .orElse(createUnboundedVarcharType());
        return ColumnMapping.sliceMapping(varcharType, varcharReadFunction(varcharType), varcharWriteFunction(), COLLATION_AWARE_PUSHDOWN);
    }

    /**
     * The row locator ctid is read as text and bound back as tid.
     */
    private static ColumnMapping tidMapping()
    {
        VarcharType varcharType = createUnboundedVarcharType();
        SliceWriteFunction writeFunction = new SliceWriteFunction()
        {
            @Override
            public String getBindExpression()
            {
                // The value is bound as text and cast to tid on the remote side, which lets
                // predicates on the column be fully pushed down.
                return "CAST(? AS tid)";
            }

            @Override
            public void set(PreparedStatement statement, int index, Slice value)
                    throws SQLException
            {
                statement.setString(index, value.toStringUtf8());
            }
        };
        return ColumnMapping.sliceMapping(varcharType, varcharReadFunction(varcharType), writeFunction, FULL_PUSHDOWN);
    }

    /**
     * PostGIS geometry as the Geometry type of Trino's geospatial plugin, when that plugin is
     * installed. Both hold EWKB: PostGIS gives it as hex text and takes it back through
     * ST_GeomFromEWKB.
     */
    private Optional<ColumnMapping> geometryMapping()
    {
        Type geometryType;
        try {
            // The lookup throws when the geospatial plugin is not installed; the column then has
            // no mapping.
            geometryType = typeManager.getType(new TypeDescriptor(GEOMETRY_TYPE_NAME));
        }
        catch (TypeNotFoundException e) {
            return Optional.empty();
        }
        return Optional.of(ColumnMapping.sliceMapping(
                geometryType,
                (resultSet, index) -> Slices.wrappedBuffer(HexFormat.of().parseHex(resultSet.getString(index))),
                geometryWriteFunction(),
                DISABLE_PUSHDOWN));
    }

    private static SliceWriteFunction geometryWriteFunction()
    {
        return new SliceWriteFunction()
        {
            @Override
            public String getBindExpression()
            {
                return "ST_GeomFromEWKB(?)";
            }

            @Override
            public void set(PreparedStatement statement, int index, Slice value)
                    throws SQLException
            {
                statement.setBytes(index, value.getBytes());
            }
        };
    }

    /**
     * A pgvector vector as array(double), the argument type of Trino's vector distance functions.
     * It is read and bound in pgvector's text form, such as [1,2,3].
     */
    private static ColumnMapping vectorMapping()
    {
        ObjectReadFunction readFunction = ObjectReadFunction.of(Block.class, (resultSet, index) -> {
            String text = resultSet.getString(index);
            // The brackets are stripped and the values split on commas. For example, "[1,2.5,3]"
            // becomes the doubles 1.0, 2.5 and 3.0.
            return toBlock(DOUBLE, Arrays.stream(text.substring(1, text.length() - 1).split(",")).map(Double::valueOf).toArray());
        });
        ObjectWriteFunction writeFunction = ObjectWriteFunction.of(Block.class, (statement, index, block) ->
                statement.setObject(index, Arrays.stream(toJavaValues(DOUBLE, block)).map(String::valueOf).collect(joining(",", "[", "]")), Types.OTHER));
        return ColumnMapping.objectMapping(new ArrayType(DOUBLE), readFunction, writeFunction, DISABLE_PUSHDOWN);
    }

    private static ColumnMapping timestampWithTimeZoneMapping(TimestampWithTimeZoneType type)
    {
        if (type.isShort()) {
            LongReadFunction readFunction = (resultSet, index) -> {
                // The value is packed with the UTC zone key, so the original offset is not kept,
                // only the instant.
                Instant instant = resultSet.getObject(index, OffsetDateTime.class).toInstant();
                return packDateTimeWithZone(instant.toEpochMilli(), UTC_KEY);
            };
            return ColumnMapping.longMapping(type, readFunction, shortTimestampWithTimeZoneWriteFunction());
        }
        ObjectReadFunction readFunction = ObjectReadFunction.of(LongTimestampWithTimeZone.class, (resultSet, index) -> {
            Instant instant = resultSet.getObject(index, OffsetDateTime.class).toInstant();
            long epochMillis = instant.toEpochMilli();
            // Only the sub-millisecond part of the nanos is added as picoseconds. For example,
            // nano-of-second 123456789 gives 456789 nanoseconds, i.e. 456789000 picoseconds.
            int picosOfMilli = (instant.getNano() % NANOSECONDS_PER_MILLISECOND) * PICOSECONDS_PER_NANOSECOND;
            return LongTimestampWithTimeZone.fromEpochMillisAndFraction(epochMillis, picosOfMilli, UTC_KEY);
        });
        return ColumnMapping.objectMapping(type, readFunction, longTimestampWithTimeZoneWriteFunction());
    }

    private static LongWriteFunction shortTimestampWithTimeZoneWriteFunction()
    {
        return (statement, index, value) -> statement.setObject(index, OffsetDateTime.ofInstant(Instant.ofEpochMilli(unpackMillisUtc(value)), ZoneOffset.UTC));
    }

    private static ObjectWriteFunction longTimestampWithTimeZoneWriteFunction()
    {
        return ObjectWriteFunction.of(LongTimestampWithTimeZone.class, (statement, index, value) -> {
            // floorDiv and floorMod keep negative times right. For example, -1500 ms gives second
            // -2 plus 500000000 nanoseconds, and the picoseconds are then added as whole
            // nanoseconds.
            Instant instant = Instant.ofEpochSecond(floorDiv(value.getEpochMillis(), MILLISECONDS_PER_SECOND),
                    floorMod(value.getEpochMillis(), MILLISECONDS_PER_SECOND) * NANOSECONDS_PER_MILLISECOND + value.getPicosOfMilli() / PICOSECONDS_PER_NANOSECOND);
            statement.setObject(index, OffsetDateTime.ofInstant(instant, ZoneOffset.UTC));
        });
    }

    private static SliceWriteFunction uuidWriteFunction()
    {
        // Types.OTHER lets the server take the bound java.util.UUID as its uuid type.
        return SliceWriteFunction.of(Types.OTHER, (statement, index, value) -> statement.setObject(index, trinoUuidToJavaUuid(value), Types.OTHER));
    }

    private static SliceWriteFunction jsonWriteFunction()
    {
        return SliceWriteFunction.of(Types.OTHER, (statement, index, value) -> statement.setObject(index, value.toStringUtf8(), Types.OTHER));
    }

    private Optional<ColumnMapping> arrayColumnMapping(ConnectorSession session, JdbcTypeHandle typeHandle, String elementTypeName)
    {
        // The session decides how arrays appear. DISABLED, or an element type that
        // arrayElementType does not know, leaves the column without a mapping.
        ArrayMapping arrayMapping = GreengageDbSessionProperties.getArrayMapping(session);
        Optional<Type> elementType = arrayElementType(elementTypeName);
        if (arrayMapping == ArrayMapping.DISABLED || elementType.isEmpty()) {
            return Optional.empty();
        }
        if (arrayMapping == ArrayMapping.AS_JSON) {
            // In JSON mode the whole array is rendered as JSON text on read, and any write fails
            // when the value is bound.
            return Optional.of(ColumnMapping.sliceMapping(
                    jsonType,
                    (resultSet, index) -> utf8Slice(toJson(resultSet.getArray(index).getArray())),
                    SliceWriteFunction.of(Types.ARRAY, (statement, index, value) -> {
                        throw new TrinoException(NOT_SUPPORTED, "Writing to an array column mapped as JSON is not supported");
                    }),
                    DISABLE_PUSHDOWN));
        }
        ArrayType arrayType = new ArrayType(elementType.get());
        // Each extra dimension wraps the type once more. For example, arrayDimensions 2 with int4
        // elements gives array(array(integer)); no reported dimensions means one.
        for (int dimension = 1; dimension < typeHandle.arrayDimensions().orElse(1); dimension++) {
            arrayType = new ArrayType(arrayType);
        }
        ArrayType trinoType = arrayType;
        // The driver gives an Object[] of Java values; for nested dimensions the elements are
        // themselves arrays, which toNativeValue turns into nested blocks.
        ObjectReadFunction readFunction = ObjectReadFunction.of(Block.class, (resultSet, index) ->
                toBlock(trinoType.getElementType(), (Object[]) resultSet.getArray(index).getArray()));
        // The write function comes from toWriteMapping for the same type, so reads and writes
        // share one element mapping; the cast holds because its array branch returns an object
        // mapping.
        return Optional.of(ColumnMapping.objectMapping(trinoType, readFunction, (ObjectWriteFunction) toWriteMapping(session, trinoType).getWriteFunction(), DISABLE_PUSHDOWN));
    }

    private static Optional<Type> arrayElementType(String elementTypeName)
    {
        // Every text-like element type, including bpchar, becomes unbounded varchar. Any other
        // name gives null and so an empty result.
        return Optional.ofNullable(switch (elementTypeName) {
            case "bool" -> BOOLEAN;
            case "int2" -> SMALLINT;
            case "int4" -> INTEGER;
            case "int8" -> BIGINT;
            case "float4" -> REAL;
            case "float8" -> DOUBLE;
            case "text", "varchar", "bpchar" -> createUnboundedVarcharType();
            case "date" -> DATE;
            default -> null;
        });
    }

    private static String arrayElementTypeName(Type elementType)
    {
        // Nested arrays resolve to their innermost element, since the driver builds a
        // multidimensional array from its base type name.
        if (elementType instanceof ArrayType arrayType) {
            return arrayElementTypeName(arrayType.getElementType());
        }
        if (elementType == BOOLEAN) {
            return "bool";
        }
        if (elementType == TINYINT || elementType == SMALLINT) {
            return "int2";
        }
        if (elementType == INTEGER) {
            return "int4";
        }
        if (elementType == BIGINT) {
            return "int8";
        }
        if (elementType == REAL) {
            return "float4";
        }
        if (elementType == DOUBLE) {
            return "float8";
        }
        if (elementType instanceof VarcharType) {
            return "varchar";
        }
        if (elementType == DATE) {
            return "date";
        }
        throw new TrinoException(NOT_SUPPORTED, "Unsupported array element type: " + elementType.getDisplayName());
    }

    private static Block toBlock(Type elementType, Object[] values)
    {
        // The block is sized up front for one entry per value.
        BlockBuilder builder = elementType.createBlockBuilder(null, values.length);
        for (Object value : values) {
            // Nulls are written directly; other values are first converted to Trino's native form.
            writeNativeValue(elementType, builder, value == null ? null : toNativeValue(elementType, value));
        }
        return builder.build();
    }

    private static Object toNativeValue(Type type, Object value)
    {
        if (type instanceof ArrayType arrayType) {
            return toBlock(arrayType.getElementType(), (Object[]) value);
        }
        return switch (value) {
            // Each value is converted to the native form of its Trino type. For example, Float
            // 1.5f becomes its int bits as a long (the real form), a Double stays as is, Integer
            // and Short become long, and a Date becomes its epoch day.
            case Float floatValue -> (long) Float.floatToIntBits(floatValue);
            case Double doubleValue -> doubleValue;
            case Number number -> number.longValue();
            case String string -> utf8Slice(string);
            case Date date -> date.toLocalDate().toEpochDay();
            default -> value;
        };
    }

    private static Object[] toJavaValues(Type elementType, Block block)
    {
        Object[] values = new Object[block.getPositionCount()];
        for (int position = 0; position < values.length; position++) {
            Object value = readNativeValue(elementType, block, position);
            // This reverses toNativeValue for binding. Nested blocks become nested Object[],
            // slices become strings, real bits become Float, epoch days become java.sql.Date, and
            // integers narrow to Integer or Short to match the element type. Bigint, double and
            // boolean pass through.
            values[position] = switch (value) {
                case null -> null;
                case Block nested -> toJavaValues(((ArrayType) elementType).getElementType(), nested);
                case Slice slice -> slice.toStringUtf8();
                case Long longValue when elementType == REAL -> Float.intBitsToFloat(longValue.intValue());
                case Long longValue when elementType == DATE -> Date.valueOf(java.time.LocalDate.ofEpochDay(longValue));
                case Long longValue when elementType == INTEGER -> longValue.intValue();
                case Long longValue when elementType == SMALLINT || elementType == TINYINT -> longValue.shortValue();
                default -> value;
            };
        }
        return values;
    }

    private static String toJson(Object value)
            throws SQLException
    {
        // For example, the array {1, NULL, 3} renders as [1,null,3] and {"a"} as ["a"]. NaN and
        // infinities become quoted strings, since JSON numbers cannot hold them. Decimals are
        // written without an exponent, and any other value is quoted from its text form.
        return switch (value) {
            case null -> "null";
            case Object[] values -> {
                List<String> elements = new ArrayList<>(values.length);
                for (Object element : values) {
                    elements.add(toJson(element));
                }
                yield "[" + String.join(",", elements) + "]";
            }
            // A nested JDBC Array is unwrapped and rendered like any other array.
            case Array array -> toJson(array.getArray());
            case Boolean booleanValue -> booleanValue.toString();
            case Double doubleValue when doubleValue.isNaN() || doubleValue.isInfinite() -> quote(doubleValue.toString());
            case Float floatValue when floatValue.isNaN() || floatValue.isInfinite() -> quote(floatValue.toString());
            case BigDecimal decimal -> decimal.toPlainString();
            case Number number -> number.toString();
            default -> quote(value.toString());
        };
    }

    private static String quote(String value)
    {
        StringBuilder builder = new StringBuilder(value.length() + 2).append('"');
        for (char character : value.toCharArray()) {
            switch (character) {
                case '"' -> builder.append("\\\"");
                case '\\' -> builder.append("\\\\");
                case '\n' -> builder.append("\\n");
                case '\r' -> builder.append("\\r");
                case '\t' -> builder.append("\\t");
                default -> {
                    if (character < 0x20) {
                        builder.append("\\u%04x".formatted((int) character));
                    }
                    else {
                        builder.append(character);
                    }
                }
            }
        }
        return builder.append('"').toString();
    }
}
