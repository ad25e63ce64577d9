/*
 * Runs the updater daemon's main in a child JVM against an install folder built in the test's
 * temporary directory, and checks what it reports and what it leaves in the install and staging
 * folders. Before each test a loopback HTTPS server starts; it records the path and body of every
 * request under /c/ and answers each with an empty JSON object. Each test builds the install,
 * stages the properties file with a service port, may rewrite it to "linux" mode and add a shell
 * installer and the start script, and only then calls runDaemon, because the child reads the
 * staged files when it starts.
 */
package com.company.product.services.autoupdate.daemon;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.company.product.bootstrap.RunningProgram;
import com.company.product.utils.certificate.CertificateUtils;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The out-of-process updater run from its own main in a child JVM on a made install folder, with its
 * configuration where the product stages it (the temp folder's autoupdate folder; "windows" mode keeps installer and
 * backup there too). A failing installer is reported to the running program (which changes nothing, as no update
 * runs there); a local HTTPS service that answers the system-state request stands for a product that came back. In
 * "linux" mode, with the updater's folder pointed into the test's folder as its start script points it, an installer
 * whose product never answers is undone: the backup is restored and the product's services are started again.
 */
class ProductUpdateDaemonTest {

    /**
     * A fresh folder per test holds the key store, the install, the tmp/autoupdate staging folder
     * and daemon.log.
     */
    @TempDir
    Path dir;

    /**
     * Started before each test and stopped after it, so every test gets its own port and recorded
     * list.
     */
    private HttpsServer service;
    /**
     * Filled from the server's handler threads and read from the test thread, hence a
     * copy-on-write list.
     */
    private final List<String> received = new CopyOnWriteArrayList<>();

    @BeforeEach
    void startService() throws Exception {
        Path keystore = dir.resolve("service.jks");
        // A new key store per test gives the server a key for CN=localhost; it is loaded back as
        // JKS to build the key managers.
        CertificateUtils.createDefaultKeyStore("service", "changeit", keystore.toString(), "CN=localhost", "CN=localhost", null);
        KeyStore ks = KeyStore.getInstance("JKS");
        try (FileInputStream in = new FileInputStream(keystore.toFile())) {
            ks.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, "changeit".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        // Only key managers are given; null trust managers and a null random source select the
        // JSSE defaults, as the server does not check clients.
        ssl.init(kmf.getKeyManagers(), null, null);
        // Port 0 lets the system choose a free loopback port, read back through
        // getAddress().getPort() when a test stages it; a backlog of 0 means the system default.
        service = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        service.setHttpsConfigurator(new HttpsConfigurator(ssl));
        // The "/c/" context matches every path beneath it, so both "/c/openApi" and "/c/router"
        // calls are recorded.
        service.createContext("/c/", exchange -> {
            // Each entry is "path body", for example "/c/openApi requestType=GET_SYSTEM_STATE",
            // which the assertions match by prefix.
            received.add(exchange.getRequestURI().getPath() + " " + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            byte[] answer = "{}".getBytes(StandardCharsets.UTF_8);
            // The length is sent in the headers before the body is written; close ends the
            // exchange.
            exchange.sendResponseHeaders(200, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        service.start();
    }

    @AfterEach
    void stopService() {
        // A delay of 0 stops the server at once without waiting for open exchanges.
        service.stop(0);
    }

    @Test
    void answeringServiceEndsTheUpdateWithoutRestore() throws Exception {
        // No installer is staged here; the daemon only has to find the product answering.
        Path install = makeInstall();
        // Staging this server's port makes the daemon's system-state request reach the recording
        // handler.
        Path staged = stage(install, service.getAddress().getPort());
        assertEquals(0, runDaemon());
        // The recorded list is the failure message, so it shows which calls did arrive.
        assertTrue(received.stream().anyMatch(r -> r.startsWith("/c/openApi requestType=GET_SYSTEM_STATE")), String.valueOf(received));
        assertTrue(received.stream().noneMatch(r -> r.startsWith("/c/router")), "no failure to report");
        // After a successful check the staged configuration and the backup are both expected to be
        // gone and the install untouched.
        assertFalse(Files.exists(staged.resolve("Product_Updater.properties")));
        assertFalse(Files.exists(staged.resolve("ProductBackup")));
        assertEquals("v1", Files.readString(install.resolve("conf/app.txt")));
    }

    @Test
    void failingInstallerIsReportedToTheProgramAndInstallKept() throws Exception {
        // The shared running program's port is staged, so the daemon's failure report goes to it
        // and shows in its log.
        RunningProgram program = RunningProgram.shared();
        Path install = makeInstall();
        Path staged = stage(install, program.port());
        // A text file under the installer's name cannot be started, so the failure message carries
        // "Cannot run program" followed by the staged folder path.
        Files.writeString(staged.resolve("Product_Updater.exe"), "not a program");
        assertEquals(0, runDaemon());
        // no product update runs there, so the report is taken and changes nothing
        String expected = "The updater reported a failure while no product update runs: Cannot run program " + staged;
        // The program may log the report after the daemon has exited, so its log is polled every
        // 200 ms for up to 10 seconds; the loop ends quietly on timeout and the assertion below
        // decides.
        for (long end = System.currentTimeMillis() + 10_000; !Files.readString(program.log()).contains(expected)
                && System.currentTimeMillis() < end; Thread.sleep(200)) {
            // the report is logged as the request is served
        }
        assertTrue(Files.readString(program.log()).contains(expected));
        // Even after a failed installer the staged installer, configuration and backup are all
        // expected to be gone.
        assertFalse(Files.exists(staged.resolve("Product_Updater.exe")), "installer left");
        assertFalse(Files.exists(staged.resolve("Product_Updater.properties")), "configuration left");
        assertFalse(Files.exists(staged.resolve("ProductBackup")), "backup left");
        assertEquals("v1", Files.readString(install.resolve("conf/app.txt")));
    }

    @Test
    void productThatNeverAnswersIsRestoredAndStartedAgain() throws Exception {
        Path install = makeInstall();
        // The install's start script writes a services-started marker into its working folder, so
        // the marker in the install folder shows the services were started there.
        Files.writeString(install.resolve("startsvcs.sh"), "echo started > services-started\n");
        // Nothing is expected to listen on loopback port 1, so the product never answers the
        // system-state request.
        Path staged = stage(install, 1);
        // Only the mode line changes; svc.path and svc.port stay as staged.
        Files.writeString(staged.resolve("Product_Updater.properties"), Files.readString(staged.resolve("Product_Updater.properties"))
                .replace("os.type=windows", "os.type=linux"));
        // The installer both changes app.txt to "v2" and adds new.txt, so the restore must revert
        // a changed file and also remove an added one.
        Files.writeString(staged.resolve("Product_Updater.sh"), "echo v2 > " + install.resolve("conf/app.txt") + "\ntouch "
                + install.resolve("conf/new.txt") + "\n");
        // The start script used in linux mode is copied from the test class path into the staging
        // folder, next to the installer.
        try (java.io.InputStream in = getClass().getResourceAsStream("/scripting/autoupdate/startsvcs.sh")) {
            Files.copy(in, staged.resolve("startsvcs.sh"));
        }
        assertEquals(0, runDaemon());
        assertEquals("v1", Files.readString(install.resolve("conf/app.txt")));
        assertFalse(Files.exists(install.resolve("conf/new.txt")), "a file of the update is left");
        // Unlike the log poll above, this loop fails inside on timeout, after 10 seconds of 200 ms
        // waits.
        for (long end = System.currentTimeMillis() + 10_000; !Files.exists(install.resolve("services-started")); Thread.sleep(200)) {
            assertTrue(System.currentTimeMillis() < end, "the product's services were not started again");
        }
        assertFalse(Files.exists(staged.resolve("Product_Updater.sh")), "installer left");
        assertFalse(Files.exists(staged.resolve("ProductBackup")), "backup left");
    }

    @Test
    void failingInstallerWhoseProductNeverAnswersIsUndone() throws Exception {
        Path install = makeInstall();
        Files.writeString(install.resolve("startsvcs.sh"), "echo started > services-started\n");
        Path staged = stage(install, 1);
        Files.writeString(staged.resolve("Product_Updater.properties"), Files.readString(staged.resolve("Product_Updater.properties"))
                .replace("os.type=windows", "os.type=linux"));
        // an installer that logs a lot, changes the product and fails
        Files.writeString(staged.resolve("Product_Updater.sh"), "seq 1 30000\necho v2 > " + install.resolve("conf/app.txt") + "\nexit 3\n");
        try (java.io.InputStream in = getClass().getResourceAsStream("/scripting/autoupdate/startsvcs.sh")) {
            Files.copy(in, staged.resolve("startsvcs.sh"));
        }
        assertEquals(0, runDaemon());
        assertEquals("v1", Files.readString(install.resolve("conf/app.txt")));
        for (long end = System.currentTimeMillis() + 10_000; !Files.exists(install.resolve("services-started")); Thread.sleep(200)) {
            assertTrue(System.currentTimeMillis() < end, "the product's services were not started again");
        }
    }

    private Path makeInstall() throws Exception {
        // createDirectories makes install/conf in one call; the install root returned is its
        // parent.
        Path install = Files.createDirectories(dir.resolve("install/conf"));
        Files.writeString(install.resolve("app.txt"), "v1");
        return install.getParent();
    }

    /** The daemon's configuration where the product stages it (the temp folder's autoupdate folder), for a service port. */
    private Path stage(Path install, int port) throws Exception {
        // tmp/autoupdate lies inside the child's java.io.tmpdir, which is where the product stages
        // the daemon's configuration.
        Path staged = Files.createDirectories(dir.resolve("tmp/autoupdate"));
        // Backslashes become slashes because the properties format treats a backslash as an
        // escape, which would mangle a Windows path.
        Files.writeString(staged.resolve("Product_Updater.properties"), "os.type=windows\nsvc.path="
                + install.toString().replace("\\", "/") + "\nsvc.port=" + port + "\n");
        return staged;
    }

    private int runDaemon() throws Exception {
        // The child runs on the test's own JVM and class path.
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        // Both the temporary and the updater folder point at dir/tmp; the working folder is the
        // test folder, and stdout with stderr goes to daemon.log.
        Process p = new ProcessBuilder(java, "-Djava.io.tmpdir=" + dir.resolve("tmp"), "-Dproduct.updater.dir=" + dir.resolve("tmp"), "-cp", System.getProperty("java.class.path"),
                ProductUpdateDaemon.class.getName()).directory(dir.toFile()).redirectErrorStream(true).redirectOutput(dir.resolve("daemon.log").toFile()).start();
        // a daemon that hangs fails the test instead of blocking it
        boolean exited = p.waitFor(120, TimeUnit.SECONDS);
        // Kills a hung child so the temporary folder can be removed; it does nothing to one that
        // has already exited.
        p.destroyForcibly();
        // The daemon's log is the failure message.
        assertTrue(exited, Files.readString(dir.resolve("daemon.log")));
        // exitValue is valid here because the assertion above has proved the process ended.
        return p.exitValue();
    }
}
