/*
 * STAND-IN: not an Aerospike server. An in-memory server on 127.0.0.1 that speaks the part of the Aerospike
 * wire protocol that the Aerospike Java client (7.2.3) uses for the connector's calls, so that the connector can
 * be run and tested on a machine without an Aerospike cluster: the info protocol (InfoCommands), the data
 * commands (DataCommands, with FilterExpression), and, when a user is configured, login and authentication of
 * each connection. Records live in memory (RecordStore) in the namespaces "test" and "bar", one node owning
 * every partition.
 */
package io.trino.stubs.aerospike;

import com.aerospike.client.admin.AdminCommand;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

public class AerospikeStandIn
        implements Closeable
{
    public static final String HOST = "127.0.0.1";
    public static final List<String> NAMESPACES = List.of("test", "bar");

    static final int TYPE_INFO = 1;
    static final int TYPE_ADMIN = 2;
    static final int TYPE_MESSAGE = 3;
    static final int TYPE_COMPRESSED = 4;

    // admin commands, fields and result codes
    private static final int AUTHENTICATE = 0;
    private static final int LOGIN = 20;
    private static final int FIELD_USER = 0;
    private static final int FIELD_CREDENTIAL = 3;
    private static final int FIELD_CLEAR_PASSWORD = 4;
    private static final int FIELD_SESSION_TOKEN = 5;
    private static final int FIELD_SESSION_TTL = 6;
    private static final int SECURITY_NOT_ENABLED = 52;
    private static final int INVALID_COMMAND = 54;
    private static final int INVALID_USER = 60;
    private static final int INVALID_CREDENTIAL = 65;
    private static final int SESSION_TTL_SECONDS = 24 * 3600;

    private final String user;
    private final String password;
    private final byte[] passwordHash;
    private final Set<String> sessionTokens = ConcurrentHashMap.newKeySet();
    private final SecureRandom random = new SecureRandom();
    private final RecordStore store = new RecordStore(NAMESPACES);
    private final DataCommands dataCommands = new DataCommands(store);
    private final Set<Socket> connections = ConcurrentHashMap.newKeySet();
    private final ExecutorService executor = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "aerospike-stand-in");
        thread.setDaemon(true);
        return thread;
    });
    private ServerSocket serverSocket;
    private InfoCommands infoCommands;

    /**
     * A stand-in without security: every client is served, and a client that logs in is told security is off.
     */
    public AerospikeStandIn()
    {
        this(null, null);
    }

    /**
     * A stand-in that requires this user and password: a client must log in with them (internal or external
     * authentication mode) before any info or data command is served.
     */
    public AerospikeStandIn(String user, String password)
    {
        this.user = user;
        this.password = password;
        // the client sends the password hashed with its fixed bcrypt salt
        this.passwordHash = (user == null) ? null : AdminCommand.hashPassword((password == null) ? "" : password).getBytes(StandardCharsets.UTF_8);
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
        infoCommands = new InfoCommands(store, HOST, getPort());
        executor.execute(this::accept);
    }

    public int getPort()
    {
        return serverSocket.getLocalPort();
    }

    public String getHost()
    {
        return HOST;
    }

    /**
     * Creates a secondary index as the info command sindex-create does; type is NUMERIC, STRING or BLOB, set
     * may be null (every record of the namespace).
     */
    public void createIndex(String namespace, String set, String indexName, String bin, String type)
    {
        String result = store.createIndex(namespace, set, indexName, bin, type);
        if (!result.equals("OK")) {
            throw new IllegalArgumentException(result);
        }
    }

    @Override
    public void close()
    {
        try {
            if (serverSocket != null) {
                serverSocket.close();
            }
            for (Socket connection : connections) {
                connection.close();
            }
        }
        catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        finally {
            executor.shutdownNow();
        }
    }

    private void accept()
    {
        while (!serverSocket.isClosed()) {
            try {
                Socket socket = serverSocket.accept();
                connections.add(socket);
                executor.execute(() -> serve(socket));
            }
            catch (IOException e) {
                // closed
            }
        }
    }

    private void serve(Socket socket)
    {
        try (socket) {
            socket.setTcpNoDelay(true);
            DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
            OutputStream out = new BufferedOutputStream(socket.getOutputStream(), 64 * 1024);
            boolean authenticated = (user == null);
            while (true) {
                long proto;
                try {
                    proto = in.readLong();
                }
                catch (EOFException e) {
                    return;
                }
                int type = (int) (proto >>> 48) & 0xFF;
                byte[] body = new byte[(int) (proto & 0xFFFFFFFFFFFFL)];
                in.readFully(body);
                switch (type) {
                    case TYPE_INFO -> writeProto(out, TYPE_INFO, infoCommands.answer(new String(body, StandardCharsets.UTF_8), authenticated).getBytes(StandardCharsets.UTF_8));
                    case TYPE_ADMIN -> authenticated = admin(body, out) || authenticated;
                    case TYPE_MESSAGE -> dataCommands.handle(body, authenticated, out);
                    case TYPE_COMPRESSED -> dataCommands.handle(inflate(body), authenticated, out);
                    default -> {
                        return;
                    }
                }
                out.flush();
            }
        }
        catch (IOException e) {
            // the client closed the connection
        }
        finally {
            connections.remove(socket);
        }
    }

    // a compressed message: its uncompressed size, then the deflated proto header and message
    private static byte[] inflate(byte[] body)
            throws IOException
    {
        byte[] message = new byte[(int) ByteBuffer.wrap(body).getLong()];
        Inflater inflater = new Inflater();
        try {
            inflater.setInput(body, 8, body.length - 8);
            inflater.inflate(message);
        }
        catch (DataFormatException e) {
            throw new IOException(e);
        }
        finally {
            inflater.end();
        }
        return Arrays.copyOfRange(message, 8, message.length);
    }

    /**
     * Answers a login or authenticate command; true when the connection is now authenticated.
     */
    private boolean admin(byte[] body, OutputStream out)
            throws IOException
    {
        int command = body[2];
        Map<Integer, byte[]> fields = new HashMap<>();
        ByteBuffer buffer = ByteBuffer.wrap(body, 16, body.length - 16);
        for (int i = 0; i < (body[3] & 0xFF); i++) {
            byte[] data = new byte[buffer.getInt() - 1];
            int id = buffer.get() & 0xFF;
            buffer.get(data);
            fields.put(id, data);
        }
        if (user == null) {
            writeAdmin(out, SECURITY_NOT_ENABLED, null);
            return true;
        }
        byte[] givenUser = fields.get(FIELD_USER);
        boolean userMatches = givenUser != null && user.equals(new String(givenUser, StandardCharsets.UTF_8));
        if (command == LOGIN) {
            byte[] credential = fields.get(FIELD_CREDENTIAL);
            byte[] clearPassword = fields.get(FIELD_CLEAR_PASSWORD);
            if (!userMatches) {
                writeAdmin(out, INVALID_USER, null);
                return false;
            }
            boolean passwordMatches = (clearPassword != null) ? new String(clearPassword, StandardCharsets.UTF_8).equals(password) : Arrays.equals(credential, passwordHash);
            if (!passwordMatches) {
                writeAdmin(out, INVALID_CREDENTIAL, null);
                return false;
            }
            byte[] token = new byte[32];
            random.nextBytes(token);
            sessionTokens.add(HexFormat.of().formatHex(token));
            writeAdmin(out, DataCommands.OK, token);
            return true;
        }
        if (command == AUTHENTICATE) {
            byte[] token = fields.get(FIELD_SESSION_TOKEN);
            boolean valid = (givenUser == null || userMatches) && token != null && sessionTokens.contains(HexFormat.of().formatHex(token));
            writeAdmin(out, valid ? DataCommands.OK : DataCommands.NOT_AUTHENTICATED, null);
            return valid;
        }
        writeAdmin(out, INVALID_COMMAND, null);
        return false;
    }

    // an admin reply: 16-byte header with the result code and field count, then the session token and its ttl
    private static void writeAdmin(OutputStream out, int result, byte[] sessionToken)
            throws IOException
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(bytes);
        data.writeByte(0);
        data.writeByte(result);
        data.writeByte(0);
        data.writeByte((sessionToken == null) ? 0 : 2);
        data.write(new byte[12]);
        if (sessionToken != null) {
            data.writeInt(sessionToken.length + 1);
            data.writeByte(FIELD_SESSION_TOKEN);
            data.write(sessionToken);
            data.writeInt(5);
            data.writeByte(FIELD_SESSION_TTL);
            data.writeInt(SESSION_TTL_SECONDS);
        }
        writeProto(out, TYPE_ADMIN, bytes.toByteArray());
    }

    // a proto message: version 2, type, 48-bit size, then the body
    static void writeProto(OutputStream out, int type, byte[] body)
            throws IOException
    {
        long proto = body.length | (2L << 56) | ((long) type << 48);
        out.write(ByteBuffer.allocate(8).putLong(proto).array());
        out.write(body);
    }

    /**
     * Runs the stand-in alone and prints its port; with two arguments, they are the user and password it requires.
     */
    public static void main(String[] args)
            throws InterruptedException
    {
        AerospikeStandIn standIn = (args.length >= 2) ? new AerospikeStandIn(args[0], args[1]) : new AerospikeStandIn();
        standIn.start();
        System.out.println(standIn.getPort());
        Thread.currentThread().join();
    }
}
