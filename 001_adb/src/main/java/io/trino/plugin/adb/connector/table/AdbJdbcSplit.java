/*
 * A JDBC split that also carries the hash distribution column names of its source table,
 * serialized with Jackson alongside the base predicate and dynamic filter. The writable external
 * table factory reads these names to choose its distribution clause.
 */
package io.trino.plugin.adb.connector.table;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.airlift.slice.SizeOf;
import io.trino.plugin.jdbc.JdbcColumnHandle;
import io.trino.plugin.jdbc.JdbcSplit;
import io.trino.spi.predicate.TupleDomain;

import java.util.List;
import java.util.Objects;
import java.util.Optional;

public class AdbJdbcSplit
        extends JdbcSplit
{
	private static final int INSTANCE_SIZE = SizeOf.instanceSize(AdbJdbcSplit.class);

	private final List<String> distribution;

	@JsonCreator
	public AdbJdbcSplit(
			@JsonProperty("distribution") List<String> distribution,
			@JsonProperty("additionalPredicate") Optional<String> additionalPredicate,
			@JsonProperty("dynamicFilter") TupleDomain<JdbcColumnHandle> dynamicFilter)
	{
		super(additionalPredicate, dynamicFilter);
		// Must not be null; an empty list means no hash distribution is known for the table.
		this.distribution = Objects.requireNonNull(distribution, "distribution is null");
	}

	@Override
	public AdbJdbcSplit withDynamicFilter(TupleDomain<JdbcColumnHandle> dynamicFilter)
	{
		// Overridden so that swapping in a dynamic filter keeps the distribution and the
		// AdbJdbcSplit type.
		return new AdbJdbcSplit(distribution, getAdditionalPredicate(), dynamicFilter);
	}

	@JsonProperty
	public List<String> getDistribution()
	{
		return distribution;
	}

	@Override
	public long getRetainedSizeInBytes()
	{
		// Sums the shallow instance size, the predicate string, the dynamic filter, and the list
		// together with each of its strings.
		return INSTANCE_SIZE + SizeOf.sizeOf(getAdditionalPredicate(), SizeOf::estimatedSizeOf)
				+ getDynamicFilter().getRetainedSizeInBytes(JdbcColumnHandle::getRetainedSizeInBytes)
				+ SizeOf.estimatedSizeOf(distribution, SizeOf::estimatedSizeOf);
	}
}
