/*
 * Decides how many splits a table scan gets and builds them. Parallelism is 1 unless three
 * conditions hold: the handle names a table, the session allows more than one, and metadata
 * reports the table as segmented. When they hold, parallelism is the segment count capped by the
 * session maximum, and each split filters rows by gp_segment_id modulo that number. Splits for
 * named tables are wrapped as AdbJdbcSplit carrying the table's distributed_by columns, which are
 * read through AdbMetadataDao.
 */
package io.trino.plugin.adb.connector.table;

import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.google.inject.Inject;

import io.trino.plugin.adb.connector.AdbSessionProperties;
import io.trino.plugin.adb.connector.metadata.AdbMetadataDao;
import io.trino.plugin.base.mapping.IdentifierMapping;
import io.trino.plugin.jdbc.JdbcSplit;
import io.trino.plugin.jdbc.JdbcTableHandle;
import io.trino.plugin.jdbc.RemoteTableName;
import io.trino.spi.connector.ConnectorSession;
import io.trino.spi.connector.ConnectorSplitSource;
import io.trino.spi.connector.FixedSplitSource;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.IntStream;

public class SplitSourceManagerImpl
        implements SplitSourceManager
{
	private static final int MINIMUM_PARALLELISM_VALUE = 1;

	private final AdbMetadataDao metadata;
	private final IdentifierMapping identifierMapping;

	@Inject
	public SplitSourceManagerImpl(AdbMetadataDao metadata, IdentifierMapping identifierMapping)
	{
		this.metadata = metadata;
		this.identifierMapping = identifierMapping;
	}

	@Override
	public ConnectorSplitSource getSplits(ConnectorSession session, JdbcTableHandle tableHandle)
	{
		int parallelism = getSplitParallelism(session, tableHandle);

		List<JdbcSplit> splits = segmentedSplits(parallelism);

		// Handles that are not named relations get a plain JdbcSplit without distribution, and
		// only one, since their parallelism is 1.
		if (tableHandle.isNamedRelation()) {
			return new FixedSplitSource(createAdbSplits(session, tableHandle, splits));
		}

		return new FixedSplitSource(splits);
	}

	private int getSplitParallelism(ConnectorSession session, JdbcTableHandle tableHandle)
	{
		if (!tableHandle.isNamedRelation()) {
			return MINIMUM_PARALLELISM_VALUE;
		}

		int maxParallelism = AdbSessionProperties.getMaxScanParallelism(session);

		if (maxParallelism <= MINIMUM_PARALLELISM_VALUE) {
			return MINIMUM_PARALLELISM_VALUE;
		}

		// The remote name is passed already quoted, for example "public"."t", to the metadata
		// lookup.
		boolean segmented = metadata.isSegmentedTable(session, quoted(tableHandle.getRequiredNamedRelation().getRemoteTableName()));
		if (!segmented) {
			return MINIMUM_PARALLELISM_VALUE;
		}

		int segmentCount = metadata.getSegmentCount(session);
		// A non-positive segment count is treated as 1, which yields a single unfiltered split.
		if (segmentCount <= 0) {
			segmentCount = MINIMUM_PARALLELISM_VALUE;
		}

		// Example: 8 segments and a session maximum of 4 give 4 splits; 2 segments and a maximum
		// of 4 give 2.
		return Math.min(segmentCount, maxParallelism);
	}

	// One split per segment group, filtered by gp_segment_id modulo the parallelism
	private List<JdbcSplit> segmentedSplits(int parallelism)
	{
		// Example: parallelism 3 gives the predicates gp_segment_id % 3 = 0, = 1 and = 2; the
		// doubled %% in the format emits one literal percent sign.
		return parallelism == MINIMUM_PARALLELISM_VALUE ? List.of(new JdbcSplit(Optional.empty())) :
				IntStream.range(0, parallelism)
						.boxed()
						.map(id -> new JdbcSplit(Optional.of(String.format("gp_segment_id %% %s = %s", parallelism, id))))
						.collect(ImmutableList.toImmutableList());
	}

	private List<AdbJdbcSplit> createAdbSplits(ConnectorSession session, JdbcTableHandle tableHandle, List<JdbcSplit> splits)
	{
		String objectName = quoted(tableHandle.getRequiredNamedRelation().getRemoteTableName());
		Map<String, Object> tableProperties = metadata.getTableProperties(session, objectName, identifierMapping);
		// A table without distributed_by gets an empty list, which makes the writable external
		// table fall back to DISTRIBUTED RANDOMLY.
		List<String> distributionInfo = AdbTableProperties.getDistributedBy(tableProperties).orElse(List.of());

		return splits.stream()
				.map(split -> new AdbJdbcSplit(distributionInfo, split.getAdditionalPredicate(), split.getDynamicFilter()))
				.toList();
	}

	public String quoted(RemoteTableName remoteTableName)
	{
		return quoted(remoteTableName.getCatalogName().orElse(null),
				remoteTableName.getSchemaName().orElse(null),
				remoteTableName.getTableName());
	}

	/**
	 * Null or empty catalog and schema parts are skipped: no catalog, schema public and table t
	 * give "public"."t".
	 */
	private String quoted(String catalog, String schema, String table)
	{
		StringBuilder sb = new StringBuilder();
		if (!Strings.isNullOrEmpty(catalog)) {
			sb.append(quoted(catalog)).append(".");
		}
		if (!Strings.isNullOrEmpty(schema)) {
			sb.append(quoted(schema)).append(".");
		}
		sb.append(quoted(table));
		return sb.toString();
	}

	public String quoted(String name)
	{
		// Embedded double quotes are doubled, so my"t becomes "my""t".
		name = name.replace("\"", "\"\"");
		return "\"" + name + "\"";
	}
}
