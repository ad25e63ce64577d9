package com.company.product.bootstrap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.net.CookieManager;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.cert.X509Certificate;
import java.time.Duration;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * The program started once per test run from its start class, as its users start it, in a temporary data folder on a
 * free port, with the first credentials set and signed in; tests of the jobs call its RPC router and pages through it.
 */
public final class RunningProgram {

    public static final String USER = "admin";
    public static final String PASSWORD = "Secret-Pass-123";

    private static RunningProgram shared;

    private final Path dir;
    private final Process process;
    private final HttpClient client;
    private final String base;

    public static synchronized RunningProgram shared() throws Exception {
        if (shared == null) {
            shared = new RunningProgram(Files.createTempDirectory("program"));
            shared.rpc("AuthenticationManagement", "configureDefaultCredentials", "\"Admin\"", "\"" + USER + "\"",
                    "\"admin@example.com\"", "\"" + PASSWORD + "\"");
            shared.signIn();
        }
        return shared;
    }

    private RunningProgram(Path dir) throws Exception {
        this.dir = dir;
        Path data = Files.createDirectories(dir.resolve("data"));
        int port;
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        process = new ProcessBuilder(java, "-Xmx1500m", "-Dtape.emulator.folder=" + dir.resolve("tape"), "-cp",
                System.getProperty("java.class.path"), Bootstrap.class.getName(), "--data", data.toString(),
                "--port", String.valueOf(port))
                .directory(data.toFile()).redirectErrorStream(true).redirectOutput(log().toFile()).start();
        Runtime.getRuntime().addShutdownHook(new Thread(this::stop));
        System.setProperty("jdk.internal.httpclient.disableHostnameVerification", "true");
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(null, new TrustManager[] {new X509TrustManager() {
            public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
            public void checkClientTrusted(X509Certificate[] c, String a) { }
            public void checkServerTrusted(X509Certificate[] c, String a) { }
        }}, null);
        client = HttpClient.newBuilder().sslContext(ssl).cookieHandler(new CookieManager())
                .connectTimeout(Duration.ofSeconds(5)).build();
        base = "https://127.0.0.1:" + port + "/c/";
        for (long end = System.currentTimeMillis() + 180_000; ; Thread.sleep(1000)) {
            try {
                get("login");
                return;
            } catch (IOException notYet) {
                assertTrue(process.isAlive() && System.currentTimeMillis() < end, Files.readString(log()));
            }
        }
    }

    /** The folder that holds the data folder, the emulators' folders and the program's output. */
    public Path dir() {
        return dir;
    }

    public Path log() {
        return dir.resolve("out.log");
    }

    public void signIn() throws Exception {
        assertTrue(rpc("AuthenticationManagement", "login", "\"" + USER + "\"", "\"" + PASSWORD + "\"")
                .contains("\"success\":true"));
    }

    public HttpResponse<String> get(String path) throws Exception {
        return client.send(HttpRequest.newBuilder(URI.create(base + path)).timeout(Duration.ofSeconds(120)).build(),
                HttpResponse.BodyHandlers.ofString());
    }

    /** Calls {@code action.method(args)} through the RPC router; each argument is given as JSON. */
    public String rpc(String action, String method, String... args) throws Exception {
        String body = "{\"action\":\"" + action + "\",\"method\":\"" + method + "\",\"data\":["
                + String.join(",", args) + "],\"type\":\"rpc\",\"tid\":1}";
        HttpResponse<String> r = client.send(HttpRequest.newBuilder(URI.create(base + "router"))
                .header("Content-Type", "application/json").timeout(Duration.ofSeconds(300))
                .POST(HttpRequest.BodyPublishers.ofString(body)).build(), HttpResponse.BodyHandlers.ofString());
        assertEquals(200, r.statusCode(), r.body());
        return r.body();
    }

    private void stop() {
        process.descendants().forEach(ProcessHandle::destroyForcibly);
        process.destroyForcibly();
    }
}
