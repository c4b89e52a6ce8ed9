/*
 * Holds the gpfdist server settings that airlift binds from adb.gpfdist.server.* properties; each
 * @Config setter stores its value and returns this so calls can chain. Properties left unset keep
 * Java defaults: null strings, ports of 0 and SSL off. GpfdistServerModule reads the SSL flag, the
 * port and the keystore and truststore values to choose between an HTTP and an HTTPS listener.
 */
package io.trino.plugin.adb.connector.protocol.gpfdist.server;

import io.airlift.configuration.Config;
import io.airlift.configuration.ConfigDescription;

public class GpfdistServerConfig
{
    /**
     * Null when unset; this class stores the value without resolving any fallback address.
     */
    private String serverHost;
    private String serverExternalHost;
    /**
     * Used by GpfdistServerModule as the port of whichever listener is enabled, HTTP or HTTPS; 0
     * when unset.
     */
    private int serverPort;
    /**
     * 0 when unset; this class only stores it and does not itself fall back to serverPort.
     */
    private int serverExternalPort;
    /**
     * False when unset, which makes the module enable plain HTTP and disable HTTPS; true reverses
     * both.
     */
    private boolean serverSslEnabled;
    /**
     * Passed unchanged to airlift's HttpsConfig only when SSL is enabled; nothing here checks that
     * files exist or that passwords are set.
     */
    private String serverSslKeystorePath;
    private String serverSslKeystorePassword;
    private String serverSslTrustStorePath;
    private String serverSslTrustStorePassword;

    public String getServerHost()
    {
        return serverHost;
    }

    @Config("adb.gpfdist.server.host")
    @ConfigDescription("Host to bind the gpfdist server to. Defaults binds to node address")
    public GpfdistServerConfig setServerHost(String serverHost)
    {
        this.serverHost = serverHost;
        return this;
    }

    public String getServerExternalHost()
    {
        return serverExternalHost;
    }

    @Config("adb.gpfdist.server.external-host")
    @ConfigDescription("Gpfdist server host that will be announced to Adb segments. Default is null (use adb.gpfdist.server.host)")
    public GpfdistServerConfig setServerExternalHost(String serverExternalHost)
    {
        this.serverExternalHost = serverExternalHost;
        return this;
    }

    public int getServerPort()
    {
        return serverPort;
    }

    /**
     * There is no range check here, so the value goes straight into HttpConfig or HttpsConfig.
     */
    @Config("adb.gpfdist.server.port")
    @ConfigDescription("Port to bind the gpfdist server to. Default is 0 (pick random free port)")
    public GpfdistServerConfig setServerPort(int serverPort)
    {
        this.serverPort = serverPort;
        return this;
    }

    public int getServerExternalPort()
    {
        return serverExternalPort;
    }

    @Config("adb.gpfdist.server.external-port")
    @ConfigDescription("Gpfdist server port that will be announced to Adb segments. Defaults is 0 (use adb.gpfdist.server.port)")
    public GpfdistServerConfig setServerExternalPort(int serverExternalPort)
    {
        this.serverExternalPort = serverExternalPort;
        return this;
    }

    public boolean isServerSslEnabled()
    {
        return serverSslEnabled;
    }

    @Config("adb.gpfdist.server.ssl.enabled")
    @ConfigDescription("Whether to use SSL for communication with Adb segments")
    public GpfdistServerConfig setServerSslEnabled(boolean serverSslEnabled)
    {
        this.serverSslEnabled = serverSslEnabled;
        return this;
    }

    public String getServerSslKeystorePath()
    {
        return serverSslKeystorePath;
    }

    @Config("adb.gpfdist.server.ssl.keystore.path")
    @ConfigDescription("Path to SSL keystore file")
    public GpfdistServerConfig setServerSslKeystorePath(String serverSslKeystorePath)
    {
        this.serverSslKeystorePath = serverSslKeystorePath;
        return this;
    }

    public String getServerSslKeystorePassword()
    {
        return serverSslKeystorePassword;
    }

    @Config("adb.gpfdist.server.ssl.keystore.password")
    @ConfigDescription("SSL keystore password")
    public GpfdistServerConfig setServerSslKeystorePassword(String serverSslKeystorePassword)
    {
        this.serverSslKeystorePassword = serverSslKeystorePassword;
        return this;
    }

    public String getServerSslTrustStorePath()
    {
        return serverSslTrustStorePath;
    }

    @Config("adb.gpfdist.server.ssl.truststore.path")
    @ConfigDescription("Path to SSL truststore file")
    public GpfdistServerConfig setServerSslTrustStorePath(String serverSslTrustStorePath)
    {
        this.serverSslTrustStorePath = serverSslTrustStorePath;
        return this;
    }

    public String getServerSslTrustStorePassword()
    {
        return serverSslTrustStorePassword;
    }

    @Config("adb.gpfdist.server.ssl.truststore.password")
    @ConfigDescription("SSL truststore password")
    public GpfdistServerConfig setServerSslTrustStorePassword(String serverSslTrustStorePassword)
    {
        this.serverSslTrustStorePassword = serverSslTrustStorePassword;
        return this;
    }
}
