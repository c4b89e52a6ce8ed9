/*
 * Holds one value domain per bin column and turns the map into two cluster forms.
 * toFilterExpression ANDs one expression per column, each an OR over that column's ordered ranges.
 * getBinNames, isIndexable and toFilter pick out the columns whose domain is a single string or
 * integer value, or a single integer range, and build a secondary-index Filter for one of them.
 */
package io.trino.plugin.aerospike.predicate;

import com.aerospike.client.exp.Exp;
import com.aerospike.client.query.Filter;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import io.airlift.slice.Slice;
import io.trino.plugin.aerospike.AerospikeColumnHandle;
import io.trino.plugin.aerospike.config.AerospikeClientConfig;
import io.trino.spi.predicate.Domain;
import io.trino.spi.predicate.Range;
import io.trino.spi.type.Type;
import io.trino.spi.type.VarcharType;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.BinaryOperator;

import static io.trino.spi.type.BigintType.BIGINT;
import static io.trino.spi.type.BooleanType.BOOLEAN;
import static io.trino.spi.type.DoubleType.DOUBLE;
import static io.trino.spi.type.IntegerType.INTEGER;
import static io.trino.spi.type.SmallintType.SMALLINT;
import static io.trino.spi.type.TinyintType.TINYINT;

/**
 * Value restrictions on bins, each column's domain without NULL. As a filter expression it keeps
 * the records every restriction accepts. A bin compared with one value, or an integer bin with
 * one range, can also be looked up through a secondary index.
 */
public class QueryPredicate
{
    private final Map<AerospikeColumnHandle, Domain> domains;

    public QueryPredicate(Map<AerospikeColumnHandle, Domain> domains)
    {
        // Copied into an immutable map so later changes to the caller's map do not reach this
        // predicate.
        this.domains = ImmutableMap.copyOf(domains);
    }

    static boolean isSupportedType(Type type)
    {
        return isInteger(type) || DOUBLE.equals(type) || BOOLEAN.equals(type) || type instanceof VarcharType;
    }

    private static boolean isInteger(Type type)
    {
        return BIGINT.equals(type) || INTEGER.equals(type) || SMALLINT.equals(type) || TINYINT.equals(type);
    }

    public boolean isIndexable()
    {
        return !getBinNames().isEmpty();
    }

    public List<String> getBinNames()
    {
        // A column is listed only when indexFilter yields a Filter for it, so isIndexable and
        // toFilter agree on which bins can use an index.
        return domains.entrySet().stream()
                .filter(entry -> indexFilter(entry.getKey(), entry.getValue()).isPresent())
                .map(entry -> entry.getKey().getName())
                .collect(ImmutableList.toImmutableList());
    }

    public Optional<Filter> toFilter(String binName, AerospikeClientConfig config)
    {
        // Returns empty when no column has that name or when its domain cannot become an index
        // filter.
        return domains.entrySet().stream()
                .filter(entry -> entry.getKey().getName().equals(binName))
                .findFirst()
                .flatMap(entry -> indexFilter(entry.getKey(), entry.getValue()));
    }

    private static Optional<Filter> indexFilter(AerospikeColumnHandle column, Domain domain)
    {
        // A domain of two or more disjoint ranges, or of none, cannot be served by one index
        // lookup; with exactly one range, the span is that range.
        if (domain.getValues().getRanges().getRangeCount() != 1) {
            return Optional.empty();
        }
        Range range = domain.getValues().getRanges().getSpan();
        String name = column.getName();
        // The Slice test comes before the type test, so a single varchar value becomes an equality
        // filter. A single double or boolean value falls through to the integer check and gets no
        // filter.
        if (range.isSingleValue() && range.getSingleValue() instanceof Slice slice) {
            return Optional.of(Filter.equal(name, slice.toStringUtf8()));
        }
        if (!isInteger(column.getType())) {
            return Optional.empty();
        }
        if (range.isSingleValue()) {
            return Optional.of(Filter.equal(name, (long) range.getSingleValue()));
        }
        // Exclusive bounds are moved inward to make the range inclusive, and a missing bound
        // becomes the long limit. For x > 5 AND x <= 10 the filter is range(x, 6, 10); for x < 0
        // it is range(x, Long.MIN_VALUE, -1).
        long low = range.getLowValue().map(value -> (long) value + (range.isLowInclusive() ? 0 : 1)).orElse(Long.MIN_VALUE);
        long high = range.getHighValue().map(value -> (long) value - (range.isHighInclusive() ? 0 : 1)).orElse(Long.MAX_VALUE);
        return Optional.of(Filter.range(name, low, high));
    }

    public Optional<Exp> toFilterExpression(AerospikeClientConfig config)
    {
        List<Exp> columns = domains.entrySet().stream()
                .map(entry -> columnExpression(entry.getKey(), entry.getValue()))
                .collect(ImmutableList.toImmutableList());
        return combine(columns, Exp::and);
    }

    private static Exp columnExpression(AerospikeColumnHandle column, Domain domain)
    {
        // For example, x = 1 OR x BETWEEN 5 AND 9 gives (x == 1) OR (x >= 5 AND x <= 9).
        List<Exp> ranges = domain.getValues().getRanges().getOrderedRanges().stream()
                .map(range -> rangeExpression(column, range))
                .collect(ImmutableList.toImmutableList());
        // A domain without values has no range; nothing matches it.
        return combine(ranges, Exp::or).orElse(Exp.val(false));
    }

    private static Exp rangeExpression(AerospikeColumnHandle column, Range range)
    {
        Exp bin = bin(column);
        if (range.isSingleValue()) {
            return Exp.eq(bin, value(column.getType(), range.getSingleValue()));
        }
        ImmutableList.Builder<Exp> bounds = ImmutableList.builder();
        range.getLowValue().ifPresent(low -> bounds.add(range.isLowInclusive()
                ? Exp.ge(bin, value(column.getType(), low))
                : Exp.gt(bin, value(column.getType(), low))));
        range.getHighValue().ifPresent(high -> bounds.add(range.isHighInclusive()
                ? Exp.le(bin, value(column.getType(), high))
                : Exp.lt(bin, value(column.getType(), high))));
        // A range open on both sides has no bound to compare, so it accepts every value.
        return combine(bounds.build(), Exp::and).orElse(Exp.val(true));
    }

    private static Optional<Exp> combine(List<Exp> expressions, BinaryOperator<Exp> operator)
    {
        // Reduce yields empty for an empty list; the callers replace that with a constant, or, in
        // toFilterExpression, pass it on when there are no domains.
        return expressions.stream().reduce(operator);
    }

    private static Exp bin(AerospikeColumnHandle column)
    {
        // The bin accessor follows the column type so the cluster compares like with like; the
        // only other type isSupportedType admits is varchar, which reads a string bin.
        Type type = column.getType();
        if (isInteger(type)) {
            return Exp.intBin(column.getName());
        }
        if (DOUBLE.equals(type)) {
            return Exp.floatBin(column.getName());
        }
        if (BOOLEAN.equals(type)) {
            return Exp.boolBin(column.getName());
        }
        return Exp.stringBin(column.getName());
    }

    private static Exp value(Type type, Object value)
    {
        if (isInteger(type)) {
            // Trino carries tinyint through bigint values as a long and varchar as a Slice, so
            // these casts hold for the types isSupportedType admits.
            return Exp.val((long) value);
        }
        if (DOUBLE.equals(type)) {
            return Exp.val((double) value);
        }
        if (BOOLEAN.equals(type)) {
            return Exp.val((boolean) value);
        }
        return Exp.val(((Slice) value).toStringUtf8());
    }
}
