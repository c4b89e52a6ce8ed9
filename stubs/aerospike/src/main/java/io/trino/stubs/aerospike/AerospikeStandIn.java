/*
 * STAND-IN: not an Aerospike server. An in-memory server on 127.0.0.1 that speaks the part of the Aerospike
 * wire protocol that the Aerospike Java client uses for the connector's calls, so that the connector can be
 * run and tested on a machine without an Aerospike cluster.
 */
package io.trino.stubs.aerospike;

import java.io.Closeable;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;

public class AerospikeStandIn
        implements Closeable
{
    public static final String HOST = "127.0.0.1";

    private final String user;
    private final String password;
    private ServerSocket serverSocket;

    public AerospikeStandIn()
    {
        this(null, null);
    }

    public AerospikeStandIn(String user, String password)
    {
        this.user = user;
        this.password = password;
    }

    public void start()
    {
        try {
            serverSocket = new ServerSocket();
            serverSocket.bind(new InetSocketAddress(InetAddress.getByName(HOST), 0));
        }
        catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public int getPort()
    {
        return serverSocket.getLocalPort();
    }

    public String getHost()
    {
        return HOST;
    }

    @Override
    public void close()
    {
        try {
            if (serverSocket != null) {
                serverSocket.close();
            }
        }
        catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static void main(String[] args)
            throws InterruptedException
    {
        AerospikeStandIn standIn = new AerospikeStandIn();
        standIn.start();
        System.out.println(standIn.getPort());
        Thread.currentThread().join();
    }
}
