/*
 * Builds the CREATE statement for the writable external table that an unload writes into. The
 * parent factory supplies the common statement, and a distribution clause is appended. That clause
 * mirrors the split's hash distribution when every distribution column is among the unloaded
 * columns, and is random distribution otherwise.
 */
package io.trino.plugin.adb.connector.protocol.gpfdist.unload.query;

import io.trino.plugin.adb.connector.protocol.gpfdist.AbstractExternalTableQueryFactory;
import io.trino.plugin.adb.connector.protocol.gpfdist.metadata.ExternalTableType;
import io.trino.plugin.adb.connector.protocol.gpfdist.metadata.GpfdistMetadata;
import io.trino.plugin.adb.connector.protocol.gpfdist.metadata.GpfdistUnloadMetadata;
import io.trino.plugin.adb.connector.table.AdbJdbcSplit;

import java.util.HashSet;
import java.util.List;
import java.util.stream.Collectors;

public class CreateWritableExternalTableQueryFactory extends AbstractExternalTableQueryFactory
{
	@Override
	public String createQuery(GpfdistMetadata metadata)
	{
		GpfdistUnloadMetadata unloadMetadata = (GpfdistUnloadMetadata) metadata;

		String externalTableDistribution = createExternalTableDistribution((AdbJdbcSplit) unloadMetadata.getSplit(), unloadMetadata.getColumnNames());

		return createCommonQuery(metadata) + " " + externalTableDistribution;
	}

	@Override
	protected String getColumnDefinition(GpfdistMetadata metadata)
	{
		// With no unloaded columns, one integer column named constant_column is declared in place
		// of the parent's column definition.
		if (metadata.getColumnNames().isEmpty()) {
			return "constant_column integer";
		}
		return super.getColumnDefinition(metadata);
	}

	private String createExternalTableDistribution(AdbJdbcSplit split, List<String> columns)
	{
		// Quoted as the unloaded column names are, so the two compare.
		List<String> distribution = split.getDistribution().stream()
				.map(columnName -> "\"" + columnName.replace("\"", "\"\"") + "\"")
				.toList();

		// Example: distribution [a] becomes "a", so if the columns hold "a" the clause is
		// DISTRIBUTED BY ("a"), and [a, b] gives DISTRIBUTED BY ("a", "b"); an empty distribution
		// or any column not found falls back to DISTRIBUTED RANDOMLY.
		if (distribution.isEmpty() || !new HashSet<>(columns).containsAll(distribution)) {
			return "DISTRIBUTED RANDOMLY";
		}

		return distribution.stream()
				.collect(Collectors.joining(", ", "DISTRIBUTED BY (", ")"));
	}

	@Override
	public ExternalTableType getExternalTableType()
	{
		return ExternalTableType.WRITABLE;
	}
}
