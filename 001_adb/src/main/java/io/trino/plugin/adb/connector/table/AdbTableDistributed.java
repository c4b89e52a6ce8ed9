/*
 * Non-hash distribution policies accepted by the distributed table property.
 */
package io.trino.plugin.adb.connector.table;

public enum AdbTableDistributed
{
	RANDOMLY,
	REPLICATED
}
