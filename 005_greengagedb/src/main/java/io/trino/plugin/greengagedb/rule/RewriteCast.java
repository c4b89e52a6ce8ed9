/*
 * Maps a Trino CAST target and the source column's remote type name to the remote type handle the
 * cast should produce. It returns nothing when the cast must stay in Trino. The base class calls
 * toJdbcTypeHandle, where each branch pairs one target type with the set of source names it
 * accepts. The first matching branch wins.
 */
package io.trino.plugin.greengagedb.rule;

import io.trino.plugin.jdbc.JdbcTypeHandle;
import io.trino.plugin.jdbc.expression.AbstractRewriteCast;
import io.trino.spi.connector.ConnectorSession;
import io.trino.spi.type.DecimalType;
import io.trino.spi.type.Type;
import io.trino.spi.type.VarcharType;

import java.sql.Types;
import java.util.Optional;
import java.util.Set;
import java.util.function.BiFunction;

import static io.trino.spi.type.BigintType.BIGINT;
import static io.trino.spi.type.DoubleType.DOUBLE;
import static io.trino.spi.type.IntegerType.INTEGER;
import static io.trino.spi.type.RealType.REAL;
import static io.trino.spi.type.SmallintType.SMALLINT;

/**
 * Pushes CAST of a column in projections, for the casts whose remote result equals Trino's:
 * between exact numbers, from numbers to floating point, and from integers, text and dates to
 * unbounded varchar. The remote type name comes from the connector's write mapping.
 */
public class RewriteCast
        extends AbstractRewriteCast
{
    /**
     * Integer and numeric sources, accepted for casts to smallint, integer, bigint and decimal.
     */
    private static final Set<String> EXACT_NUMERIC_TYPES = Set.of("int2", "int4", "int8", "numeric");
    /**
     * Adds float4 and float8 to the exact types; only REAL and DOUBLE targets accept this wider
     * set.
     */
    private static final Set<String> NUMERIC_TYPES = Set.of("int2", "int4", "int8", "numeric", "float4", "float8");
    /**
     * Sources allowed for a cast to unbounded varchar.
     */
    private static final Set<String> TO_VARCHAR_TYPES = Set.of("int2", "int4", "int8", "varchar", "text", "date");

    public RewriteCast(BiFunction<ConnectorSession, Type, String> toRemoteTypeName)
    {
        super(toRemoteTypeName);
    }

    @Override
    protected Optional<JdbcTypeHandle> toJdbcTypeHandle(JdbcTypeHandle sourceType, Type targetType)
    {
        // A handle without a type name yields the empty string, which no set contains, so the cast
        // is not pushed.
        String source = sourceType.jdbcTypeName().orElse("");
        if (targetType == SMALLINT && EXACT_NUMERIC_TYPES.contains(source)) {
            return Optional.of(typeHandle(Types.SMALLINT, "int2", Optional.empty(), Optional.empty()));
        }
        if (targetType == INTEGER && EXACT_NUMERIC_TYPES.contains(source)) {
            return Optional.of(typeHandle(Types.INTEGER, "int4", Optional.empty(), Optional.empty()));
        }
        if (targetType == BIGINT && EXACT_NUMERIC_TYPES.contains(source)) {
            return Optional.of(typeHandle(Types.BIGINT, "int8", Optional.empty(), Optional.empty()));
        }
        // Precision and scale come from the target: decimal(10, 2) becomes numeric with column
        // size 10 and decimal digits 2.
        if (targetType instanceof DecimalType decimalType && EXACT_NUMERIC_TYPES.contains(source)) {
            return Optional.of(typeHandle(Types.NUMERIC, "numeric", Optional.of(decimalType.getPrecision()), Optional.of(decimalType.getScale())));
        }
        if (targetType == REAL && NUMERIC_TYPES.contains(source)) {
            return Optional.of(typeHandle(Types.REAL, "float4", Optional.empty(), Optional.empty()));
        }
        if (targetType == DOUBLE && NUMERIC_TYPES.contains(source)) {
            return Optional.of(typeHandle(Types.DOUBLE, "float8", Optional.empty(), Optional.empty()));
        }
        // A bounded target such as varchar(10) fails isUnbounded and falls through to
        // Optional.empty().
        if (targetType instanceof VarcharType varcharType && varcharType.isUnbounded() && TO_VARCHAR_TYPES.contains(source)) {
            return Optional.of(typeHandle(Types.VARCHAR, "varchar", Optional.empty(), Optional.empty()));
        }
        return Optional.empty();
    }

    /**
     * Builds a handle with the given JDBC type and name; the last two attributes are left empty.
     */
    private static JdbcTypeHandle typeHandle(int jdbcType, String typeName, Optional<Integer> columnSize, Optional<Integer> decimalDigits)
    {
        return new JdbcTypeHandle(jdbcType, Optional.of(typeName), columnSize, decimalDigits, Optional.empty(), Optional.empty());
    }
}
