package io.trino.plugin.aerospike.query;

import com.aerospike.client.async.EventLoop;
import com.aerospike.client.async.EventLoops;
import com.aerospike.client.async.EventPolicy;
import com.aerospike.client.async.NettyEventLoops;
import com.aerospike.client.async.NioEventLoops;
import com.google.inject.Inject;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.util.concurrent.DefaultThreadFactory;
import jakarta.annotation.PreDestroy;

import io.trino.plugin.aerospike.AerospikeEventPolicyBuilder;
import io.trino.plugin.aerospike.AerospikeTLSPolicyBuilder;

/**
 * The event loops of the catalog, one per processor, shared by all of its clients. Async scans
 * and queries take the loops in turn.
 */
public class EventLoopProvider
{
    private static final String THREAD_NAME = "aerospike-event-loop";

    private final EventLoops eventLoops;

    @Inject
    public EventLoopProvider(AerospikeEventPolicyBuilder eventPolicyBuilder, AerospikeTLSPolicyBuilder tlsPolicyBuilder)
    {
        int size = Runtime.getRuntime().availableProcessors();
        EventPolicy policy = eventPolicyBuilder.getPolicy();
        // The client's own NIO loops cannot carry TLS; Netty's can.
        this.eventLoops = tlsPolicyBuilder.getPolicy().isPresent()
                ? new NettyEventLoops(policy, new NioEventLoopGroup(size, new DefaultThreadFactory(THREAD_NAME, true)))
                : new NioEventLoops(policy, size, true, THREAD_NAME);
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
