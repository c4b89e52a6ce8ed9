package io.trino.plugin.aerospike.query;

import com.aerospike.client.async.EventLoop;
import com.aerospike.client.async.EventLoops;
import com.aerospike.client.async.NioEventLoops;
import com.google.inject.Inject;
import jakarta.annotation.PreDestroy;

import io.trino.plugin.aerospike.AerospikeEventPolicyBuilder;

/**
 * The event loops of the catalog, one per processor, shared by all of its clients. Async scans
 * and queries take the loops in turn.
 */
public class EventLoopProvider
{
    private final EventLoops eventLoops;

    @Inject
    public EventLoopProvider(AerospikeEventPolicyBuilder eventPolicyBuilder)
    {
        this.eventLoops = new NioEventLoops(eventPolicyBuilder.getPolicy(), Runtime.getRuntime().availableProcessors(), true, "aerospike-event-loop");
    }

    public EventLoops getEventLoops()
    {
        return eventLoops;
    }

    public EventLoop getEventLoop()
    {
        return eventLoops.next();
    }

    @PreDestroy
    public void close()
    {
        eventLoops.close();
    }
}
