/*
 * Builds the INSERT ... SELECT that copies rows from the external table into the target table,
 * adding a constant page sink id column when the metadata names one.
 */
package io.trino.plugin.adb.connector.protocol.gpfdist.load.query;

import io.trino.plugin.adb.connector.protocol.gpfdist.InsertDataQueryFactory;
import io.trino.plugin.adb.connector.protocol.gpfdist.metadata.ExternalTableType;
import io.trino.plugin.adb.connector.protocol.gpfdist.metadata.GpfdistLoadMetadata;
import io.trino.plugin.adb.connector.protocol.gpfdist.metadata.GpfdistMetadata;
import io.trino.plugin.jdbc.PreparedQuery;
import io.trino.spi.connector.ConnectorSession;

import java.sql.Connection;
import java.util.List;

public class InsertDataFromExternalTableQueryFactory
        implements InsertDataQueryFactory
{
    private static final String COLUMN_DELIMITER = ", ";

    @Override
    public PreparedQuery create(ConnectorSession session, Connection connection, GpfdistMetadata metadata)
    {
        // Assumes load metadata; any other GpfdistMetadata passed in throws a ClassCastException.
        final GpfdistLoadMetadata loadMetadata = (GpfdistLoadMetadata) metadata;

        String externalTableColumnNames = String.join(COLUMN_DELIMITER, loadMetadata.getColumnNames());
        // Both lists start equal because the external and target tables use the same column names
        // in the same order.
        String targetTableColumnNames = externalTableColumnNames;

        // Example: columns [a, b], sink id column sink_id and sink id 7 give INSERT INTO t (a, b,
        // sink_id) SELECT a, b, 7 FROM ext, so every copied row carries its sink's id.
        if (loadMetadata.getPageSinkIdColumn().isPresent()) {
            // modify column names for external and target tables
            targetTableColumnNames = targetTableColumnNames + COLUMN_DELIMITER + loadMetadata.getPageSinkIdColumn().get();
            externalTableColumnNames = externalTableColumnNames + COLUMN_DELIMITER + loadMetadata.getPageSinkId().getId();
        }

        // No parameters are bound: the table names, the column lists and the sink id are all
        // formatted into the query text.
        return new PreparedQuery(
                String.format("INSERT INTO %s (%s) SELECT %s FROM %s",
                        loadMetadata.getTargetTable(),
                        targetTableColumnNames,
                        externalTableColumnNames,
                        loadMetadata.getExternalTable()),
                List.of());
    }

    @Override
    public ExternalTableType getExternalTableType()
    {
        return ExternalTableType.READABLE;
    }
}
