/*
 * Guice provider that builds a SessionRegistry from the gpfdist server config, converting buffer
 * and block sizes to bytes and the connect and idle timeouts to milliseconds; each call to get()
 * creates a new registry.
 */
package io.trino.plugin.greengagedb.gpfdist.stream;

import com.google.inject.Inject;
import com.google.inject.Provider;

import io.trino.plugin.greengagedb.config.GreengageDbGpfdistServerConfig;

public class SessionRegistryProvider
        implements Provider<SessionRegistry>
{
    private final GreengageDbGpfdistServerConfig serverConfig;

    @Inject
    public SessionRegistryProvider(GreengageDbGpfdistServerConfig serverConfig)
    {
        this.serverConfig = serverConfig;
    }

    @Override
    public SessionRegistry get()
    {
        return new SessionRegistry(
                serverConfig.getInsertBufferBytes().toBytes(),
                serverConfig.getInsertBlockBytes().toBytes(),
                serverConfig.getMaxConnectionsPerTransfer(),
                serverConfig.getConnectTimeout().toMillis(),
                serverConfig.getIdleTimeout().toMillis());
    }
}
