package io.trino.plugin.adb.connector.protocol.gpfdist.load.process;

import io.airlift.log.Logger;
import io.trino.plugin.adb.connector.protocol.gpfdist.load.PageProcessor;
import io.trino.plugin.adb.connector.protocol.gpfdist.load.PageProcessorProvider;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Pool of the processors of one load, one per segment stream. A processor is added when its
 * segment's GET arrives and again each time a page has been written through it; take waits until
 * one is free. Closing stops every processor once, which ends each segment's response, and refuses
 * later additions.
 */
public class GpfdistPageProcessorProvider
        implements PageProcessorProvider
{
    private static final Logger log = Logger.get(GpfdistPageProcessorProvider.class);
    private static final long POLL_MILLIS = 100;

    private final LinkedBlockingQueue<PageProcessor> available = new LinkedBlockingQueue<>();
    private final Set<PageProcessor> registered = new LinkedHashSet<>();
    private boolean closed;

    @Override
    public synchronized boolean add(PageProcessor pageProcessor)
    {
        if (closed) {
            return false;
        }
        registered.add(pageProcessor);
        available.add(pageProcessor);
        return true;
    }

    @Override
    public PageProcessor take()
    {
        try {
            while (true) {
                synchronized (this) {
                    if (closed) {
                        throw new IllegalStateException("Page processor provider is closed");
                    }
                }
                PageProcessor pageProcessor = available.poll(POLL_MILLIS, TimeUnit.MILLISECONDS);
                if (pageProcessor != null) {
                    return pageProcessor;
                }
            }
        }
        catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new RuntimeException("Interrupted while waiting for a page processor", e);
        }
    }

    @Override
    public void close()
    {
        List<PageProcessor> toStop;
        synchronized (this) {
            if (closed) {
                return;
            }
            closed = true;
            toStop = new ArrayList<>(registered);
            available.clear();
        }
        for (PageProcessor pageProcessor : toStop) {
            try {
                pageProcessor.stop();
            }
            catch (RuntimeException e) {
                log.warn(e, "Failed to stop page processor %s", pageProcessor);
            }
        }
    }
}
