/*
 * Storage orientations allowed for the orientation table property.
 */
package io.trino.plugin.adb.connector.table;

public enum AdbTableStorageOrientation
{
	COLUMN,
	ROW
}
