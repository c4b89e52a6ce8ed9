/*
 * Lists the two table orientation values, ROW and COLUMN.
 */
package io.trino.plugin.greengagedb.config;

public enum GreengageDbTableOrientation
{
    ROW,
    COLUMN
}
