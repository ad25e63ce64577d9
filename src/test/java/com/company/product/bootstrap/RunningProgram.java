package com.company.product.bootstrap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.Writer;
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
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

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
    private long lastCall = System.nanoTime();

    public static synchronized RunningProgram shared() throws Exception {
        if (shared == null) {
            shared = new RunningProgram(Files.createTempDirectory("program"), new Properties());
            shared.rpc("AuthenticationManagement", "configureDefaultCredentials", "\"Admin\"", "\"" + USER + "\"",
                    "\"admin@example.com\"", "\"" + PASSWORD + "\"");
            shared.signIn();
        }
        return shared;
    }

    /**
     * Another program of its own, started like the shared one with these installation settings (the file
     * userdata/settings.properties, e.g. the multi-tenant mode), with no credentials set and nobody signed in; it
     * stops with the test run.
     */
    public static RunningProgram startAnother(Properties installSettings) throws Exception {
        return new RunningProgram(Files.createTempDirectory("program"), installSettings);
    }

    /** As {@link #startAnother(Properties)}, with these JVM options (e.g. "-Dname=value") added to the program's. */
    public static RunningProgram startAnother(Properties installSettings, String... jvmOptions) throws Exception {
        return new RunningProgram(Files.createTempDirectory("program"), installSettings, jvmOptions);
    }

    /**
     * As {@link #startAnother(Properties, String...)}, in this folder, from this main class (which starts the program
     * through {@link Bootstrap#main}); {@link #stop()} ends it.
     */
    public static RunningProgram startAnother(Path dir, Class<?> main, Properties installSettings, String... jvmOptions) throws Exception {
        return new RunningProgram(dir, main.getName(), installSettings, jvmOptions);
    }

    private RunningProgram(Path dir, Properties installSettings, String... jvmOptions) throws Exception {
        this(dir, Bootstrap.class.getName(), installSettings, jvmOptions);
    }

    private RunningProgram(Path dir, String main, Properties installSettings, String... jvmOptions) throws Exception {
        this.dir = dir;
        Path data = Files.createDirectories(dir.resolve("data"));
        try (Writer w = Files.newBufferedWriter(Files.createDirectories(data.resolve("userdata")).resolve("settings.properties"))) {
            installSettings.store(w, null);
        }
        int port;
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        List<String> command = new ArrayList<>(List.of(java, "-Xmx1500m", "-Dtape.emulator.folder=" + dir.resolve("tape")));
        command.addAll(List.of(jvmOptions));
        command.addAll(List.of("-cp", System.getProperty("java.class.path"), main,
                "--data", data.toString(), "--port", String.valueOf(port)));
        process = new ProcessBuilder(command)
                .directory(data.toFile()).redirectErrorStream(true).redirectOutput(log().toFile()).start();
        Runtime.getRuntime().addShutdownHook(new Thread(this::stop));
        client = newClient();
        base = "https://127.0.0.1:" + port + "/c/";
        for (long end = System.currentTimeMillis() + 180_000; ; Thread.sleep(1000)) {
            try {
                get("login");
                return;
            } catch (IOException notYet) {
                if (!process.isAlive() || System.currentTimeMillis() >= end) {
                    stop();
                    assertTrue(false, Files.readString(log()));
                }
            }
        }
    }

    private static RunningProgram inside;

    /**
     * The console of the program started inside the test JVM ({@link ProgramInside}), signed in like the shared one,
     * for jobs whose input only the services behind a licence check can set up (a backup in a repository).
     */
    public static synchronized RunningProgram inside() throws Exception {
        if (inside == null) {
            ProgramInside.context();
            inside = new RunningProgram(Bootstrap.getCatalina().getServer().findServices()[0].findConnectors()[0].getLocalPort());
            // refused once the credentials are set (by an earlier run in the same data folder)
            inside.rpc("AuthenticationManagement", "configureDefaultCredentials", "\"Admin\"", "\"" + USER + "\"",
                    "\"admin@example.com\"", "\"" + PASSWORD + "\"");
            inside.signIn();
        }
        return inside;
    }

    private RunningProgram(int port) throws Exception {
        dir = new File("").getAbsoluteFile().toPath();
        process = null;
        client = newClient();
        base = "https://127.0.0.1:" + port + "/c/";
    }

    private static HttpClient newClient() throws Exception {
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

    /** As {@link #rpc}, the answer (e.g. a download) read as the handler reads it. */
    public <T> HttpResponse<T> rpc(HttpResponse.BodyHandler<T> handler, String action, String method, String... args) throws Exception {
        return rpcAt("router", handler, action, method, args);
    }

    /** As {@link #rpc}, on a tenant's own path (/t/TID/c/router), as the console calls the tenant it shows. */
    public String rpcOfTenant(String tid, String action, String method, String... args) throws Exception {
        return rpcAt("../t/" + tid + "/c/router", HttpResponse.BodyHandlers.ofString(), action, method, args).body();
    }

    private <T> HttpResponse<T> rpcAt(String path, HttpResponse.BodyHandler<T> handler, String action, String method, String... args) throws Exception {
        // a console session ends after 10 idle minutes (the logout delay), and the tests of the program inside the test
        // JVM may run longer than that between two calls of the shared console: after a long pause it signs in again
        boolean paused = this == shared && System.nanoTime() - lastCall > Duration.ofMinutes(5).toNanos();
        lastCall = System.nanoTime();
        if (paused) {
            signIn();
        }
        String body = "{\"action\":\"" + action + "\",\"method\":\"" + method + "\",\"data\":["
                + String.join(",", args) + "],\"type\":\"rpc\",\"tid\":1}";
        return client.send(HttpRequest.newBuilder(URI.create(base + path).normalize()).header("Content-Type", "application/json")
                .timeout(Duration.ofSeconds(300)).POST(HttpRequest.BodyPublishers.ofString(body)).build(), handler);
    }

    /** The folder that holds the data folder, the emulators' folders and the program's output. */
    public Path dir() {
        return dir;
    }

    /** The HTTPS port the program serves on. */
    public int port() {
        return URI.create(base).getPort();
    }

    public Path log() {
        return dir.resolve("out.log");
    }

    public void signIn() throws Exception {
        assertTrue(rpc("AuthenticationManagement", "login", "\"" + USER + "\"", "\"" + PASSWORD + "\"")
                .contains("\"success\":true"));
    }

    /** A page under /c/; "../t/TID/c/PAGE" reaches a tenant's own path. */
    public HttpResponse<String> get(String path) throws Exception {
        return client.send(HttpRequest.newBuilder(URI.create(base + path).normalize()).timeout(Duration.ofSeconds(120)).build(),
                HttpResponse.BodyHandlers.ofString());
    }

    /** Calls {@code action.method(args)} through the RPC router; each argument is given as JSON. */
    public String rpc(String action, String method, String... args) throws Exception {
        HttpResponse<String> r = rpc(HttpResponse.BodyHandlers.ofString(), action, method, args);
        assertEquals(200, r.statusCode(), r.body());
        return r.body();
    }

    /** As {@link #rpc}, the answer's bytes: a file the method returns comes as a download. */
    public byte[] download(String action, String method, String... args) throws Exception {
        String body = "{\"action\":\"" + action + "\",\"method\":\"" + method + "\",\"data\":[" + String.join(",", args)
                + "],\"type\":\"rpc\",\"tid\":1}";
        return client.send(HttpRequest.newBuilder(URI.create(base + "router")).header("Content-Type", "application/json")
                .timeout(Duration.ofSeconds(300)).POST(HttpRequest.BodyPublishers.ofString(body)).build(),
                HttpResponse.BodyHandlers.ofByteArray()).body();
    }

    /**
     * Calls {@code action.method} as the console's form upload does (multipart: extAction, extMethod, extTID,
     * extUpload, data), with the files as the uploads; {@code dataJson} is the JSON array of the arguments. The
     * router answers in a textarea, its JSON HTML-escaped.
     */
    public String upload(String action, String method, String dataJson, Path... files) throws Exception {
        String boundary = "----program" + System.nanoTime();
        java.io.ByteArrayOutputStream body = new java.io.ByteArrayOutputStream();
        String[][] fields = {{"extAction", action}, {"extMethod", method}, {"extTID", "1"}, {"extUpload", "true"},
                {"data", dataJson}};
        for (String[] f : fields) {
            body.writeBytes(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + f[0] + "\"\r\n\r\n" + f[1]
                    + "\r\n").getBytes(java.nio.charset.StandardCharsets.UTF_8));
        }
        for (int i = 0; i < files.length; i++) {
            body.writeBytes(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"file" + i + "\"; filename=\""
                    + files[i].getFileName() + "\"\r\nContent-Type: application/octet-stream\r\n\r\n")
                    .getBytes(java.nio.charset.StandardCharsets.UTF_8));
            body.writeBytes(Files.readAllBytes(files[i]));
            body.writeBytes("\r\n".getBytes(java.nio.charset.StandardCharsets.UTF_8));
        }
        body.writeBytes(("--" + boundary + "--\r\n").getBytes(java.nio.charset.StandardCharsets.UTF_8));
        HttpResponse<String> r = client.send(HttpRequest.newBuilder(URI.create(base + "router"))
                .header("Content-Type", "multipart/form-data; boundary=" + boundary).timeout(Duration.ofSeconds(300))
                .POST(HttpRequest.BodyPublishers.ofByteArray(body.toByteArray())).build(), HttpResponse.BodyHandlers.ofString());
        assertEquals(200, r.statusCode(), r.body());
        return r.body().replace("&quot;", "\"").replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&");
    }

    public void stop() {
        process.descendants().forEach(ProcessHandle::destroyForcibly);
        process.destroyForcibly();
    }
}
