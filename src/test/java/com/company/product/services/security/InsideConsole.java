/*
 * Opens an HTTPS session of its own on the program's RPC router at the loopback address and posts
 * JSON RPC calls to it. The constructor builds one HttpClient with its own cookie store. A sign-in
 * made through rpc therefore carries over to later calls on the same instance, while a new
 * instance starts with no session. rpc wraps the action, the method and the raw JSON arguments in
 * one request body and returns the response body once the HTTP status is checked.
 */
package com.company.product.services.security;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.CookieManager;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.security.cert.X509Certificate;
import java.time.Duration;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import com.company.product.bootstrap.Bootstrap;
import com.company.product.bootstrap.ProgramInside;

/**
 * A console session (its own cookies) on the RPC router of the program started inside the test JVM, for sign-ins of
 * users that tests behind a licence check set up.
 */
public final class InsideConsole {

    private final HttpClient client;
    private final String router;

    public InsideConsole() throws Exception {
        ProgramInside.context();
        System.setProperty("jdk.internal.httpclient.disableHostnameVerification", "true");
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(null, new TrustManager[] {new X509TrustManager() {
            public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
            public void checkClientTrusted(X509Certificate[] c, String a) { }
            public void checkServerTrusted(X509Certificate[] c, String a) { }
        }}, null);
        // Each instance gets its own CookieManager, so two consoles never share a session.
        client = HttpClient.newBuilder().sslContext(ssl).cookieHandler(new CookieManager()).build();
        // The port is read from the Bootstrap HTTPS-port property when the console is built, so
        // that property must already be set by then.
        router = "https://127.0.0.1:" + System.getProperty(Bootstrap.PROPERTY_HTTPS_PORT) + "/c/router";
    }

    /** Calls {@code action.method(args)}; each argument is given as JSON. */
    public String rpc(String action, String method, String... args) throws Exception {
        // Arguments are pasted in unchanged, so each must already be JSON. For example, rpc("A",
        // "m", "\"x\"", "[1]") sends "data":["x",[1]], and a call with no arguments sends
        // "data":[].
        String body = "{\"action\":\"" + action + "\",\"method\":\"" + method + "\",\"data\":[" + String.join(",", args)
                + "],\"type\":\"rpc\",\"tid\":1}";
        // Each call waits up to 120 seconds for the response.
        HttpResponse<String> r = client.send(HttpRequest.newBuilder(URI.create(router)).header("Content-Type", "application/json")
                .timeout(Duration.ofSeconds(120)).POST(HttpRequest.BodyPublishers.ofString(body)).build(), HttpResponse.BodyHandlers.ofString());
        // Only the HTTP status is checked here; refused calls still come back with 200, and
        // callers check for the refusal in the body.
        assertEquals(200, r.statusCode(), r.body());
        return r.body();
    }
}
