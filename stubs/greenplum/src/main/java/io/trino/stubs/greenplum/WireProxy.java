/*
 * STAND-IN: not Greenplum code. Part of the Greenplum/Greengage stand-in: a PostgreSQL
 * wire-protocol proxy in front of the stand-in's PostgreSQL cluster. It forwards each client
 * connection, rewrites the SQL of Query and Parse messages, accepts Greenplum startup settings,
 * and serves retrieve-mode connections (gp_retrieve_conn=true) whose RETRIEVE ... FROM ENDPOINT
 * reads the next rows of a parallel retrieve cursor on the dispatcher's connection. Written from
 * what the connector plugins send.
 */
package io.trino.stubs.greenplum;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Listens on an ephemeral port on the given host and gives each accepted connection a
 * virtual-thread Session, which opens a loopback connection to the backend port and relays
 * PostgreSQL wire messages both ways, rewriting the SQL of Query and Parse messages through the
 * rewriter. In each Session, pumpClient and pumpBackend share lock-guarded counts of outstanding
 * ReadyForQuery messages and an unsynced-batch flag, so inject can run another session's request
 * only while the connection is idle between requests. Sessions register under the backend pid from
 * BackendKeyData. A retrieve-mode connection answers RETRIEVE ... FROM ENDPOINT itself: it checks
 * its password against token(secret, pid, cursor) and runs FETCH on the session with that pid
 * through inject.
 */
final class WireProxy
        implements Closeable
{
    private static final int SSL_REQUEST = 80877103;
    private static final int GSSENC_REQUEST = 80877104;
    private static final int CANCEL_REQUEST = 80877102;
    private static final Pattern RETRIEVE = Pattern.compile("(?is)\\s*RETRIEVE\\s+(ALL|\\d+)\\s+FROM\\s+ENDPOINT\\s+(\"(?:[^\"]|\"\")+\"|\\w+)\\s*;?\\s*");
    private static final Pattern ENDPOINT = Pattern.compile("ep_(\\d+)_(\\d+)_(.+)");

    private final String host;
    private final int backendPort;
    private final SqlRewriter rewriter;
    private final String secret;
    private final Map<Integer, Session> sessions = new ConcurrentHashMap<>();
    private ServerSocket serverSocket;

    WireProxy(String host, int backendPort, SqlRewriter rewriter, String secret)
    {
        this.host = host;
        this.backendPort = backendPort;
        this.rewriter = rewriter;
        this.secret = secret;
    }

    int start()
            throws IOException
    {
        serverSocket = new ServerSocket(0, 200, InetAddress.getByName(host));
        Thread.ofPlatform().daemon().name("greenplum-stand-in-proxy").start(() -> {
            while (!serverSocket.isClosed()) {
                try {
                    Socket socket = serverSocket.accept();
                    Thread.ofVirtual().start(new Session(socket));
                }
                catch (IOException ignored) {
                    // closed
                }
            }
        });
        return serverSocket.getLocalPort();
    }

    @Override
    public void close()
    {
        try {
            serverSocket.close();
        }
        catch (IOException | RuntimeException ignored) {
            // best effort
        }
        sessions.values().forEach(Session::close);
    }

    /**
     * The endpoint token as gp_get_endpoints() computes it: md5 of secret, backend pid, ':' and cursor.
     */
    static String token(String secret, int pid, String cursor)
    {
        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            return HexFormat.of().formatHex(md5.digest((secret + pid + ":" + cursor).getBytes(StandardCharsets.UTF_8)));
        }
        catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private final class Session
            implements Runnable
    {
        private final Socket client;
        private final Object lock = new Object();
        private Socket backend;
        private DataInputStream clientIn;
        private OutputStream clientOut;
        private DataInputStream backendIn;
        private OutputStream backendOut;
        // ReadyForQuery messages the client still waits for; the startup ends with one
        private int outstanding = 1;
        // extended-protocol messages sent since the last Sync
        private boolean midBatch;
        // set while a retrieve connection reads this session's cursor
        private BlockingQueue<Message> injected;
        private boolean closed;
        private char status = 'I';
        private int pid;
        private boolean retrieveMode;
        private String password;
        private boolean localBatch;
        private boolean localFailed;
        private final Map<String, String> localStatements = new HashMap<>();
        private final Map<String, Portal> localPortals = new HashMap<>();

        Session(Socket client)
        {
            this.client = client;
        }

        @Override
        public void run()
        {
            try {
                client.setTcpNoDelay(true);
                clientIn = new DataInputStream(new BufferedInputStream(client.getInputStream()));
                clientOut = new BufferedOutputStream(client.getOutputStream());
                byte[] startup = startup();
                if (startup == null) {
                    return;
                }
                backend = new Socket(InetAddress.getLoopbackAddress(), backendPort);
                backend.setTcpNoDelay(true);
                backendIn = new DataInputStream(new BufferedInputStream(backend.getInputStream()));
                backendOut = new BufferedOutputStream(backend.getOutputStream());
                synchronized (backendOut) {
                    new DataOutputStream(backendOut).writeInt(startup.length + 4);
                    backendOut.write(startup);
                    backendOut.flush();
                }
                Thread.ofVirtual().start(this::pumpBackend);
                pumpClient();
            }
            catch (IOException | InterruptedException | RuntimeException ignored) {
                // the connection ends
            }
            finally {
                close();
            }
        }

        /**
         * Returns the startup packet to send to PostgreSQL, or null for a cancel request.
         */
        private byte[] startup()
                throws IOException
        {
            while (true) {
                int length = clientIn.readInt();
                byte[] body = clientIn.readNBytes(length - 4);
                int code = ByteBuffer.wrap(body).getInt();
                // Every SSLRequest and GSSENCRequest gets 'N', so connections here are never
                // encrypted, whereas a PostgreSQL or Greenplum server configured for SSL answers
                // 'S'.
                if (code == SSL_REQUEST || code == GSSENC_REQUEST) {
                    clientOut.write('N');
                    clientOut.flush();
                    continue;
                }
                if (code == CANCEL_REQUEST) {
                    try (Socket cancel = new Socket(InetAddress.getLoopbackAddress(), backendPort)) {
                        DataOutputStream out = new DataOutputStream(cancel.getOutputStream());
                        out.writeInt(length);
                        out.write(body);
                        out.flush();
                        cancel.getInputStream().read();
                    }
                    return null;
                }
                Reader reader = new Reader(body);
                reader.int32();
                Map<String, String> parameters = new LinkedHashMap<>();
                for (String key = reader.string(); !key.isEmpty(); key = reader.string()) {
                    parameters.put(key, reader.string());
                }
                parameters.computeIfPresent("options", (key, options) -> startupOptions(options));
                if (retrieveMode) {
                    new Body().int32(3).message('R').writeTo(clientOut);
                    clientOut.flush();
                    Message reply = Message.read(clientIn);
                    if (reply == null || reply.type() != 'p') {
                        throw new EOFException();
                    }
                    password = new Reader(reply.body()).string();
                }
                Body packet = new Body().int32(code);
                parameters.forEach((key, value) -> packet.string(key).string(value));
                return packet.int8(0).bytes();
            }
        }

        /**
         * Drops gp_retrieve_conn (noting retrieve mode) and renames other Greenplum settings to
         * greenplum.<name>, which PostgreSQL accepts as placeholders.
         */
        private String startupOptions(String options)
        {
            List<String> kept = new ArrayList<>();
            String[] parts = options.trim().split("\\s+");
            for (int i = 0; i < parts.length; i++) {
                String setting = parts[i].equals("-c") && i + 1 < parts.length ? parts[++i]
                        : parts[i].startsWith("--") ? parts[i].substring(2)
                        : parts[i].startsWith("-c") ? parts[i].substring(2)
                        : null;
                if (setting == null) {
                    kept.add(parts[i]);
                    continue;
                }
                String name = setting.split("=", 2)[0].trim().toLowerCase(Locale.ROOT);
                if (name.equals("gp_retrieve_conn")) {
                    retrieveMode = List.of("true", "on", "1", "yes").contains(setting.substring(setting.indexOf('=') + 1).trim().toLowerCase(Locale.ROOT));
                    continue;
                }
                kept.add("-c");
                // A Greenplum setting kept this way only becomes a placeholder that PostgreSQL
                // stores without acting on, unlike Greenplum, which applies the setting to the
                // session.
                kept.add(SqlRewriter.isGreenplumSetting(name) ? "greenplum." + setting : setting);
            }
            return String.join(" ", kept);
        }

        private void pumpClient()
                throws IOException, InterruptedException
        {
            for (Message message = Message.read(clientIn); message != null; message = Message.read(clientIn)) {
                if (retrieveMode && local(message)) {
                    continue;
                }
                if (message.type() == 'Q') {
                    message = new Body().string(rewriter.rewrite(new Reader(message.body()).string())).message('Q');
                }
                else if (message.type() == 'P') {
                    Reader reader = new Reader(message.body());
                    String name = reader.string();
                    String sql = reader.string();
                    String rewritten = rewriter.rewrite(sql);
                    if (!rewritten.equals(sql)) {
                        message = new Body().string(name).string(rewritten).bytes(reader.rest()).message('P');
                    }
                }
                synchronized (lock) {
                    while (injected != null) {
                        lock.wait();
                    }
                    switch (message.type()) {
                        case 'Q', 'S' -> {
                            outstanding++;
                            midBatch = false;
                        }
                        case 'F' -> outstanding++;
                        case 'X', 'H', 'p', 'd', 'c', 'f' -> {}
                        default -> midBatch = true;
                    }
                }
                synchronized (backendOut) {
                    message.writeTo(backendOut);
                    if (clientIn.available() == 0) {
                        backendOut.flush();
                    }
                }
                if (message.type() == 'X') {
                    return;
                }
            }
        }

        private void pumpBackend()
        {
            try {
                for (Message message = Message.read(backendIn); message != null; message = Message.read(backendIn)) {
                    if (message.type() == 'K') {
                        pid = ByteBuffer.wrap(message.body()).getInt();
                        sessions.put(pid, this);
                    }
                    BlockingQueue<Message> injection;
                    synchronized (lock) {
                        injection = injected;
                        if (injection == null && message.type() == 'Z') {
                            outstanding--;
                            status = (char) message.body()[0];
                            lock.notifyAll();
                        }
                    }
                    if (injection != null) {
                        injection.add(message);
                        continue;
                    }
                    synchronized (clientOut) {
                        message.writeTo(clientOut);
                        if (message.type() == 'Z' || backendIn.available() == 0) {
                            clientOut.flush();
                        }
                    }
                }
            }
            catch (IOException | RuntimeException ignored) {
                // the connection ends
            }
            finally {
                close();
            }
        }

        /**
         * Runs messages on this session's PostgreSQL connection between two of its client's
         * requests, and returns the replies up to ReadyForQuery.
         */
        List<Message> inject(List<Message> request)
                throws IOException, InterruptedException
        {
            BlockingQueue<Message> queue = new LinkedBlockingQueue<>();
            synchronized (lock) {
                while (!closed && (outstanding > 0 || midBatch || injected != null)) {
                    lock.wait();
                }
                if (closed) {
                    throw new EOFException();
                }
                injected = queue;
            }
            try {
                synchronized (backendOut) {
                    for (Message message : request) {
                        message.writeTo(backendOut);
                    }
                    backendOut.flush();
                }
                List<Message> replies = new ArrayList<>();
                while (replies.isEmpty() || replies.getLast().type() != 'Z') {
                    Message reply = queue.poll(1, TimeUnit.SECONDS);
                    if (reply != null) {
                        replies.add(reply);
                    }
                    else if (isClosed()) {
                        throw new EOFException();
                    }
                }
                return replies;
            }
            finally {
                synchronized (lock) {
                    injected = null;
                    lock.notifyAll();
                }
            }
        }

        /**
         * Answers RETRIEVE on a retrieve-mode connection, in a simple Query or in an extended
         * Parse/Bind/Describe/Execute/Sync batch; returns false for anything else.
         */
        private boolean local(Message message)
                throws IOException, InterruptedException
        {
            Reader reader = new Reader(message.body());
            if (!localBatch) {
                boolean retrieve = switch (message.type()) {
                    case 'Q' -> RETRIEVE.matcher(reader.string()).matches();
                    case 'P' -> RETRIEVE.matcher(reader.skipString().string()).matches();
                    case 'B' -> localStatements.containsKey(reader.skipString().string());
                    default -> false;
                };
                if (!retrieve) {
                    return false;
                }
                synchronized (lock) {
                    while (outstanding > 0 || midBatch) {
                        lock.wait();
                    }
                }
                reader = new Reader(message.body());
                if (message.type() == 'Q') {
                    List<Message> replies = new ArrayList<>(retrieve(reader.string(), new byte[0], true));
                    replies.add(new Body().int8(status).message('Z'));
                    reply(replies, true);
                    return true;
                }
                localBatch = true;
            }
            List<Message> replies = new ArrayList<>();
            switch (message.type()) {
                case 'P' -> {
                    String name = reader.string();
                    String sql = reader.string();
                    if (RETRIEVE.matcher(sql).matches()) {
                        localStatements.put(name, sql);
                        replies.add(new Body().message('1'));
                    }
                    else {
                        replies.add(error("0A000", "a retrieve connection only runs RETRIEVE in this batch"));
                    }
                }
                case 'B' -> {
                    String portal = reader.string();
                    String statement = reader.string();
                    reader.skip(2 * reader.int16());
                    for (int parameters = reader.int16(); parameters > 0; parameters--) {
                        reader.skip(Math.max(reader.int32(), 0));
                    }
                    byte[] formats = reader.rest();
                    localPortals.put(portal, new Portal(localStatements.get(statement), formats));
                    replies.add(new Body().message('2'));
                }
                case 'D' -> {
                    char kind = (char) reader.int8();
                    String name = reader.string();
                    if (kind == 'S') {
                        replies.addAll(describe(localStatements.get(name)));
                    }
                    else {
                        localPortals.get(name).described = true;
                    }
                }
                case 'E' -> {
                    Portal portal = localPortals.get(reader.string());
                    replies.addAll(retrieve(portal.sql, portal.formats, portal.described));
                }
                // Close answers CloseComplete but leaves the named statement or portal in
                // localStatements and localPortals, unlike PostgreSQL, which drops the closed
                // object.
                case 'C' -> replies.add(new Body().message('3'));
                case 'S' -> {
                    replies.add(new Body().int8(status).message('Z'));
                    localBatch = false;
                    localFailed = false;
                }
                case 'H' -> {}
                default -> replies.add(error("08P01", "unexpected message in a RETRIEVE batch: " + message.type()));
            }
            if (localFailed && message.type() != 'S') {
                return true;
            }
            localFailed = replies.stream().anyMatch(reply -> reply.type() == 'E');
            reply(replies, message.type() == 'S' || message.type() == 'H' || clientIn.available() == 0);
            return true;
        }

        private void reply(List<Message> replies, boolean flush)
                throws IOException
        {
            synchronized (clientOut) {
                for (Message reply : replies) {
                    reply.writeTo(clientOut);
                }
                if (flush) {
                    clientOut.flush();
                }
            }
        }

        /**
         * Fetches the next rows of the endpoint's cursor on the dispatcher's connection.
         *
         * @param formats the result-format part of the client's Bind (count and codes)
         */
        private List<Message> retrieve(String sql, byte[] formats, boolean describe)
                throws InterruptedException
        {
            Matcher retrieve = RETRIEVE.matcher(sql);
            retrieve.matches();
            String count = retrieve.group(1).equalsIgnoreCase("all") ? "ALL" : retrieve.group(1);
            List<Message> request = new ArrayList<>();
            String cursor = cursorOf(retrieve.group(2), request);
            if (cursor == null) {
                return request;
            }
            // Rows come from FETCH on the dispatcher's own PostgreSQL connection, which replaces
            // that connection's unnamed statement and portal and waits in inject until it is idle,
            // whereas Greenplum serves endpoint rows over the retrieve connection without using
            // the dispatcher's session.
            request.add(new Body().string("").string("FETCH " + count + " FROM " + quote(cursor)).int16(0).message('P'));
            request.add(new Body().string("").string("").int16(0).int16(0).bytes(formats.length == 0 ? new byte[2] : formats).message('B'));
            request.add(new Body().int8('P').string("").message('D'));
            request.add(new Body().string("").int32(0).message('E'));
            request.add(new Body().message('S'));
            List<Message> replies = new ArrayList<>();
            for (Message reply : dispatch(retrieve.group(2), request)) {
                switch (reply.type()) {
                    case 'T', 'n' -> {
                        if (describe) {
                            replies.add(reply);
                        }
                    }
                    case 'D', 'E' -> replies.add(reply);
                    case 'C' -> replies.add(new Body().string(new Reader(reply.body()).string().replace("FETCH", "RETRIEVE")).message('C'));
                    default -> {}
                }
            }
            return replies;
        }

        private List<Message> describe(String sql)
                throws InterruptedException
        {
            Matcher retrieve = RETRIEVE.matcher(sql);
            retrieve.matches();
            List<Message> request = new ArrayList<>();
            String cursor = cursorOf(retrieve.group(2), request);
            if (cursor == null) {
                return request;
            }
            request.add(new Body().string("").string("FETCH 0 FROM " + quote(cursor)).int16(0).message('P'));
            request.add(new Body().int8('S').string("").message('D'));
            request.add(new Body().message('S'));
            return dispatch(retrieve.group(2), request).stream()
                    .filter(reply -> "tTnE".indexOf(reply.type()) >= 0)
                    .toList();
        }

        /**
         * Returns the cursor name of an endpoint this connection's token opens, or null after
         * adding the error to the replies.
         */
        private String cursorOf(String endpoint, List<Message> replies)
        {
            Matcher matcher = ENDPOINT.matcher(unquote(endpoint));
            if (!matcher.matches() || !sessions.containsKey(Integer.parseInt(matcher.group(1)))) {
                replies.add(error("42704", "endpoint " + unquote(endpoint) + " does not exist"));
                return null;
            }
            if (!token(secret, Integer.parseInt(matcher.group(1)), matcher.group(3)).equals(password)) {
                replies.add(error("28P01", "the authentication token does not open endpoint " + unquote(endpoint)));
                return null;
            }
            return matcher.group(3);
        }

        private List<Message> dispatch(String endpoint, List<Message> request)
                throws InterruptedException
        {
            Matcher matcher = ENDPOINT.matcher(unquote(endpoint));
            matcher.matches();
            Session dispatcher = sessions.get(Integer.parseInt(matcher.group(1)));
            try {
                if (dispatcher == null) {
                    throw new EOFException();
                }
                return dispatcher.inject(request);
            }
            catch (IOException e) {
                return List.of(error("08006", "the session of the parallel retrieve cursor behind endpoint " + unquote(endpoint) + " has ended"));
            }
        }

        private boolean isClosed()
        {
            synchronized (lock) {
                return closed;
            }
        }

        void close()
        {
            synchronized (lock) {
                if (closed) {
                    return;
                }
                closed = true;
                lock.notifyAll();
            }
            if (pid != 0) {
                sessions.remove(pid, this);
            }
            for (Socket socket : new Socket[] {client, backend}) {
                try {
                    if (socket != null) {
                        socket.close();
                    }
                }
                catch (IOException ignored) {
                    // best effort
                }
            }
        }
    }

    private static String unquote(String identifier)
    {
        return identifier.startsWith("\"") ? identifier.substring(1, identifier.length() - 1).replace("\"\"", "\"") : identifier.toLowerCase(Locale.ROOT);
    }

    private static String quote(String identifier)
    {
        return "\"" + identifier.replace("\"", "\"\"") + "\"";
    }

    private static Message error(String code, String message)
    {
        return new Body().int8('S').string("ERROR").int8('V').string("ERROR").int8('C').string(code).int8('M').string(message).int8(0).message('E');
    }

    private static final class Portal
    {
        private final String sql;
        private final byte[] formats;
        private boolean described;

        Portal(String sql, byte[] formats)
        {
            this.sql = sql;
            this.formats = formats;
        }
    }

    record Message(char type, byte[] body)
    {
        static Message read(DataInputStream in)
                throws IOException
        {
            int type = in.read();
            if (type < 0) {
                return null;
            }
            int length = in.readInt();
            byte[] body = in.readNBytes(length - 4);
            if (body.length != length - 4) {
                throw new EOFException();
            }
            return new Message((char) type, body);
        }

        void writeTo(OutputStream out)
                throws IOException
        {
            out.write(type);
            out.write(ByteBuffer.allocate(4).putInt(body.length + 4).array());
            out.write(body);
        }
    }

    private static final class Body
    {
        private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        private final DataOutputStream out = new DataOutputStream(bytes);

        Body string(String value)
        {
            bytes.writeBytes(value.getBytes(StandardCharsets.UTF_8));
            bytes.write(0);
            return this;
        }

        Body int8(int value)
        {
            bytes.write(value);
            return this;
        }

        Body int16(int value)
        {
            try {
                out.writeShort(value);
            }
            catch (IOException e) {
                throw new IllegalStateException(e);
            }
            return this;
        }

        Body int32(int value)
        {
            try {
                out.writeInt(value);
            }
            catch (IOException e) {
                throw new IllegalStateException(e);
            }
            return this;
        }

        Body bytes(byte[] value)
        {
            bytes.writeBytes(value);
            return this;
        }

        byte[] bytes()
        {
            return bytes.toByteArray();
        }

        Message message(char type)
        {
            return new Message(type, bytes());
        }
    }

    private static final class Reader
    {
        private final ByteBuffer buffer;

        Reader(byte[] body)
        {
            this.buffer = ByteBuffer.wrap(body);
        }

        String string()
        {
            int start = buffer.position();
            while (buffer.get() != 0) {
                // up to the terminating zero
            }
            return new String(buffer.array(), start, buffer.position() - start - 1, StandardCharsets.UTF_8);
        }

        Reader skipString()
        {
            string();
            return this;
        }

        int int8()
        {
            return buffer.get();
        }

        int int16()
        {
            return buffer.getShort();
        }

        int int32()
        {
            return buffer.getInt();
        }

        void skip(int count)
        {
            buffer.position(buffer.position() + count);
        }

        byte[] rest()
        {
            byte[] rest = new byte[buffer.remaining()];
            buffer.get(rest);
            return rest;
        }
    }
}
