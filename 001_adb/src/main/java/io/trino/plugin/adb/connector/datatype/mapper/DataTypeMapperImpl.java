package io.trino.plugin.adb.connector.datatype.mapper;

import com.google.inject.Inject;

import io.trino.plugin.adb.AdbPluginConfig.ArrayMapping;
import io.trino.plugin.adb.connector.AdbPushdownSessionProperties;
import io.trino.plugin.adb.connector.AdbSessionProperties;
import io.trino.plugin.adb.connector.TypeUtil;
import io.trino.plugin.adb.connector.datatype.ArrayDataType;
import io.trino.plugin.adb.connector.datatype.BigintDataType;
import io.trino.plugin.adb.connector.datatype.BitDataType;
import io.trino.plugin.adb.connector.datatype.BooleanDataType;
import io.trino.plugin.adb.connector.datatype.ByteaDataType;
import io.trino.plugin.adb.connector.datatype.CharDataType;
import io.trino.plugin.adb.connector.datatype.ColumnDataType;
import io.trino.plugin.adb.connector.datatype.ConnectorDataType;
import io.trino.plugin.adb.connector.datatype.DateDataType;
import io.trino.plugin.adb.connector.datatype.DecimalLongDataType;
import io.trino.plugin.adb.connector.datatype.DecimalShortDataType;
import io.trino.plugin.adb.connector.datatype.DoubleDataType;
import io.trino.plugin.adb.connector.datatype.EnumDataType;
import io.trino.plugin.adb.connector.datatype.IntegerDataType;
import io.trino.plugin.adb.connector.datatype.JsonbDataType;
import io.trino.plugin.adb.connector.datatype.MapDataType;
import io.trino.plugin.adb.connector.datatype.MoneyDataType;
import io.trino.plugin.adb.connector.datatype.RealDataType;
import io.trino.plugin.adb.connector.datatype.SmallintDataType;
import io.trino.plugin.adb.connector.datatype.TimeDataType;
import io.trino.plugin.adb.connector.datatype.TimestampLongWithTimeZoneDataType;
import io.trino.plugin.adb.connector.datatype.TimestampShortWithTimeZoneDataType;
import io.trino.plugin.adb.connector.datatype.TimestampWithoutTimeZoneDataType;
import io.trino.plugin.adb.connector.datatype.UnsupportedDataType;
import io.trino.plugin.adb.connector.datatype.UuidDataType;
import io.trino.plugin.adb.connector.datatype.VarcharDataType;
import io.trino.plugin.adb.connector.table.AdbColumnMapping;
import io.trino.plugin.jdbc.BooleanReadFunction;
import io.trino.plugin.jdbc.BooleanWriteFunction;
import io.trino.plugin.jdbc.ColumnMapping;
import io.trino.plugin.jdbc.DecimalConfig.DecimalMapping;
import io.trino.plugin.jdbc.DoubleReadFunction;
import io.trino.plugin.jdbc.DoubleWriteFunction;
import io.trino.plugin.jdbc.JdbcColumnHandle;
import io.trino.plugin.jdbc.JdbcOutputTableHandle;
import io.trino.plugin.jdbc.JdbcTypeHandle;
import io.trino.plugin.jdbc.LongReadFunction;
import io.trino.plugin.jdbc.LongWriteFunction;
import io.trino.plugin.jdbc.ObjectReadFunction;
import io.trino.plugin.jdbc.ObjectWriteFunction;
import io.trino.plugin.jdbc.PredicatePushdownController.DomainPushdownResult;
import io.trino.plugin.jdbc.ReadFunction;
import io.trino.plugin.jdbc.SliceReadFunction;
import io.trino.plugin.jdbc.SliceWriteFunction;
import io.trino.plugin.jdbc.WriteFunction;
import io.trino.plugin.jdbc.WriteMapping;
import io.trino.spi.TrinoException;
import io.trino.spi.block.ArrayBlock;
import io.trino.spi.block.Block;
import io.trino.spi.block.BlockBuilder;
import io.trino.spi.block.SqlMap;
import io.trino.spi.connector.ConnectorSession;
import io.trino.spi.predicate.Domain;
import io.trino.spi.type.ArrayType;
import io.trino.spi.type.CharType;
import io.trino.spi.type.DecimalType;
import io.trino.spi.type.Decimals;
import io.trino.spi.type.LongTimestampWithTimeZone;
import io.trino.spi.type.MapType;
import io.trino.spi.type.StandardTypes;
import io.trino.spi.type.TimeType;
import io.trino.spi.type.TimestampType;
import io.trino.spi.type.TimestampWithTimeZoneType;
import io.trino.spi.type.Type;
import io.trino.spi.type.TypeManager;
import io.trino.spi.type.VarcharType;

import java.sql.Array;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import static io.airlift.slice.Slices.utf8Slice;
import static io.trino.plugin.base.util.JsonTypeUtil.jsonParse;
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
import static io.trino.spi.type.DateTimeEncoding.packDateTimeWithZone;
import static io.trino.spi.type.DateTimeEncoding.unpackMillisUtc;
import static io.trino.spi.type.DateType.DATE;
import static io.trino.spi.type.DecimalType.createDecimalType;
import static io.trino.spi.type.DoubleType.DOUBLE;
import static io.trino.spi.type.IntegerType.INTEGER;
import static io.trino.spi.type.RealType.REAL;
import static io.trino.spi.type.SmallintType.SMALLINT;
import static io.trino.spi.type.TimeType.createTimeType;
import static io.trino.spi.type.TimeZoneKey.UTC_KEY;
import static io.trino.spi.type.TimestampType.createTimestampType;
import static io.trino.spi.type.TimestampWithTimeZoneType.createTimestampWithTimeZoneType;
import static io.trino.spi.type.Timestamps.PICOSECONDS_PER_NANOSECOND;
import static io.trino.spi.type.TinyintType.TINYINT;
import static io.trino.spi.type.UuidType.UUID;
import static io.trino.spi.type.UuidType.javaUuidToTrinoUuid;
import static io.trino.spi.type.UuidType.trinoUuidToJavaUuid;
import static io.trino.spi.type.VarbinaryType.VARBINARY;
import static io.trino.spi.type.VarcharType.VARCHAR;
import static io.trino.spi.type.VarcharType.createUnboundedVarcharType;

/**
 * Maps the remote (PostgreSQL-style) column types to Trino types, with the functions that read
 * and bind their values over JDBC, and to the ColumnDataType that names them in external table
 * definitions and drives the CSV codec. Types are recognised by their remote type name; a type of
 * JDBC kind VARCHAR with any other name is a user-defined enum.
 */
public class DataTypeMapperImpl
        implements DataTypeMapper
{
    /**
     * The database's default and largest precision of time and timestamp types.
     */
    private static final int MAX_DATETIME_PRECISION = 6;
    /**
     * The largest precision of the remote numeric type; a larger column size means no precision
     * was declared.
     */
    private static final int MAX_NUMERIC_PRECISION = 1000;

    private final Type jsonType;
    private final MapType hstoreType;

    @Inject
    public DataTypeMapperImpl(TypeManager typeManager)
    {
        this.jsonType = typeManager.fromSqlType(StandardTypes.JSON);
        this.hstoreType = new MapType(VARCHAR, VARCHAR, typeManager.getTypeOperators());
    }

    @Override
    public Optional<ColumnMapping> toColumnMapping(ConnectorSession session, Connection connection, JdbcTypeHandle typeHandle)
    {
        return map(session, typeHandle).map(AdbColumnMapping::columnMapping);
    }

    @Override
    public ColumnDataType getColumnDataType(ConnectorSession session, JdbcTypeHandle typeHandle)
    {
        return map(session, typeHandle)
                .map(AdbColumnMapping::columnDataType)
                .orElseGet(() -> new UnsupportedDataType(typeHandle.jdbcTypeName().orElse("unknown")));
    }

    @Override
    public List<ColumnDataType> getColumnDataTypes(ConnectorSession session, JdbcOutputTableHandle outputTableHandle)
    {
        // Insert handles carry the remote types; handles of a table created by this query do not.
        if (outputTableHandle.getJdbcColumnTypes().isPresent()) {
            return outputTableHandle.getJdbcColumnTypes().get().stream()
                    .map(typeHandle -> getColumnDataType(session, typeHandle))
                    .toList();
        }
        return outputTableHandle.getColumnTypes().stream()
                .map(type -> fromTrinoType(session, type).orElseThrow(() -> unsupported(type)))
                .toList();
    }

    @Override
    public List<ColumnDataType> getColumnDataTypes(ConnectorSession session, List<JdbcColumnHandle> handles)
    {
        // A column read as another Trino type than its remote type gives (a remote type forced to
        // varchar) is described by the Trino type it is read as.
        return handles.stream()
                .map(handle -> map(session, handle.getJdbcTypeHandle())
                        .filter(mapping -> mapping.columnMapping().getType().equals(handle.getColumnType()))
                        .map(AdbColumnMapping::columnDataType)
                        .or(() -> fromTrinoType(session, handle.getColumnType()))
                        .orElseGet(() -> getColumnDataType(session, handle.getJdbcTypeHandle())))
                .toList();
    }

    @Override
    public Optional<ColumnDataType> fromTrinoType(ConnectorSession session, Type type)
    {
        if (type == BOOLEAN) {
            return Optional.of(new BooleanDataType());
        }
        if (type == TINYINT || type == SMALLINT) {
            return Optional.of(new SmallintDataType(type));
        }
        if (type == INTEGER) {
            return Optional.of(new IntegerDataType());
        }
        if (type == BIGINT) {
            return Optional.of(new BigintDataType());
        }
        if (type == REAL) {
            return Optional.of(new RealDataType());
        }
        if (type == DOUBLE) {
            return Optional.of(new DoubleDataType());
        }
        if (type instanceof DecimalType decimalType) {
            return Optional.of(decimalType.isShort() ? new DecimalShortDataType(decimalType) : new DecimalLongDataType(decimalType));
        }
        if (type instanceof CharType charType) {
            return Optional.of(new CharDataType(charType));
        }
        if (type instanceof VarcharType varcharType) {
            return Optional.of(new VarcharDataType(varcharType));
        }
        if (type == VARBINARY) {
            return Optional.of(new ByteaDataType());
        }
        if (type == DATE) {
            return Optional.of(new DateDataType());
        }
        if (type instanceof TimeType timeType) {
            return Optional.of(new TimeDataType(Math.min(timeType.getPrecision(), MAX_DATETIME_PRECISION)));
        }
        if (type instanceof TimestampType timestampType) {
            return Optional.of(new TimestampWithoutTimeZoneDataType(timestampType));
        }
        if (type instanceof TimestampWithTimeZoneType timestampType) {
            int precision = Math.min(timestampType.getPrecision(), MAX_DATETIME_PRECISION);
            return Optional.of(timestampType.isShort() ? new TimestampShortWithTimeZoneDataType(precision) : new TimestampLongWithTimeZoneDataType(precision));
        }
        if (type == UUID) {
            return Optional.of(new UuidDataType());
        }
        if (type.equals(jsonType)) {
            return Optional.of(new JsonbDataType());
        }
        if (type.equals(hstoreType)) {
            return Optional.of(new MapDataType(hstoreType));
        }
        if (type instanceof ArrayType arrayType && AdbSessionProperties.getArrayMapping(session) == ArrayMapping.AS_ARRAY) {
            return fromTrinoType(session, arrayType.getElementType())
                    .filter(element -> isArrayElement(element.getType()))
                    .map(element -> new ArrayDataType(arrayType, element));
        }
        return Optional.empty();
    }

    @Override
    public WriteMapping toWriteMapping(ConnectorSession session, Type type)
    {
        ColumnDataType dataType = fromTrinoType(session, type).orElseThrow(() -> unsupported(type));
        WriteFunction writeFunction = writeFunction(session, type, dataType);
        return switch (writeFunction) {
            case BooleanWriteFunction function -> WriteMapping.booleanMapping(dataType.getName(), function);
            case LongWriteFunction function -> WriteMapping.longMapping(dataType.getName(), function);
            case DoubleWriteFunction function -> WriteMapping.doubleMapping(dataType.getName(), function);
            case SliceWriteFunction function -> WriteMapping.sliceMapping(dataType.getName(), function);
            case ObjectWriteFunction function -> WriteMapping.objectMapping(dataType.getName(), function);
            default -> throw unsupported(type);
        };
    }

    private WriteFunction writeFunction(ConnectorSession session, Type type, ColumnDataType dataType)
    {
        if (type == BOOLEAN) {
            return booleanWriteFunction();
        }
        if (type == TINYINT) {
            return tinyintWriteFunction();
        }
        if (type == SMALLINT) {
            return smallintWriteFunction();
        }
        if (type == INTEGER) {
            return integerWriteFunction();
        }
        if (type == BIGINT) {
            return bigintWriteFunction();
        }
        if (type == REAL) {
            return realWriteFunction();
        }
        if (type == DOUBLE) {
            return doubleWriteFunction();
        }
        if (type instanceof DecimalType decimalType) {
            return decimalType.isShort() ? shortDecimalWriteFunction(decimalType) : longDecimalWriteFunction(decimalType);
        }
        if (type instanceof CharType) {
            return charWriteFunction();
        }
        if (type instanceof VarcharType) {
            return varcharWriteFunction();
        }
        if (type == VARBINARY) {
            return varbinaryWriteFunction();
        }
        if (type == DATE) {
            return dateWriteFunctionUsingLocalDate();
        }
        if (type instanceof TimeType) {
            return timeWriteFunction(((TimeDataType) dataType).getPrecision());
        }
        if (type instanceof TimestampType timestampType) {
            return timestampType.isShort() ? timestampWriteFunction(timestampType) : longTimestampWriteFunction(timestampType, MAX_DATETIME_PRECISION);
        }
        if (type instanceof TimestampWithTimeZoneType timestampType) {
            return timestampType.isShort() ? shortTimestampWithTimeZoneWriteFunction() : longTimestampWithTimeZoneWriteFunction();
        }
        if (type == UUID) {
            return uuidWriteFunction();
        }
        if (type.equals(jsonType)) {
            return untypedStringWriteFunction();
        }
        if (type.equals(hstoreType)) {
            return hstoreWriteFunction();
        }
        ArrayDataType arrayDataType = (ArrayDataType) dataType;
        // the element's type name without its precision, e.g. timestamp for timestamp(3)
        return arrayWriteFunction(session, arrayDataType.getArrayType(), arrayDataType.getElementType().getName().replaceAll("\\(.*\\)", ""));
    }

    private Optional<AdbColumnMapping> map(ConnectorSession session, JdbcTypeHandle typeHandle)
    {
        String typeName = typeHandle.jdbcTypeName().orElse("");
        switch (typeName) {
            case "bool":
                return mapping(booleanColumnMapping(), new BooleanDataType());
            case "bit":
                // Only a single bit reads as a boolean.
                if (typeHandle.columnSize().orElse(1) != 1) {
                    return Optional.empty();
                }
                return mapping(booleanColumnMapping(), new BitDataType(typeHandle.columnSize()));
            case "int2", "smallserial":
                return mapping(smallintColumnMapping(), new SmallintDataType(SMALLINT));
            case "int4", "serial":
                return mapping(integerColumnMapping(), new IntegerDataType());
            case "int8", "bigserial":
                return mapping(bigintColumnMapping(), new BigintDataType());
            case "float4":
                return mapping(realColumnMapping(), new RealDataType());
            // double: the name the aggregate rules give their double results
            case "float8", "double":
                return mapping(doubleColumnMapping(), new DoubleDataType());
            case "numeric":
                return mapDecimal(session, typeHandle);
            case "bpchar":
                return mapChar(typeHandle);
            case "varchar", "text", "name":
                VarcharType varcharType = typeHandle.columnSize()
                        .filter(size -> size <= VarcharType.MAX_LENGTH)
                        .map(VarcharType::createVarcharType)
                        .orElse(createUnboundedVarcharType());
                return mapping(
                        ColumnMapping.sliceMapping(varcharType, varcharReadFunction(varcharType), varcharWriteFunction(), DataTypeMapperImpl::stringPushdown),
                        new VarcharDataType(varcharType));
            case "bytea":
                return mapping(varbinaryColumnMapping(), new ByteaDataType());
            case "date":
                return mapping(dateColumnMappingUsingLocalDate(), new DateDataType());
            case "time":
                int timePrecision = datetimePrecision(typeHandle);
                return mapping(timeColumnMapping(createTimeType(timePrecision)), new TimeDataType(timePrecision));
            case "timestamp":
                TimestampType timestampType = createTimestampType(datetimePrecision(typeHandle));
                return mapping(timestampColumnMapping(timestampType), new TimestampWithoutTimeZoneDataType(timestampType));
            case "timestamptz":
                return mapTimestampWithTimeZone(datetimePrecision(typeHandle));
            case "money":
                // Read as text; the database compares money with money only, so nothing is pushed down.
                VarcharType moneyType = createUnboundedVarcharType();
                return mapping(
                        ColumnMapping.sliceMapping(moneyType, varcharReadFunction(moneyType), varcharWriteFunction(), DISABLE_PUSHDOWN),
                        new MoneyDataType());
            case "uuid":
                return mapping(
                        ColumnMapping.sliceMapping(UUID, (resultSet, index) -> javaUuidToTrinoUuid(resultSet.getObject(index, java.util.UUID.class)), uuidWriteFunction()),
                        new UuidDataType());
            case "json", "jsonb":
                return mapping(
                        ColumnMapping.sliceMapping(jsonType, (resultSet, index) -> jsonParse(utf8Slice(resultSet.getString(index))), untypedStringWriteFunction(), DISABLE_PUSHDOWN),
                        new JsonbDataType());
            case "hstore":
                return mapping(
                        ColumnMapping.objectMapping(hstoreType, ObjectReadFunction.of(SqlMap.class, (resultSet, index) -> toSqlMap(resultSet.getObject(index))), hstoreWriteFunction(), DISABLE_PUSHDOWN),
                        new MapDataType(hstoreType));
            default:
                break;
        }
        if (typeName.startsWith("_")) {
            return mapArray(session, typeName.substring(1));
        }
        if (typeHandle.jdbcType() == Types.VARCHAR) {
            // Enums compare by their declared order remotely and by name in Trino, so they are
            // pushed down only when the session allows it.
            return mapping(
                    ColumnMapping.sliceMapping(
                            createUnboundedVarcharType(),
                            varcharReadFunction(createUnboundedVarcharType()),
                            untypedStringWriteFunction(),
                            (pushdownSession, domain) -> AdbPushdownSessionProperties.isPushdownEnums(pushdownSession)
                                    ? FULL_PUSHDOWN.apply(pushdownSession, domain)
                                    : DISABLE_PUSHDOWN.apply(pushdownSession, domain)),
                    new EnumDataType(typeName));
        }
        return Optional.empty();
    }

    private static Optional<AdbColumnMapping> mapping(ColumnMapping columnMapping, ColumnDataType columnDataType)
    {
        return Optional.of(new AdbColumnMapping(columnMapping, columnDataType));
    }

    private static Optional<AdbColumnMapping> mapDecimal(ConnectorSession session, JdbcTypeHandle typeHandle)
    {
        int precision = typeHandle.columnSize().orElse(0);
        int scale = typeHandle.decimalDigits().orElse(0);
        if (precision > 0 && precision <= Decimals.MAX_PRECISION && scale >= 0 && scale <= precision) {
            DecimalType decimalType = createDecimalType(precision, scale);
            return mapping(decimalColumnMapping(decimalType), decimalDataType(decimalType));
        }
        // Numbers without a declared precision, or wider than Trino's decimals, are read only
        // when the session allows rounding them.
        if (getDecimalRounding(session) != DecimalMapping.ALLOW_OVERFLOW) {
            return Optional.empty();
        }
        boolean declared = precision > 0 && precision <= MAX_NUMERIC_PRECISION;
        DecimalType decimalType = createDecimalType(Decimals.MAX_PRECISION, declared ? Math.min(scale, Decimals.MAX_PRECISION) : getDecimalDefaultScale(session));
        return mapping(decimalColumnMapping(decimalType, getDecimalRoundingMode(session)), decimalDataType(decimalType));
    }

    private static ColumnDataType decimalDataType(DecimalType decimalType)
    {
        return decimalType.isShort() ? new DecimalShortDataType(decimalType) : new DecimalLongDataType(decimalType);
    }

    private static Optional<AdbColumnMapping> mapChar(JdbcTypeHandle typeHandle)
    {
        int length = typeHandle.columnSize().orElse(CharType.MAX_LENGTH + 1);
        if (length > CharType.MAX_LENGTH) {
            // bpchar without a length is an unbounded blank-padded string
            VarcharType varcharType = createUnboundedVarcharType();
            return mapping(
                    ColumnMapping.sliceMapping(varcharType, varcharReadFunction(varcharType), varcharWriteFunction(), DataTypeMapperImpl::stringPushdown),
                    new VarcharDataType(varcharType));
        }
        CharType charType = CharType.createCharType(length);
        return mapping(
                ColumnMapping.sliceMapping(charType, charReadFunction(charType), charWriteFunction(), DataTypeMapperImpl::stringPushdown),
                new CharDataType(charType));
    }

    private static Optional<AdbColumnMapping> mapTimestampWithTimeZone(int precision)
    {
        TimestampWithTimeZoneType type = createTimestampWithTimeZoneType(precision);
        if (type.isShort()) {
            LongReadFunction readFunction = (resultSet, index) -> packDateTimeWithZone(resultSet.getObject(index, OffsetDateTime.class).toInstant().toEpochMilli(), UTC_KEY);
            return mapping(ColumnMapping.longMapping(type, readFunction, shortTimestampWithTimeZoneWriteFunction()), new TimestampShortWithTimeZoneDataType(precision));
        }
        ObjectReadFunction readFunction = ObjectReadFunction.of(LongTimestampWithTimeZone.class, (resultSet, index) -> {
            OffsetDateTime value = resultSet.getObject(index, OffsetDateTime.class);
            return LongTimestampWithTimeZone.fromEpochSecondsAndFraction(value.toEpochSecond(), (long) value.getNano() * PICOSECONDS_PER_NANOSECOND, UTC_KEY);
        });
        return mapping(ColumnMapping.objectMapping(type, readFunction, longTimestampWithTimeZoneWriteFunction()), new TimestampLongWithTimeZoneDataType(precision));
    }

    /**
     * Arrays are read through the JDBC array's own result set, whose second column holds the
     * elements, with the element type's read function.
     */
    private Optional<AdbColumnMapping> mapArray(ConnectorSession session, String elementTypeName)
    {
        if (AdbSessionProperties.getArrayMapping(session) != ArrayMapping.AS_ARRAY) {
            return Optional.empty();
        }
        JdbcTypeHandle elementHandle = new JdbcTypeHandle(Types.OTHER, Optional.of(elementTypeName), Optional.empty(), Optional.empty(), Optional.empty(), Optional.empty());
        return map(session, elementHandle)
                .filter(element -> isArrayElement(element.columnDataType().getType()))
                .flatMap(element -> {
                    ColumnMapping elementMapping = element.columnMapping();
                    ArrayType arrayType = new ArrayType(elementMapping.getType());
                    ObjectReadFunction readFunction = ObjectReadFunction.of(Block.class, (resultSet, index) -> readArray(resultSet.getArray(index), elementMapping));
                    return mapping(
                            ColumnMapping.objectMapping(arrayType, readFunction, arrayWriteFunction(session, arrayType, elementTypeName), DISABLE_PUSHDOWN),
                            new ArrayDataType(arrayType, element.columnDataType()));
                });
    }

    private static boolean isArrayElement(ConnectorDataType type)
    {
        return type != ConnectorDataType.ARRAY && type != ConnectorDataType.MAP && type != ConnectorDataType.UNSUPPORTED;
    }

    private static Block readArray(Array array, ColumnMapping elementMapping)
            throws SQLException
    {
        Type elementType = elementMapping.getType();
        ReadFunction readFunction = elementMapping.getReadFunction();
        BlockBuilder builder = elementType.createBlockBuilder(null, 16);
        try (ResultSet elements = array.getResultSet()) {
            while (elements.next()) {
                if (readFunction.isNull(elements, 2)) {
                    builder.appendNull();
                }
                else if (readFunction instanceof BooleanReadFunction function) {
                    elementType.writeBoolean(builder, function.readBoolean(elements, 2));
                }
                else if (readFunction instanceof LongReadFunction function) {
                    elementType.writeLong(builder, function.readLong(elements, 2));
                }
                else if (readFunction instanceof DoubleReadFunction function) {
                    elementType.writeDouble(builder, function.readDouble(elements, 2));
                }
                else if (readFunction instanceof SliceReadFunction function) {
                    elementType.writeSlice(builder, function.readSlice(elements, 2));
                }
                else {
                    elementType.writeObject(builder, ((ObjectReadFunction) readFunction).readObject(elements, 2));
                }
            }
        }
        finally {
            array.free();
        }
        return builder.build();
    }

    private static ObjectWriteFunction arrayWriteFunction(ConnectorSession session, ArrayType arrayType, String elementTypeName)
    {
        return ObjectWriteFunction.of(Block.class, (statement, index, elements) -> {
            Block array = ArrayBlock.fromElementBlock(1, Optional.empty(), new int[] {0, elements.getPositionCount()}, elements);
            Object[] values = (Object[]) TypeUtil.getJdbcObjectArray(session, arrayType, array)[0];
            statement.setArray(index, statement.getConnection().createArrayOf(elementTypeName, values));
        });
    }

    private SqlMap toSqlMap(Object value)
    {
        Map<?, ?> map = (Map<?, ?>) value;
        BlockBuilder keys = VARCHAR.createBlockBuilder(null, map.size());
        BlockBuilder values = VARCHAR.createBlockBuilder(null, map.size());
        map.forEach((key, entryValue) -> {
            VARCHAR.writeSlice(keys, utf8Slice(key.toString()));
            if (entryValue == null) {
                values.appendNull();
            }
            else {
                VARCHAR.writeSlice(values, utf8Slice(entryValue.toString()));
            }
        });
        return hstoreType.getObject(hstoreType.createBlockFromKeyValue(Optional.empty(), new int[] {0, map.size()}, keys.build(), values.build()), 0);
    }

    private static ObjectWriteFunction hstoreWriteFunction()
    {
        return ObjectWriteFunction.of(SqlMap.class, (statement, index, value) -> {
            Map<String, String> map = new HashMap<>();
            Block keys = value.getRawKeyBlock();
            Block values = value.getRawValueBlock();
            for (int i = 0; i < value.getSize(); i++) {
                int position = value.getRawOffset() + i;
                map.put(VARCHAR.getSlice(keys, position).toStringUtf8(), values.isNull(position) ? null : VARCHAR.getSlice(values, position).toStringUtf8());
            }
            statement.setObject(index, map);
        });
    }

    private static LongWriteFunction shortTimestampWithTimeZoneWriteFunction()
    {
        return LongWriteFunction.of(Types.TIMESTAMP_WITH_TIMEZONE, (statement, index, value) ->
                statement.setObject(index, OffsetDateTime.ofInstant(Instant.ofEpochMilli(unpackMillisUtc(value)), ZoneOffset.UTC)));
    }

    private static ObjectWriteFunction longTimestampWithTimeZoneWriteFunction()
    {
        return ObjectWriteFunction.of(LongTimestampWithTimeZone.class, (statement, index, value) -> {
            Instant instant = Instant.ofEpochMilli(value.getEpochMillis()).plusNanos(value.getPicosOfMilli() / PICOSECONDS_PER_NANOSECOND);
            statement.setObject(index, OffsetDateTime.ofInstant(instant, ZoneOffset.UTC));
        });
    }

    private static SliceWriteFunction uuidWriteFunction()
    {
        return SliceWriteFunction.of(Types.OTHER, (statement, index, value) -> statement.setObject(index, trinoUuidToJavaUuid(value), Types.OTHER));
    }

    /**
     * Binds text of an unspecified type, which the database converts to the column's type (json,
     * jsonb, an enum).
     */
    private static SliceWriteFunction untypedStringWriteFunction()
    {
        return SliceWriteFunction.of(Types.OTHER, (statement, index, value) -> statement.setObject(index, value.toStringUtf8(), Types.OTHER));
    }

    private static int datetimePrecision(JdbcTypeHandle typeHandle)
    {
        return typeHandle.decimalDigits()
                .filter(digits -> digits >= 0 && digits <= MAX_DATETIME_PRECISION)
                .orElse(MAX_DATETIME_PRECISION);
    }

    /**
     * Strings sort by collation remotely, so ranges are pushed down only when the session adds
     * COLLATE "C"; equality and IN lists are always safe.
     */
    private static DomainPushdownResult stringPushdown(ConnectorSession session, Domain domain)
    {
        if (AdbSessionProperties.isEnableStringPushdownWithCollate(session)) {
            return FULL_PUSHDOWN.apply(session, domain);
        }
        // pushes down discrete sets only, and keeps the filter in Trino too
        return CASE_INSENSITIVE_CHARACTER_PUSHDOWN.apply(session, domain);
    }

    private static TrinoException unsupported(Type type)
    {
        return new TrinoException(NOT_SUPPORTED, "Unsupported column type: " + type.getDisplayName());
    }
}
