/*
 * Supplies one shared constant as the connector's transaction handle.
 */
package io.trino.plugin.aerospike;

import io.trino.spi.connector.ConnectorTransactionHandle;

public enum AerospikeTransactionHandle
        implements ConnectorTransactionHandle
{
    INSTANCE
}
