/*
 * Holds at most one gpfdist server at a time and creates it lazily on the first get(), so the HTTP
 * server only starts when a caller needs it. close() detaches and closes the current server; a
 * later get() then builds and starts a new one from the same config and session registry.
 */
package io.trino.plugin.greengagedb.gpfdist.server;

import io.trino.plugin.greengagedb.config.GreengageDbGpfdistServerConfig;
import io.trino.plugin.greengagedb.gpfdist.stream.SessionRegistry;

import jakarta.inject.Inject;

import java.io.Closeable;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicReference;

import static java.util.Objects.requireNonNull;

public class GreengageDbGpfdistServerManager
        implements Closeable
{
    private final GreengageDbGpfdistServerConfig config;
    private final SessionRegistry sessionRegistry;
    private final AtomicReference<GreengageDbGpfdistServer> server;

    @Inject
    public GreengageDbGpfdistServerManager(GreengageDbGpfdistServerConfig config, SessionRegistry sessionRegistry)
    {
        this.config = requireNonNull(config, "config is null");
        this.sessionRegistry = requireNonNull(sessionRegistry, "sessionRegistry is null");
        this.server = new AtomicReference<>();
    }

    /**
     * Uses a lock-free read on the fast path and a synchronized re-check, so concurrent first
     * calls create only one server. If the constructor throws, nothing is stored and the next call
     * tries again.
     */
    public GreengageDbGpfdistServer get()
    {
        GreengageDbGpfdistServer existing = server.get();
        if (existing != null) {
            return existing;
        }

        synchronized (server) {
            existing = server.get();
            if (existing != null) {
                return existing;
            }
            GreengageDbGpfdistServer created = new GreengageDbGpfdistServer(config, sessionRegistry);
            server.set(created);
            return created;
        }
    }

    @Override
    public void close()
            throws IOException
    {
        // getAndSet(null) hands the server to exactly one closer, so concurrent close() calls
        // close it at most once.
        GreengageDbGpfdistServer existing = server.getAndSet(null);
        if (existing != null) {
            existing.close();
        }
    }
}
