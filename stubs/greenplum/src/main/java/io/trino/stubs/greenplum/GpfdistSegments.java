/*
 * STAND-IN: not Greenplum code. Part of the Greenplum/Greengage stand-in: it plays the segments'
 * side of gpfdist for external tables. PostgreSQL reaches it through curl (file_fdw's program for
 * readable tables, COPY ... TO PROGRAM for writable ones) on a local HTTP endpoint; from there each
 * of the N segments GETs or POSTs the table's gpfdist LOCATION with X-GP-* headers, the way the
 * connector plugins' gpfdist servers expect. Written from what the plugins' servers read.
 */
package io.trino.stubs.greenplum;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletionService;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

final class GpfdistSegments
        implements Closeable
{
    private static final int DATA_REQUEST_BYTES = 1 << 20;

    /**
     * A gpfdist external table as declared: LOCATION urls, CSV or TEXT, and the format options
     * (delimiter, null, quote, escape, header, encoding) as given or defaulted.
     */
    record ExternalTable(boolean writable, List<String> locations, boolean csv, Map<String, String> format, List<String> forceQuote)
    {
        byte quote()
        {
            return (byte) (csv ? format.get("quote").charAt(0) : 0);
        }

        byte escape()
        {
            String escape = format.getOrDefault("escape", "\\");
            return (byte) (escape.isEmpty() || escape.equalsIgnoreCase("off") ? 0 : escape.charAt(0));
        }

        /**
         * The compact X-GP-CSVOPT value: m<1 csv, 0 text>x<escape code>q<quote code>n0h<header>.
         */
        String csvOption()
        {
            return "m" + (csv ? 1 : 0) + "x" + escape() + "q" + quote() + "n0h" + (format.containsKey("header") ? 1 : 0);
        }
    }

    private final int segments;
    private final String host;
    private final Map<String, ExternalTable> tables = new ConcurrentHashMap<>();
    private final AtomicLong transactions = new AtomicLong(System.currentTimeMillis() / 1000);
    private final HttpClient client = HttpClient.newBuilder()
            .version(HttpClient.Version.HTTP_1_1)
            .connectTimeout(Duration.ofSeconds(30))
            .build();
    private HttpServer server;
    private volatile int masterPort;

    GpfdistSegments(int segments, String host)
    {
        this.segments = segments;
        this.host = host;
    }

    void start()
            throws IOException
    {
        server = HttpServer.create(new InetSocketAddress(host, 0), 50);
        server.setExecutor(Executors.newVirtualThreadPerTaskExecutor());
        server.createContext("/ext/", this::handle);
        server.start();
    }

    void setMasterPort(int masterPort)
    {
        this.masterPort = masterPort;
    }

    /**
     * Returns the shell command PostgreSQL runs to read or write the table's rows.
     */
    String register(ExternalTable table)
    {
        String id = UUID.randomUUID().toString().replace("-", "");
        tables.put(id, table);
        String url = "http://" + host + ":" + server.getAddress().getPort() + "/ext/" + id;
        return "curl -sSf --noproxy '*' " + (table.writable() ? "-H 'Content-Type: text/csv' --data-binary @- " : "") + url;
    }

    private void handle(HttpExchange exchange)
            throws IOException
    {
        ExternalTable table = tables.get(exchange.getRequestURI().getPath().substring("/ext/".length()));
        if (table == null) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        // Each request takes the next number as its transaction id, so no two requests share one,
        // whereas real segments send the id of the distributed transaction they run in.
        String xid = Long.toString(transactions.incrementAndGet());
        if (table.writable()) {
            try {
                // The whole body is read before any segment posts, whereas real segments send rows
                // while the query is still producing them.
                post(table, xid, exchange.getRequestBody().readAllBytes());
                exchange.sendResponseHeaders(200, -1);
            }
            catch (IOException | RuntimeException e) {
                System.err.println("Greenplum stand-in: gpfdist write failed: " + e.getMessage());
                exchange.sendResponseHeaders(500, -1);
            }
            exchange.close();
            return;
        }
        // Rows go to curl as the segments receive them; a failure breaks the response, so curl and
        // with it the scan of the external table fail.
        exchange.sendResponseHeaders(200, 0);
        OutputStream out = exchange.getResponseBody();
        List<Runnable> fetches = new ArrayList<>();
        for (String location : table.locations()) {
            for (int segment = 0; segment < segments; segment++) {
                int segmentId = segment;
                fetches.add(() -> get(table, location, segmentId, xid, out));
            }
        }
        try {
            runSegments(fetches);
        }
        catch (IOException e) {
            System.err.println("Greenplum stand-in: gpfdist read failed: " + e.getMessage());
            throw e;
        }
        out.close();
    }

    private void get(ExternalTable table, String location, int segment, String xid, OutputStream out)
    {
        HttpRequest request = request(table, location, segment, xid)
                .header("X-GP-PROTO", "1")
                .GET()
                .build();
        try {
            HttpResponse<InputStream> response = client.send(request, HttpResponse.BodyHandlers.ofInputStream());
            try (InputStream body = response.body(); RowWriter rows = new RowWriter(table, out)) {
                if (response.statusCode() != 200) {
                    throw new IOException("GET " + location + " for segment " + segment + " answered " + response.statusCode() + ": " + new String(body.readAllBytes(), StandardCharsets.UTF_8));
                }
                if (!response.headers().firstValue("X-GP-PROTO").orElse("0").equals("1")) {
                    body.transferTo(rows);
                    return;
                }
                // protocol 1: blocks of a 1-byte type and a 4-byte big-endian length; F (file
                // name), O (offset) and L (line number) are skipped, D carries rows and an empty D
                // ends the stream; any other block is an error whose payload is the message
                DataInputStream in = new DataInputStream(body);
                for (int type = in.read(); type >= 0; type = in.read()) {
                    byte[] payload = in.readNBytes(in.readInt());
                    if (type == 'D' && payload.length == 0) {
                        return;
                    }
                    if (type == 'D') {
                        rows.write(payload);
                    }
                    else if (type != 'F' && type != 'O' && type != 'L') {
                        throw new IOException("GET " + location + " for segment " + segment + " returned error block '" + (char) type + "': " + new String(payload, StandardCharsets.UTF_8));
                    }
                }
            }
        }
        catch (IOException e) {
            throw new SegmentException(e);
        }
        catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new SegmentException(new IOException(e));
        }
    }

    /**
     * Each segment takes every N-th row and POSTs: a first request with X-GP-SEQ 1 and no rows,
     * data requests with whole rows, then a request with X-GP-DONE 1.
     */
    private void post(ExternalTable table, String xid, byte[] rows)
            throws IOException
    {
        List<List<byte[]>> requests = new ArrayList<>();
        List<ByteArrayOutputStream> pending = new ArrayList<>();
        for (int segment = 0; segment < segments; segment++) {
            requests.add(new ArrayList<>());
            pending.add(new ByteArrayOutputStream());
        }
        RowScanner scanner = new RowScanner(table);
        int rowStart = 0;
        int row = 0;
        for (int i = 0; i < rows.length; i++) {
            if (scanner.endsRow(rows[i]) || i == rows.length - 1) {
                // Rows are dealt round-robin, so row k goes to segment k mod N (with 3 segments,
                // rows 0, 3 and 6 go to segment 0), whereas real segments each send the rows they
                // hold under the table's distribution.
                ByteArrayOutputStream buffer = pending.get(row++ % segments);
                buffer.write(rows, rowStart, i + 1 - rowStart);
                rowStart = i + 1;
                // Data requests are cut once a segment has 1 MiB of whole rows, whereas real
                // segments size their buffers by a server setting.
                if (buffer.size() >= DATA_REQUEST_BYTES) {
                    requests.get((row - 1) % segments).add(buffer.toByteArray());
                    buffer.reset();
                }
            }
        }
        List<Runnable> posts = new ArrayList<>();
        for (int segment = 0; segment < segments; segment++) {
            if (pending.get(segment).size() > 0) {
                requests.get(segment).add(pending.get(segment).toByteArray());
            }
            int segmentId = segment;
            posts.add(() -> {
                String location = table.locations().get(segmentId % table.locations().size());
                int sequence = 1;
                send(request(table, location, segmentId, xid).header("X-GP-SEQ", Integer.toString(sequence++)), new byte[0]);
                for (byte[] data : requests.get(segmentId)) {
                    send(request(table, location, segmentId, xid).header("X-GP-SEQ", Integer.toString(sequence++)), data);
                }
                send(request(table, location, segmentId, xid).header("X-GP-SEQ", Integer.toString(sequence)).header("X-GP-DONE", "1"), new byte[0]);
            });
        }
        runSegments(posts);
    }

    private void send(HttpRequest.Builder request, byte[] body)
    {
        HttpRequest post = request.header("X-GP-PROTO", "0")
                .header("Content-Type", "application/octet-stream")
                .POST(HttpRequest.BodyPublishers.ofByteArray(body))
                .build();
        try {
            HttpResponse<String> response = client.send(post, HttpResponse.BodyHandlers.ofString());
            if (response.statusCode() / 100 != 2) {
                throw new IOException("POST " + post.uri() + " for segment " + post.headers().firstValue("X-GP-SEGMENT-ID").orElse("") + " answered " + response.statusCode() + ": " + response.body());
            }
        }
        catch (IOException e) {
            throw new SegmentException(e);
        }
        catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new SegmentException(new IOException(e));
        }
    }

    private HttpRequest.Builder request(ExternalTable table, String location, int segment, String xid)
    {
        URI uri = URI.create(location.replaceFirst("(?i)^gpfdists://", "https://").replaceFirst("(?i)^gpfdist://", "http://"));
        // Command and scan numbers are fixed at 1, the segment port repeats the master port and
        // the session id repeats the transaction id, whereas real segments send their current
        // command and scan numbers, their own port and their session's id.
        return HttpRequest.newBuilder(uri)
                .header("X-GP-XID", xid)
                .header("X-GP-CID", "1")
                .header("X-GP-SN", "1")
                .header("X-GP-SEGMENT-ID", Integer.toString(segment))
                .header("X-GP-SEGMENT-COUNT", Integer.toString(segments))
                .header("X-GP-CSVOPT", table.csvOption())
                .header("X-GP-MASTER_HOST", host)
                .header("X-GP-MASTER_PORT", Integer.toString(masterPort))
                .header("X-GP-SEG-PORT", Integer.toString(masterPort))
                .header("X-GP-DATABASE", GreenplumStandIn.DATABASE)
                .header("X-GP-USER", GreenplumStandIn.USER)
                .header("X-GP-SESSION-ID", xid);
    }

    /**
     * Runs the segments' work at once, like the segments do; the first failure stops the others.
     */
    private static void runSegments(List<Runnable> work)
            throws IOException
    {
        ExecutorService executor = Executors.newVirtualThreadPerTaskExecutor();
        CompletionService<Object> completion = new ExecutorCompletionService<>(executor);
        try {
            for (Runnable runnable : work) {
                completion.submit(runnable, null);
            }
            for (int i = 0; i < work.size(); i++) {
                completion.take().get();
            }
        }
        catch (ExecutionException e) {
            throw e.getCause() instanceof SegmentException failure ? failure.getCause() : new IOException(e.getCause());
        }
        catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException(e);
        }
        finally {
            executor.shutdownNow();
        }
    }

    @Override
    public void close()
    {
        if (server != null) {
            server.stop(0);
        }
        client.close();
    }

    private static final class SegmentException
            extends RuntimeException
    {
        SegmentException(IOException cause)
        {
            super(cause.getMessage(), cause);
        }

        @Override
        public synchronized IOException getCause()
        {
            return (IOException) super.getCause();
        }
    }

    /**
     * Finds row ends in CSV or TEXT data, leaving newlines inside quotes or after an escape alone.
     */
    private static final class RowScanner
    {
        private final byte quote;
        private final byte escape;
        private boolean quoted;
        private boolean escaped;

        RowScanner(ExternalTable table)
        {
            this.quote = table.quote();
            this.escape = table.escape();
        }

        boolean endsRow(byte b)
        {
            if (escaped) {
                escaped = false;
                return false;
            }
            if (quote == 0) {
                escaped = escape != 0 && b == escape;
                return b == '\n' && !escaped;
            }
            if (quoted) {
                if (escape != quote && b == escape) {
                    escaped = true;
                }
                else if (b == quote) {
                    quoted = false;
                }
                return false;
            }
            quoted = b == quote;
            return b == '\n';
        }
    }

    /**
     * Passes one segment's rows to the shared output, whole rows at a time.
     */
    private static final class RowWriter
            extends OutputStream
    {
        private final OutputStream out;
        private final RowScanner scanner;
        private final ByteArrayOutputStream partial = new ByteArrayOutputStream();

        RowWriter(ExternalTable table, OutputStream out)
        {
            this.out = out;
            this.scanner = new RowScanner(table);
        }

        @Override
        public void write(int b)
                throws IOException
        {
            write(new byte[] {(byte) b}, 0, 1);
        }

        @Override
        public void write(byte[] bytes, int offset, int length)
                throws IOException
        {
            int rowsEnd = -1;
            for (int i = offset; i < offset + length; i++) {
                if (scanner.endsRow(bytes[i])) {
                    rowsEnd = i;
                }
            }
            if (rowsEnd < 0) {
                partial.write(bytes, offset, length);
                return;
            }
            synchronized (out) {
                partial.writeTo(out);
                out.write(bytes, offset, rowsEnd + 1 - offset);
                out.flush();
            }
            partial.reset();
            partial.write(bytes, rowsEnd + 1, offset + length - rowsEnd - 1);
        }

        @Override
        public void close()
                throws IOException
        {
            if (partial.size() > 0) {
                partial.write('\n');
                synchronized (out) {
                    partial.writeTo(out);
                    out.flush();
                }
            }
        }
    }
}
