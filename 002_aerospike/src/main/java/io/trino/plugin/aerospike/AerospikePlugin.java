/*
 * Plugin entry point exposing one Aerospike connector factory and one audit-log event listener
 * factory; each call returns new factory instances.
 */
package io.trino.plugin.aerospike;

import com.google.common.collect.ImmutableList;

import io.trino.plugin.aerospike.audit.AuditLogEventListenerFactory;
import io.trino.spi.Plugin;
import io.trino.spi.connector.ConnectorFactory;
import io.trino.spi.eventlistener.EventListenerFactory;

public class AerospikePlugin implements Plugin {

    @Override
    public Iterable<ConnectorFactory> getConnectorFactories() {
        return ImmutableList.of(new AerospikeConnectorFactory());
    }

    @Override
    public Iterable<EventListenerFactory> getEventListenerFactories()
    {
        return ImmutableList.of(new AuditLogEventListenerFactory());
    }
}
