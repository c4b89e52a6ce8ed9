package io.trino.plugin.adb.connector.protocol.gpfdist;

/**
 * Utility class with file path helpers for Greenplum GPFDIST protocol file management.
 * <p>
 * Provides consistent external table and file location naming conventions.
 * </p>
 */
public final class GpfdistUtil
{
    /**
     * Private constructor to prevent instantiation.
     */
    private GpfdistUtil() {}

    /**
     * Constructs the gpfdist file path for a given external table.
     *
     * @param externalTableName Unique name of external table
     * @return Composite file path identifying the external table's data file
     */
    public static String createGpfdistFileName(String externalTableName)
    {
        // The external table name is prefixed with "/adb/" and is not escaped. For example,
        // "ext_1" becomes "/adb/ext_1".
        return "/adb/" + externalTableName;
    }
}
