/*
 * STAND-IN: not a Greenplum or Greengage database. This starts a throwaway PostgreSQL cluster
 * (initdb and pg_ctl in a temporary folder, trust auth, a free port) and, in front of it, a
 * wire-protocol proxy that plays a Greenplum coordinator with N segments for the connector plugins:
 * it rewrites their Greenplum-only SQL, answers Greenplum catalog lookups from shims it installs
 * (with a small pgvector stand-in, pgvector.sql),
 * runs gpfdist external tables and parallel retrieve cursors. Everything is stopped on close() or
 * at exit.
 */
package io.trino.stubs.greenplum;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

public class GreenplumStandIn
        implements Closeable
{
    public static final String USER = "postgres";
    public static final String DATABASE = "postgres";
    private static final String HOST = "127.0.0.1";

    private final int segmentCount;
    private final Object catalogLock = new Object();
    private Path dataRoot;
    private Path binDir;
    private int postgresPort;
    private int proxyPort;
    private GpfdistSegments gpfdist;
    private WireProxy proxy;
    private Connection catalog;
    private boolean runAsPostgresUser;
    private Thread shutdownHook;

    public GreenplumStandIn()
    {
        this(2);
    }

    public GreenplumStandIn(int segmentCount)
    {
        this.segmentCount = segmentCount;
    }

    public static void main(String[] args)
            throws Exception
    {
        GreenplumStandIn server = new GreenplumStandIn(args.length > 0 ? Integer.parseInt(args[0]) : 2);
        server.start();
        System.out.println("Greenplum stand-in with " + server.getSegmentCount() + " segments listening: " + server.getJdbcUrl() + " (user " + USER + ")");
        Thread.currentThread().join();
    }

    public synchronized void start()
            throws IOException, InterruptedException
    {
        binDir = findPostgresBinaries();
        runAsPostgresUser = "root".equals(System.getProperty("user.name"));
        dataRoot = Files.createTempDirectory("greenplum-stand-in");
        Path dataDir = dataRoot.resolve("data");
        if (runAsPostgresUser) {
            run(List.of("chown", "postgres", dataRoot.toString()), false);
        }
        // Greenplum runs a coordinator plus a separate instance for each segment. This stub
        // initializes one PostgreSQL cluster, and segmentCount only reaches the gpfdist servers
        // and the ${segments} placeholder of the shim SQL.
        run(List.of(binDir.resolve("initdb").toString(), "-D", dataDir.toString(), "-U", USER, "-A", "trust", "-E", "UTF8", "--locale=C"), true);
        postgresPort = freePort();
        shutdownHook = new Thread(this::stopQuietly);
        Runtime.getRuntime().addShutdownHook(shutdownHook);
        String options = "-p " + postgresPort + " -k " + dataRoot + " -c listen_addresses=127.0.0.1 -c max_connections=300 -c fsync=off";
        run(List.of(binDir.resolve("pg_ctl").toString(), "-D", dataDir.toString(), "-l", dataRoot.resolve("postgres.log").toString(),
                "-o", options, "-w", "-t", "60", "start"), true);

        String secret = UUID.randomUUID().toString();
        gpfdist = new GpfdistSegments(segmentCount, HOST);
        gpfdist.start();
        // Greenplum parses its own clauses, but here clients reach the proxy port rather than
        // PostgreSQL. Greenplum-only SQL therefore passes through SqlRewriter before PostgreSQL
        // sees it, and the same random secret goes to both the proxy and the shims.
        proxy = new WireProxy(HOST, postgresPort, new SqlRewriter(gpfdist, this::namesRelationWithSegmentColumn), secret);
        proxyPort = proxy.start();
        gpfdist.setMasterPort(proxyPort);
        String shims = new String(GreenplumStandIn.class.getResourceAsStream("greenplum-shims.sql").readAllBytes(), StandardCharsets.UTF_8)
                .replace("${segments}", Integer.toString(segmentCount))
                .replace("${host}", HOST)
                .replace("${port}", Integer.toString(proxyPort))
                .replace("${secret}", secret);
        try (Connection connection = DriverManager.getConnection(postgresUrl(), USER, "");
                Statement statement = connection.createStatement()) {
            statement.execute(shims);
            statement.execute(new String(GreenplumStandIn.class.getResourceAsStream("pgvector.sql").readAllBytes(), StandardCharsets.UTF_8));
        }
        catch (SQLException e) {
            throw new IOException("Installing the Greenplum shims failed", e);
        }
    }

    public int getSegmentCount()
    {
        return segmentCount;
    }

    /**
     * The port of the Greenplum coordinator the stand-in plays (its proxy).
     */
    public int getPort()
    {
        return proxyPort;
    }

    public String getJdbcUrl()
    {
        return "jdbc:postgresql://" + HOST + ":" + getPort() + "/" + DATABASE;
    }

    private String postgresUrl()
    {
        return "jdbc:postgresql://" + HOST + ":" + postgresPort + "/" + DATABASE;
    }

    /**
     * Runs SQL statements through the stand-in, as a Greenplum client would, so that Greenplum
     * clauses such as DISTRIBUTED BY are taken and recorded.
     */
    public void execute(String... statements)
    {
        // Unlike Greenplum, DISTRIBUTED BY here does not spread rows over segments. The clause is
        // removed and only noted, and all rows stay in the one PostgreSQL database.
        try (Connection connection = DriverManager.getConnection(getJdbcUrl(), USER, "");
                Statement statement = connection.createStatement()) {
            for (String sql : statements) {
                statement.execute(sql);
            }
        }
        catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    private boolean namesRelationWithSegmentColumn(Set<String> names)
    {
        synchronized (catalogLock) {
            try {
                if (catalog == null || catalog.isClosed()) {
                    catalog = DriverManager.getConnection(postgresUrl(), USER, "");
                }
                try (PreparedStatement statement = catalog.prepareStatement("""
                        SELECT EXISTS (SELECT 1 FROM pg_catalog.pg_attribute a JOIN pg_catalog.pg_class c ON c.oid = a.attrelid
                        WHERE a.attname = 'gp_segment_id' AND a.attnum > 0 AND NOT a.attisdropped AND c.relname = ANY (?))""")) {
                    statement.setArray(1, catalog.createArrayOf("text", names.toArray()));
                    try (ResultSet resultSet = statement.executeQuery()) {
                        return resultSet.next() && resultSet.getBoolean(1);
                    }
                }
            }
            catch (SQLException e) {
                return false;
            }
        }
    }

    @Override
    public synchronized void close()
    {
        if (proxy != null) {
            proxy.close();
            gpfdist.close();
            proxy = null;
        }
        synchronized (catalogLock) {
            try {
                if (catalog != null) {
                    catalog.close();
                }
            }
            catch (SQLException ignored) {
                // best effort
            }
        }
        stopQuietly();
        if (shutdownHook != null) {
            try {
                Runtime.getRuntime().removeShutdownHook(shutdownHook);
            }
            catch (IllegalStateException ignored) {
                // already shutting down
            }
            shutdownHook = null;
        }
    }

    private synchronized void stopQuietly()
    {
        if (dataRoot == null) {
            return;
        }
        try {
            run(List.of(binDir.resolve("pg_ctl").toString(), "-D", dataRoot.resolve("data").toString(), "-m", "immediate", "stop"), true);
        }
        catch (IOException | InterruptedException | RuntimeException ignored) {
            // best effort
        }
        try (Stream<Path> paths = Files.walk(dataRoot)) {
            paths.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
        }
        catch (IOException ignored) {
            // best effort
        }
        dataRoot = null;
    }

    private void run(List<String> command, boolean asPostgresUser)
            throws IOException, InterruptedException
    {
        List<String> fullCommand = new ArrayList<>();
        if (asPostgresUser && runAsPostgresUser) {
            fullCommand.addAll(List.of("runuser", "-u", "postgres", "--"));
        }
        fullCommand.addAll(command);
        Process process = new ProcessBuilder(fullCommand)
                .directory(dataRoot.toFile())
                .redirectErrorStream(true)
                .start();
        String output = new String(process.getInputStream().readAllBytes());
        if (!process.waitFor(120, TimeUnit.SECONDS) || process.exitValue() != 0) {
            throw new IOException("Command failed: " + String.join(" ", fullCommand) + "\n" + output);
        }
    }

    private static Path findPostgresBinaries()
    {
        File[] versions = new File("/usr/lib/postgresql").listFiles();
        if (versions == null) {
            throw new UncheckedIOException(new IOException("PostgreSQL is not installed under /usr/lib/postgresql"));
        }
        return Arrays.stream(versions)
                .filter(version -> new File(version, "bin/initdb").canExecute())
                .max(Comparator.comparingInt(version -> Integer.parseInt(version.getName())))
                .map(version -> version.toPath().resolve("bin"))
                .orElseThrow(() -> new UncheckedIOException(new IOException("initdb not found under /usr/lib/postgresql")));
    }

    private static int freePort()
            throws IOException
    {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }
}
