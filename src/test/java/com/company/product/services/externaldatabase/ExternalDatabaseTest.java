/*
 * Five tests cover the external database settings, mostly over RPC; four of them start a
 * PostgreSQL server through the nested PostgreSql record and stop it in finally. Two tests use the
 * shared program. One starts a separate JVM with its own data folder and talks to it through the
 * fields client and base and the method rpc. One starts another program whose main class,
 * BusyTenantProgram, locks a tenant once the test names it in a file. The last builds a
 * TenantDatabaseDataSource directly against the server. The helpers run commands, as the postgres
 * user when needed, and find free ports.
 */
package com.company.product.services.externaldatabase;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.CookieManager;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.cert.X509Certificate;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.postgresql.core.BaseConnection;
import org.springframework.context.ApplicationContext;

import com.company.product.bootstrap.Bootstrap;
import com.company.product.bootstrap.RunningProgram;
import com.company.product.bootstrap.WebContextInitializer;
import com.company.product.services.authentication.runas.closures.RunAsClosure;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.multitenancy.tenant.model.Tenant;
import com.company.product.services.util.lock.LockService;
import com.company.product.services.util.lock.LockUtils;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockOwner;
import com.company.product.services.util.lock.model.LockRequest;
import com.company.product.updater.database.DatabaseConfiguration;
import com.company.product.updater.database.DatabaseManagementService;
import com.company.product.utils.hibernate.TenantDatabaseDataSource;

/**
 * The external database. Without a server, a connection test and an apply against a closed port are
 * refused with the reason. With Debian's PostgreSQL binaries, a server is started in a temp folder and a program of
 * its own is tested against it (wrong password refused, right one accepted), migrated from H2 to it, and then keeps
 * its data there. A switch of a multi-tenant program that fails on a busy tenant enables again the tenants it
 * disabled. A connection of the external database's pool in use while its database is closed is not pooled again.
 */
class ExternalDatabaseTest {

    /**
     * The RPC action name of the external database settings.
     */
    private static final String A = "ExternalDatabaseManagement";

    @Test
    void refusesAnUnreachableServer() throws Exception {
        RunningProgram p = RunningProgram.shared();
        // A port found free and closed again, so a connection to it is refused.
        int port = freePort();
        // The JSON object is left open, so each call can close it or append the action fields.
        String db = "{\"type\":\"POSTGRESQL\",\"host\":\"127.0.0.1\",\"port\":" + port
                + ",\"databaseName\":\"product\",\"username\":\"u\",\"password\":\"p\"";
        // The shared program starts on its internal database.
        assertTrue(p.rpc(A, "getCurrentSettings").contains("\"type\":\"INTERNAL\""));
        String test = p.rpc(A, "testConnection", db + "}");
        assertTrue(test.contains("\"ok\":false") && test.contains("Connection refused"), test);
        String apply = p.rpc(A, "applySettings", db + ",\"action\":\"MIGRATE\",\"createDatabase\":true}");
        // Migration with database creation fails as well, and the program stays on its internal
        // database.
        assertTrue(apply.contains("\"ok\":false"), apply);
        assertTrue(p.rpc(A, "isExternalDatabaseUsed").contains("\"result\":false"));
    }

    @Test
    void migratesToALocalPostgreSql(@TempDir Path dir) throws Exception {
        PostgreSql pg = PostgreSql.start();
        int pgPort = pg.port();
        Process program = null;
        try {
            Path data = Files.createDirectories(dir.resolve("data"));
            int port = freePort();
            // A JVM of its own on the test's class path, started in its data folder with a free
            // HTTPS port and a tape emulator folder in the temp folder; its output goes to
            // out.log.
            program = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Xmx1500m", "-Dtape.emulator.folder=" + dir.resolve("tape"), "-cp",
                    System.getProperty("java.class.path"), Bootstrap.class.getName(), "--data", data.toString(),
                    "--port", String.valueOf(port)).directory(data.toFile()).redirectErrorStream(true)
                    .redirectOutput(dir.resolve("out.log").toFile()).start();
            // client and base feed rpc; the cookie handler keeps the session of the sign-in below.
            client = client();
            base = "https://127.0.0.1:" + port + "/c/";
            // Tries once a second, for up to 180 s, until the login page answers at all. A refused
            // connection counts as not yet; a dead program or the deadline fails the test with its
            // log.
            for (long end = System.currentTimeMillis() + 180_000; ; Thread.sleep(1000)) {
                try {
                    client.send(HttpRequest.newBuilder(URI.create(base + "login")).build(), HttpResponse.BodyHandlers.discarding());
                    break;
                } catch (java.io.IOException notYet) {
                    assertTrue(program.isAlive() && System.currentTimeMillis() < end, Files.readString(dir.resolve("out.log")));
                }
            }
            // Default credentials are set first, and signing in with them then opens the session
            // for the calls below.
            rpc("AuthenticationManagement", "configureDefaultCredentials", "\"Admin\"", "\"admin\"", "\"a@example.com\"", "\"Secret-Pass-123\"");
            assertTrue(rpc("AuthenticationManagement", "login", "\"admin\"", "\"Secret-Pass-123\"").contains("\"success\":true"));

            String db = "{\"type\":\"POSTGRESQL\",\"host\":\"127.0.0.1\",\"port\":" + pgPort
                    + ",\"databaseName\":\"product\",\"username\":\"postgres\",\"password\":";
            String wrong = rpc(A, "testConnection", db + "\"wrong\"}");
            // The refusal must name the password, whatever its case.
            assertTrue(wrong.contains("\"ok\":false") && wrong.toLowerCase().contains("password"), wrong);
            assertTrue(rpc(A, "testConnection", db + "\"pg-Secret-1\"}").contains("\"ok\":true"));
            // Before migration, no product database exists on the server.
            String target = rpc(A, "checkTargetDatabase", db + "\"pg-Secret-1\"}");
            assertTrue(target.contains("\"existing\":false"), target);
            // the console shows the switch state before it applies; an operation refuses to start before that
            assertTrue(rpc(A, "getSwitchDatabaseState").contains("\"state\":\"ABSENT\""));
            // ok here means the switch was accepted; its outcome is read from the switch state
            // below.
            String apply = rpc(A, "applySettings", db + "\"pg-Secret-1\",\"action\":\"MIGRATE\",\"createDatabase\":true}");
            assertTrue(apply.contains("\"ok\":true"), apply);
            String state = "";
            // Polls once a second, for up to 240 s, until SUCCEEDED; FAILED or the deadline ends
            // the test with the last state.
            for (long end = System.currentTimeMillis() + 240_000; !state.contains("\"SUCCEEDED\""); Thread.sleep(1000)) {
                state = rpc(A, "getSwitchDatabaseState");
                assertTrue(!state.contains("\"FAILED\"") && System.currentTimeMillis() < end, state);
            }
            assertTrue(rpc(A, "isExternalDatabaseUsed").contains("\"result\":true"));

            // the program now keeps what it saves in PostgreSQL
            rpc("ExpertAutomationManagement", "save", "{\"name\":\"wf-on-postgresql\",\"enabled\":false,\"triggerCondition\":\"NONE\",\"actions\":[]}");
            // Reads straight from PostgreSQL, without the program, to prove where the saved
            // workflow lives.
            try (Connection c = DriverManager.getConnection("jdbc:postgresql://127.0.0.1:" + pgPort + "/product", "postgres", "pg-Secret-1");
                 ResultSet rs = c.createStatement().executeQuery("select name from expertautomationworkflow")) {
                assertTrue(rs.next());
                assertEquals("wf-on-postgresql", rs.getString(1));
            }
        } finally {
            if (program != null) {
                // The children are killed first, while the program still runs; once it is gone,
                // they are no longer found among its descendants.
                program.descendants().forEach(ProcessHandle::destroyForcibly);
                program.destroyForcibly().waitFor();
            }
            pg.stop();
        }
    }

    @Test
    void aConnectionTestLeavesAnExistingDatabaseAsItIs() throws Exception {
        PostgreSql pg = PostgreSql.start();
        int pgPort = pg.port();
        String server = "jdbc:postgresql://127.0.0.1:" + pgPort + "/";
        try {
            // Connects to the server's postgres database to create userdata.
            try (Connection c = DriverManager.getConnection(server + "postgres", "postgres", "pg-Secret-1")) {
                c.createStatement().execute("create database userdata");
            }
            try (Connection c = DriverManager.getConnection(server + "userdata", "postgres", "pg-Secret-1")) {
                // One execute runs both statements and creates the table the connection test must
                // leave alone.
                c.createStatement().execute("create table notes (text varchar(20)); insert into notes values ('kept')");
            }
            // The shared program tests a connection to the existing database by name.
            String test = RunningProgram.shared().rpc(A, "testConnection", "{\"type\":\"POSTGRESQL\",\"host\":\"127.0.0.1\",\"port\":" + pgPort
                    + ",\"databaseName\":\"userdata\",\"username\":\"postgres\",\"password\":\"pg-Secret-1\"}");
            assertTrue(test.contains("\"ok\":true"), test);
            // The table is still there afterwards: one row in information_schema.tables for notes.
            try (Connection c = DriverManager.getConnection(server + "userdata", "postgres", "pg-Secret-1");
                 ResultSet rs = c.createStatement().executeQuery("select count(*) from information_schema.tables where table_name = 'notes'")) {
                assertTrue(rs.next());
                assertEquals(1, rs.getInt(1));
            }
        } finally {
            pg.stop();
        }
    }

    @Test
    void aSwitchFailingOnABusyTenantEnablesTheOthersAgain() throws Exception {
        PostgreSql pg = PostgreSql.start();
        RunningProgram p = null;
        try {
            // The product database exists before the switch, which does not ask to create it.
            try (Connection c = DriverManager.getConnection("jdbc:postgresql://127.0.0.1:" + pg.port() + "/postgres", "postgres", "pg-Secret-1")) {
                c.createStatement().execute("create database product");
            }
            Properties install = new Properties();
            // The install properties of the second program turn on multi-tenant mode.
            install.setProperty("product.multitenant.mode", "true");
            // The other program runs BusyTenantProgram as its main class in a fresh temp folder.
            p = RunningProgram.startAnother(Files.createTempDirectory("program"), BusyTenantProgram.class, install);
            // Registers the admin with the RunningProgram credentials, then signs in with them.
            p.rpc("RegistrationManagement", "register", "\"MSP Admin\"", "\"" + RunningProgram.USER + "\"", "\"a@example.com\"",
                    "\"" + RunningProgram.PASSWORD + "\"", "null");
            p.signIn();
            // The regex keeps the first number after an id key of the reply, e.g. a reply
            // containing "id":42 gives 42.
            String first = p.rpc("TenantManagement", "createTenant", "{\"name\":\"switch-first\"}").replaceAll("(?s).*?\"id\":(\\d+).*", "$1");
            // the tenants are made one after the other, each within the three minutes the start gets
            for (long end = System.currentTimeMillis() + 180_000; !p.rpc("TenantManagement", "getTenant", first).contains("\"enabled\":true"); Thread.sleep(500)) {
                // Each pass that is not yet done fails once 180 s are over, showing the tenant
                // list.
                assertTrue(System.currentTimeMillis() < end, p.rpc("TenantManagement", "getTenants", "null"));
            }
            // The regex keeps the value of the first uuid key: the tenant that will be locked.
            String busy = p.rpc("TenantManagement", "createTenant", "{\"name\":\"switch-busy\"}").replaceAll("(?s).*?\"uuid\":\"([^\"]+)\".*", "$1");
            // (.*"enabled":true){2} matches when the list holds at least two enabled entries, so
            // both tenants are up.
            for (long end = System.currentTimeMillis() + 180_000; !p.rpc("TenantManagement", "getTenants", "null").matches("(?s)(.*\"enabled\":true){2}.*"); Thread.sleep(500)) {
                assertTrue(System.currentTimeMillis() < end, p.rpc("TenantManagement", "getTenants", "null"));
            }
            // another operation holds the second tenant, so the switch cannot disable it
            Files.writeString(p.dir().resolve("data/busy-tenant"), busy);
            // The lock holder prints this line once it has the lock; the test allows up to 60 s
            // for it.
            for (long end = System.currentTimeMillis() + 60_000; !Files.readString(p.dir().resolve("data/logs/0/main.log")).contains("Busy tenant: " + busy); Thread.sleep(500)) {
                assertTrue(System.currentTimeMillis() < end, "timed out");
            }
            // No switch has run in this program yet.
            assertTrue(p.rpc(A, "getSwitchDatabaseState").contains("\"state\":\"ABSENT\""));
            // A SWITCH to the existing product database must be accepted, then end FAILED;
            // SUCCEEDED or 240 s fail the test.
            String apply = p.rpc(A, "applySettings", "{\"type\":\"POSTGRESQL\",\"host\":\"127.0.0.1\",\"port\":" + pg.port()
                    + ",\"databaseName\":\"product\",\"username\":\"postgres\",\"password\":\"pg-Secret-1\",\"action\":\"SWITCH\"}");
            assertTrue(apply.contains("\"ok\":true"), apply);
            String state = "";
            for (long end = System.currentTimeMillis() + 240_000; !state.contains("\"FAILED\""); Thread.sleep(1000)) {
                state = p.rpc(A, "getSwitchDatabaseState");
                assertTrue(!state.contains("\"SUCCEEDED\"") && System.currentTimeMillis() < end, state);
            }
            // Read by id: the first tenant must be enabled again after the failed switch.
            String tenant = p.rpc("TenantManagement", "getTenant", first);
            assertTrue(tenant.contains("\"enabled\":true"), tenant);
        } finally {
            if (p != null) {
                p.stop();
            }
            pg.stop();
        }
    }

    @Test
    void aConnectionInUseWhileItsDatabaseIsClosedIsNotPooledAgain() throws Exception {
        PostgreSql pg = PostgreSql.start();
        // The configuration is overridden so that any tenant's configuration points at the
        // server's postgres database with the test's password.
        TenantDatabaseDataSource ds = new TenantDatabaseDataSource(new DatabaseManagementService(null) {
            @Override
            public DatabaseConfiguration getConfigurationFor(String tid, boolean masterTenant) {
                return getConfigurationFor(tid, masterTenant, "jdbc:postgresql://127.0.0.1:" + pg.port() + "/postgres", "",
                        POSTGRESQL_DRIVER, POSTGRESQL_DIALECT, "postgres", "pg-Secret-1");
            }
        }, false);
        try {
            Connection inUse = ds.getConnection();
            // The physical PostgreSQL connection behind the pooled handle, kept to check it after
            // the handle is returned.
            Connection inUseRaw = inUse.unwrap(BaseConnection.class);
            // Evicts the master tenant's connections while inUse is still borrowed.
            ds.evictConnections(DatabaseManagementService.MASTER_TENANT_ID);
            // A new connection can still be had after the eviction.
            Connection next = ds.getConnection();
            // Returning the evicted handle must close its physical connection rather than put it
            // back in the pool.
            inUse.close();
            assertTrue(inUseRaw.isClosed());
            next.close();
        } finally {
            // The data source is closed before the server stops.
            ds.close();
            pg.stop();
        }
    }

    /**
     * The program, started from {@link Bootstrap}, in which another operation holds the tenant whose UUID the file
     * "busy-tenant" of its data folder names, once that file appears.
     */
    public static class BusyTenantProgram {

        /**
         * Starts the lock holder as a daemon thread, so it does not keep the JVM alive, then runs
         * the program on the main thread.
         */
        public static void main(String[] args) throws Exception {
            Thread busy = new Thread(() -> {
                try {
                    // A relative path, so it is resolved against the working directory; checked
                    // every 500 ms.
                    Path file = Path.of("busy-tenant");
                    while (!Files.exists(file)) {
                        Thread.sleep(500);
                    }
                    String uuid = Files.readString(file).trim();
                    // The lock is taken as the master system, with beans from the program's root
                    // context.
                    new RunAsClosure() {
                        @Override
                        public <T> T execute() throws Exception {
                            ApplicationContext context = WebContextInitializer.getRootContext();
                            Tenant tenant = context.getBean(GenericResolver.class).getByUuid(Tenant.class, uuid);
                            // An exclusive lock with owner test and reason EDIT; assertLocked
                            // throws if the lock was not granted, and then the line below is never
                            // printed.
                            LockUtils.assertLocked(context.getBean(LockService.class).lock(LockRequest.exclusive(tenant,
                                    LockOwner.create("test"), true, LockingConstants.LOCK_REASON.EDIT)));
                            return null;
                        }
                    }.runAsMasterSystem();
                    System.out.println("Busy tenant: " + uuid);
                    // The thread then sleeps without end and never releases the lock.
                    Thread.sleep(Long.MAX_VALUE);
                } catch (Throwable t) {
                    // Any failure is printed, so its cause shows in the program's output.
                    t.printStackTrace();
                }
            }, "busy-tenant");
            busy.setDaemon(true);
            busy.start();
            Bootstrap.main(args);
        }
    }

    /**
     * Set by the migration test before its first rpc call; the other tests do not use them.
     */
    private HttpClient client;
    private String base;

    /**
     * Posts one RPC to the router under base. args must already be JSON values, which is why
     * callers quote strings themselves. A status other than 200 fails the test; the body is
     * returned raw for callers to search.
     */
    private String rpc(String action, String method, String... args) throws Exception {
        String body = "{\"action\":\"" + action + "\",\"method\":\"" + method + "\",\"data\":[" + String.join(",", args)
                + "],\"type\":\"rpc\",\"tid\":1}";
        HttpResponse<String> r = client.send(HttpRequest.newBuilder(URI.create(base + "router"))
                .header("Content-Type", "application/json").timeout(Duration.ofSeconds(120))
                .POST(HttpRequest.BodyPublishers.ofString(body)).build(), HttpResponse.BodyHandlers.ofString());
        assertEquals(200, r.statusCode(), r.body());
        return r.body();
    }

    /**
     * The cookie manager keeps the session cookie from sign-in for later calls; connections time
     * out after 5 s, so the start-up wait can retry.
     */
    private static HttpClient client() throws Exception {
        System.setProperty("jdk.internal.httpclient.disableHostnameVerification", "true");
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(null, new TrustManager[] {new X509TrustManager() {
            public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
            public void checkClientTrusted(X509Certificate[] c, String a) { }
            public void checkServerTrusted(X509Certificate[] c, String a) { }
        }}, null);
        return HttpClient.newBuilder().sslContext(ssl).cookieHandler(new CookieManager())
                .connectTimeout(Duration.ofSeconds(5)).build();
    }

    /** A PostgreSQL server of the test's own, in a temporary folder on a free port. */
    private record PostgreSql(String bin, boolean root, Path dir, int port) {

        /**
         * Uses the first folder, in listFiles order, under /usr/lib/postgresql that has an
         * executable bin/initdb; without one the test is skipped.
         */
        static PostgreSql start() throws Exception {
            File[] bins = new File("/usr/lib/postgresql").listFiles(f -> new File(f, "bin/initdb").canExecute());
            Assumptions.assumeTrue(bins != null && bins.length > 0, "no PostgreSQL server binaries");
            Path dir = Files.createTempDirectory("pg"); // beside the test folder, which the postgres user cannot enter
            // root records whether the test runs as root, which decides whether the server
            // commands run as postgres.
            PostgreSql pg = new PostgreSql(bins[0].getPath() + "/bin/", "root".equals(System.getProperty("user.name")), dir, freePort());
            // The password file feeds initdb; with md5 authentication every connection then needs
            // this password.
            Files.writeString(pg.dir.resolve("pw"), "pg-Secret-1\n");
            if (pg.root) {
                // As root, the folder is handed to postgres so the server can write there.
                exec(List.of("chown", "-R", "postgres", pg.dir.toString()), false);
            }
            exec(List.of(pg.bin + "initdb", "-D", pg.dir.resolve("data").toString(), "-U", "postgres", "--auth=md5",
                    "--pwfile=" + pg.dir.resolve("pw")), pg.root);
            // -w waits until the server has started; its socket goes into the temp folder and it
            // listens on loopback only.
            exec(List.of(pg.bin + "pg_ctl", "-D", pg.dir.resolve("data").toString(), "-w", "-l", pg.dir.resolve("log").toString(),
                    "-o", "-p " + pg.port + " -k " + pg.dir + " -c listen_addresses=127.0.0.1", "start"), pg.root);
            return pg;
        }

        void stop() throws Exception {
            // Immediate mode stops the server without a clean shutdown; the folder is removed
            // afterwards.
            exec(List.of(bin + "pg_ctl", "-D", dir.resolve("data").toString(), "-m", "immediate", "stop"), root);
            exec(List.of("rm", "-rf", dir.toString()), false);
        }
    }

    /** Runs a command (as the postgres user when the test runs as root: PostgreSQL refuses root). */
    private static void exec(List<String> command, boolean asPostgres) throws Exception {
        List<String> c = new ArrayList<>();
        // runuser runs the rest of the command as postgres.
        if (asPostgres) {
            c.addAll(List.of("runuser", "-u", "postgres", "--"));
        }
        c.addAll(command);
        Process p = new ProcessBuilder(c).redirectErrorStream(true).start();
        // The output is read to its end before waitFor, so a full pipe cannot stall the process; a
        // nonzero exit fails with the command and its output.
        String out = new String(p.getInputStream().readAllBytes());
        assertEquals(0, p.waitFor(), c + ": " + out);
    }

    private static int freePort() throws Exception {
        // Binds a free port and closes it again, returning its number.
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }
}
