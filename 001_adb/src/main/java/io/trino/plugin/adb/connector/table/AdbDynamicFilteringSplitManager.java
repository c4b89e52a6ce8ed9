/*
 * Wraps the delegate split manager so that scans of a JdbcTableHandle wait for dynamic filters and
 * carry them on their splits. getSplits always asks the delegate first. It returns the delegate's
 * source unchanged when filtering does not apply. Otherwise it returns a wrapper that, for each
 * batch, takes the snapshot's current predicate, fetches the delegate's batch and replaces each
 * split with its withDynamicFilter copy. close and isFinished forward to the delegate, and the
 * wait timeout is fixed when the wrapper is built.
 */
package io.trino.plugin.adb.connector.table;

import com.google.inject.Inject;

import io.trino.plugin.jdbc.ForJdbcDynamicFiltering;
import io.trino.plugin.jdbc.JdbcColumnHandle;
import io.trino.plugin.jdbc.JdbcSplit;
import io.trino.plugin.jdbc.JdbcTableHandle;
import io.trino.spi.connector.ColumnHandle;
import io.trino.spi.connector.ConnectorSession;
import io.trino.spi.connector.ConnectorSplit;
import io.trino.spi.connector.ConnectorSplitManager;
import io.trino.spi.connector.ConnectorSplitSource;
import io.trino.spi.connector.ConnectorTableHandle;
import io.trino.spi.connector.ConnectorTransactionHandle;
import io.trino.spi.connector.Constraint;
import io.trino.spi.connector.DynamicFilterSnapshot;
import io.trino.spi.predicate.TupleDomain;

import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

import static io.trino.plugin.jdbc.JdbcDynamicFilteringSessionProperties.dynamicFilteringEnabled;
import static io.trino.plugin.jdbc.JdbcDynamicFilteringSessionProperties.getDynamicFilteringWaitTimeout;
import static java.util.Objects.requireNonNull;

/**
 * Has the engine wait for a scan's dynamic filter and attaches it to each split through
 * withDynamicFilter, which the connector's split subclasses override to keep their own fields. The
 * base JDBC dynamic filtering split source takes plain JdbcSplit only.
 */
public class AdbDynamicFilteringSplitManager
        implements ConnectorSplitManager
{
	private final ConnectorSplitManager delegate;

	@Inject
	public AdbDynamicFilteringSplitManager(@ForJdbcDynamicFiltering ConnectorSplitManager delegate)
	{
		this.delegate = requireNonNull(delegate, "delegate is null");
	}

	@Override
	public ConnectorSplitSource getSplits(
			ConnectorTransactionHandle transaction,
			ConnectorSession session,
			ConnectorTableHandle table,
			Set<ColumnHandle> dynamicFilterColumns,
			Constraint constraint)
	{
		ConnectorSplitSource splits = delegate.getSplits(transaction, session, table, dynamicFilterColumns, constraint);
		// No dynamic filter for the query procedure, without filter columns, through a limit, or when turned off
		if (!(table instanceof JdbcTableHandle handle) || dynamicFilterColumns.isEmpty() || handle.getLimit().isPresent() || !dynamicFilteringEnabled(session)) {
			return splits;
		}
		// Read once from the session; the engine learns it through
		// getRequestedDynamicFilterWaitTimeoutMillis.
		long waitMillis = getDynamicFilteringWaitTimeout(session).toMillis();
		return new ConnectorSplitSource()
		{
			@Override
			public CompletableFuture<List<ConnectorSplit>> getNextBatch(int maxSize, DynamicFilterSnapshot dynamicFilter)
			{
				// The predicate is taken before the delegate batch is requested, so every split in
				// one batch gets the same predicate even if the filter narrows meanwhile. A key
				// that is not a JdbcColumnHandle makes the cast throw ClassCastException.
				TupleDomain<JdbcColumnHandle> predicate = dynamicFilter.currentPredicate().transformKeys(JdbcColumnHandle.class::cast);
				// Each split must be a JdbcSplit, or the cast fails and completes the returned
				// future exceptionally; batch order and size are kept.
				return splits.getNextBatch(maxSize, dynamicFilter).thenApply(batch -> batch.stream()
						.map(split -> (ConnectorSplit) ((JdbcSplit) split).withDynamicFilter(predicate))
						.toList());
			}

			@Override
			public long getRequestedDynamicFilterWaitTimeoutMillis()
			{
				return waitMillis;
			}

			@Override
			public void close()
			{
				// The delegate source is the only thing the wrapper holds, so closing it is all
				// close has to do.
				splits.close();
			}

			@Override
			public boolean isFinished()
			{
				return splits.isFinished();
			}
		};
	}
}
