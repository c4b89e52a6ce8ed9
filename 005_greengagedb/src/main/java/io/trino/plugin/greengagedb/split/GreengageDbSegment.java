/*
 * Immutable value for one primary segment row: its content id, host name, address and port. A null
 * host or address throws here, so a null hostname or address column makes loadClusterInfo fail
 * with a NullPointerException.
 */
package io.trino.plugin.greengagedb.split;

import static java.util.Objects.requireNonNull;

public final class GreengageDbSegment
{
    private final int segmentId;
    private final String host;
    private final String address;
    private final int port;

    public GreengageDbSegment(int segmentId, String host, String address, int port)
    {
        this.segmentId = segmentId;
        this.host = requireNonNull(host, "host is null");
        this.address = requireNonNull(address, "address is null");
        this.port = port;
    }

    public int segmentId()
    {
        return segmentId;
    }

    public String host()
    {
        return host;
    }

    public String address()
    {
        return address;
    }

    public int port()
    {
        return port;
    }
}
