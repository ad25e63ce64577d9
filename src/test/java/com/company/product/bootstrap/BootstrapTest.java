/*
 * Starts the program's Bootstrap class in a child JVM on a free HTTPS port and waits for it to
 * answer. It then drives the authentication flow over HTTP and stops the child. The client and
 * base fields are set up in the test and used by get and rpc, so those helpers work only after
 * that setup. The calls must run in order: credentials are configured before login, and the cookie
 * manager keeps the session across requests.
 */
package com.company.product.bootstrap;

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
import java.time.Duration;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The program started from its start class on a free port answers the login page and the API
 * descriptor, takes the first credentials and a sign-in through the RPC router, shows the main page, and signs out.
 */
class BootstrapTest {

    /**
     * Holds the session cookie across requests, so isLogged reflects the earlier login and logout.
     */
    private HttpClient client;
    private String base;

    @Test
    void startsSignsInAndOut(@TempDir Path dir) throws Exception {
        Path data = Files.createDirectories(dir.resolve("data"));
        int port;
        // Port 0 lets the system choose a free port; the socket is closed again so that the child
        // can bind it.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        // The child uses this JVM's java binary and class path; its combined output goes to
        // out.log, which is shown when it dies early.
        Process p = new ProcessBuilder(java, "-Dtape.emulator.folder=" + dir.resolve("tape"), "-cp",
                System.getProperty("java.class.path"), Bootstrap.class.getName(), "--data", data.toString(),
                "--port", String.valueOf(port))
                .directory(data.toFile()).redirectErrorStream(true).redirectOutput(dir.resolve("out.log").toFile()).start();
        try {
            // Set before the client is built, so the java.net.http client skips host name checks
            // against 127.0.0.1.
            System.setProperty("jdk.internal.httpclient.disableHostnameVerification", "true");
            SSLContext ssl = SSLContext.getInstance("TLS");
            // Accepts any server chain, so the child's self-signed certificate does not fail the
            // TLS handshake.
            ssl.init(null, new TrustManager[] {new X509TrustManager() {
                public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
                public void checkClientTrusted(X509Certificate[] c, String a) { }
                public void checkServerTrusted(X509Certificate[] c, String a) { }
            }}, null);
            client = HttpClient.newBuilder().sslContext(ssl).cookieHandler(new CookieManager())
                    .connectTimeout(Duration.ofSeconds(5)).build();
            base = "https://127.0.0.1:" + port + "/c/";

            HttpResponse<String> login = null;
            // Polls once a second for up to 180 s; an IOException means the server is not
            // listening yet, and a dead child fails at once with its log. If time runs out, login
            // stays null and the next line throws NullPointerException.
            for (long end = System.currentTimeMillis() + 180_000; System.currentTimeMillis() < end; Thread.sleep(1000)) {
                try {
                    login = get("login");
                    break;
                } catch (java.io.IOException notYet) {
                    assertTrue(p.isAlive(), Files.readString(dir.resolve("out.log")));
                }
            }
            assertEquals(200, login.statusCode());
            assertTrue(get("api").body().contains("\"AuthenticationManagement\""));

            assertTrue(rpc("getDefaultCredentialsState").contains("\"possible\":true"));
            rpc("configureDefaultCredentials", "\"Admin\"", "\"admin\"", "\"admin@example.com\"", "\"Secret-Pass-123\"");
            assertTrue(rpc("login", "\"admin\"", "\"wrong\"").contains("\"success\":false"));
            assertTrue(rpc("login", "\"admin\"", "\"Secret-Pass-123\"").contains("\"success\":true"));
            assertEquals(200, get("main").statusCode());
            assertTrue(rpc("isLogged").contains("\"result\":true"));
            rpc("logout");
            assertTrue(rpc("isLogged").contains("\"result\":false"));
        } finally {
            // Descendants are killed first, then the child, and waitFor blocks until it exits, so
            // no process is left running.
            p.descendants().forEach(ProcessHandle::destroyForcibly);
            p.destroyForcibly().waitFor();
        }
    }

    private HttpResponse<String> get(String path) throws Exception {
        return client.send(HttpRequest.newBuilder(URI.create(base + path)).timeout(Duration.ofSeconds(60)).build(),
                HttpResponse.BodyHandlers.ofString());
    }

    /**
     * Each arg is inserted as raw JSON, so string arguments must carry their own quotes, as in
     * "\"admin\"". Every call goes to the router path with tid 1.
     */
    private String rpc(String method, String... args) throws Exception {
        String body = "{\"action\":\"AuthenticationManagement\",\"method\":\"" + method + "\",\"data\":["
                + String.join(",", args) + "],\"type\":\"rpc\",\"tid\":1}";
        HttpResponse<String> r = client.send(HttpRequest.newBuilder(URI.create(base + "router"))
                .header("Content-Type", "application/json").timeout(Duration.ofSeconds(60))
                .POST(HttpRequest.BodyPublishers.ofString(body)).build(), HttpResponse.BodyHandlers.ofString());
        assertEquals(200, r.statusCode(), r.body());
        return r.body();
    }
}
