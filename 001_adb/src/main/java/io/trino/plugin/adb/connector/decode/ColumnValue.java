package io.trino.plugin.adb.connector.decode;

/**
 * The greenplum protocol value of a column
 */
public record ColumnValue(Object value, long estimatedSize) {
    /**
     * Construct a null value
     */
    public ColumnValue() {
        // A null value always carries an estimated size of zero.
        this(null, 0L);
    }
}
