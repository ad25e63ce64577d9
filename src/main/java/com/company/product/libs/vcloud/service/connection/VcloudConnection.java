/*
 * Signs in to Cloud Director over HTTPS and sends JSON requests with one session token per
 * instance. Each public call first runs login, which POSTs Basic credentials to /sessions and
 * keeps the token from the response header; later requests carry that token in the auth header.
 * Every request goes through send, which opens a fresh connection, reads status, reason, body and
 * token into a Response, and disconnects; check then turns non-2xx statuses into HttpException or
 * its 401/403 subclasses. A 401 on a token-carrying request clears the token, so the next call
 * signs in again.
 */
package com.company.product.libs.vcloud.service.connection;

import com.company.product.libs.vcloud.model.TaskError;
import com.company.product.libs.vcloud.service.exception.AccessForbiddenException;
import com.company.product.libs.vcloud.service.exception.AuthInvalidException;
import com.company.product.libs.vcloud.service.exception.HttpException;
import com.company.product.libs.vcloud.util.VcloudDirectorConstants;
import com.company.product.services.util.logging.core.LoggerWrapper;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.Base64;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * HTTPS session with the Cloud Director REST API (JSON): signs in with user name (user@org, the
 * System org when none is given) and password, keeps the session token and sends requests. Cloud
 * Director appliances commonly present self-signed certificates, so the certificate is not checked
 * against a trust store.
 */
public class VcloudConnection {

    /**
     * Shared by all connections and volatile, so a change made through setDebugMode is seen by
     * other threads; debug reads both fields.
     */
    private static volatile boolean debugMode;
    private static volatile LoggerWrapper logger;

    /**
     * The connect timeout is 30 s and the read timeout 5 min; send applies both to each request.
     */
    private static final int CONNECT_TIMEOUT_MS = 30_000;
    private static final int READ_TIMEOUT_MS = 300_000;

    private final String host;
    private final int port;
    private final String username;
    private final String password;
    /**
     * Null means signed out: login sets it, while logout and a 401 answer to a token-carrying
     * request in send clear it.
     */
    private String token;

    public static void setDebugMode(boolean debugMode, LoggerWrapper loggerWrapper) {
        VcloudConnection.debugMode = debugMode;
        VcloudConnection.logger = loggerWrapper;
    }

    public VcloudConnection(String host, Integer port, String username, String password) {
        this.host = host;
        this.port = port == null ? 443 : port;
        this.username = username == null ? "" : (username.contains("@") ? username : username + "@System");
        this.password = password == null ? "" : password;
    }

    /** Opens the session; repeated calls are no-ops while signed in. */
    public synchronized void login() throws HttpException {
        // Already signed in, so no request is sent; once a 401 has cleared the token, this check
        // lets a fresh sign-in through.
        if (token != null) {
            return;
        }
        // The Basic credentials are Base64 of "user@org:password" in UTF-8; passing them as the
        // authorization argument makes send use them instead of any token.
        String basic = Base64.getEncoder().encodeToString((username + ":" + password).getBytes(StandardCharsets.UTF_8));
        Response response = send("POST", "/sessions", "Basic " + basic);
        // check throws on a non-2xx answer before the token is read, so a refused sign-in leaves
        // token null.
        check(response, "/sessions");
        token = response.token;
        // A 2xx answer without the auth header still counts as a failed sign-in.
        if (token == null) {
            throw new AuthInvalidException("Cloud Director sign-in returned no session token");
        }
    }

    /** Closes the session; errors are ignored. */
    public synchronized void logout() {
        if (token != null) {
            try {
                // The DELETE goes out with the current token, so it has to run before the token is
                // cleared below.
                send("DELETE", "/session", null);
            } catch (HttpException e) {
                debug("logout failed: " + e.getMessage());
            }
            // Cleared even when the DELETE failed, so the next call signs in anew.
            token = null;
        }
    }

    /**
     * Sends a signed-in GET and returns the JSON answer; error statuses throw.
     */
    public JsonObject get(String path) throws HttpException {
        // A no-op when a token is held and a sign-in otherwise, so callers never need to call
        // login first.
        login();
        Response response = send("GET", path, null);
        check(response, path);
        // An empty body is parsed as "{}"; an answer that is a JSON array or primitive yields an
        // empty object instead of an error.
        JsonElement root = JsonParser.parseString(response.body == null || response.body.isEmpty() ? "{}" : response.body);
        return root.isJsonObject() ? root.getAsJsonObject() : new JsonObject();
    }

    /** Sends a signed-in DELETE; error statuses (other than 404, already gone) throw. */
    public void delete(String path) throws HttpException {
        login();
        Response response = send("DELETE", path, null);
        // A 404 returns quietly, so deleting something already gone succeeds; every other status
        // goes through check.
        if (response.status != 404) {
            check(response, path);
        }
    }

    /**
     * Sends a signed-in POST of the JSON body and returns the JSON answer (the created entity or the task that makes
     * it); error statuses throw.
     */
    public JsonObject post(String path, JsonObject body) throws HttpException {
        login();
        // A null body sends neither a payload nor a Content-Type header.
        Response response = send("POST", path, null, body == null ? null : body.toString());
        check(response, path);
        JsonElement root = JsonParser.parseString(response.body == null || response.body.isEmpty() ? "{}" : response.body);
        return root.isJsonObject() ? root.getAsJsonObject() : new JsonObject();
    }

    /** The address of the API, as the hrefs of its entities start. */
    public String getBaseUrl() {
        return "https://" + host + ":" + port + VcloudDirectorConstants.API_PATH;
    }

    /** Whether a GET of the path answers 404. */
    public boolean isNotFound(String path) throws HttpException {
        login();
        // Only the status is tested and check is not called, so any other error status returns
        // false instead of throwing; an IOException still throws HttpException.
        return send("GET", path, null).status == 404;
    }

    private static void check(Response response, String path) throws HttpException {
        // Any 2xx status passes.
        if (response.status >= 200 && response.status < 300) {
            return;
        }
        // The HTTP reason phrase is the message unless the body is a JSON object with a message
        // field; the error codes are copied only when present.
        TaskError error = new TaskError();
        error.setMessage(response.reason);
        try {
            // An empty or non-object body makes parsing or getAsJsonObject throw a
            // RuntimeException, which is caught below, so the reason phrase stays the message.
            JsonObject body = JsonParser.parseString(response.body).getAsJsonObject();
            if (body.has("message")) {
                error.setMessage(body.get("message").getAsString());
            }
            if (body.has("majorErrorCode")) {
                error.setMajorErrorCode(body.get("majorErrorCode").getAsString());
            }
            if (body.has("minorErrorCode")) {
                error.setMinorErrorCode(body.get("minorErrorCode").getAsString());
            }
        } catch (RuntimeException ignored) {
            // not a JSON error document
        }
        // For example "/vdc/x: 404 Not Found".
        String message = path + ": " + response.status + " " + error.getMessage();
        // 401 and 403 map to their own subclasses and every other status to HttpException carrying
        // that status; all of them are HttpException, so a caller can catch the one type.
        switch (response.status) {
            case 401 -> throw new AuthInvalidException(message, error);
            case 403 -> throw new AccessForbiddenException(message, error);
            default -> throw new HttpException(response.status, message, error);
        }
    }

    private Response send(String method, String path, String authorization) throws HttpException {
        return send(method, path, authorization, null);
    }

    private Response send(String method, String path, String authorization, String body) throws HttpException {
        String url = "https://" + host + ":" + port + VcloudDirectorConstants.API_PATH + path;
        debug(method + " " + url);
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) URI.create(url).toURL().openConnection();
            if (connection instanceof HttpsURLConnection https) {
                https.setSSLSocketFactory(trustAll().getSocketFactory());
                https.setHostnameVerifier((h, s) -> true);
            }
            connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
            connection.setReadTimeout(READ_TIMEOUT_MS);
            connection.setRequestMethod(method);
            connection.setRequestProperty("Accept", VcloudDirectorConstants.ACCEPT);
            // An explicit authorization (the Basic credentials from login) takes precedence over
            // the token; with neither, the request goes out without authentication.
            if (authorization != null) {
                connection.setRequestProperty("Authorization", authorization);
            } else if (token != null) {
                connection.setRequestProperty(VcloudDirectorConstants.AUTH_HEADER, token);
            }
            // The body is written as UTF-8, and its Content-Type is the same media type as Accept.
            if (body != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", VcloudDirectorConstants.ACCEPT);
                try (java.io.OutputStream out = connection.getOutputStream()) {
                    out.write(body.getBytes(java.nio.charset.StandardCharsets.UTF_8));
                }
            }
            int status = connection.getResponseCode();
            // A 401 on a token-signed request means the session is gone, and dropping the token
            // makes the next login sign in again; a 401 on the sign-in itself leaves token
            // unchanged.
            if (status == 401 && authorization == null) {
                token = null;
            }
            String reason = connection.getResponseMessage();
            // For statuses of 400 and above the body is on the error stream, which can be null;
            // getInputStream would throw IOException for those statuses.
            InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
            Response response = new Response();
            response.status = status;
            response.reason = reason == null ? "" : reason;
            response.body = in == null ? "" : read(in);
            // Holds the session token on a sign-in answer and is null when the header is absent.
            response.token = connection.getHeaderField(VcloudDirectorConstants.AUTH_HEADER);
            debug(status + " " + response.reason);
            return response;
        } catch (IOException e) {
            throw new HttpException(method + " " + path + ": " + e.getMessage(), e);
        } finally {
            if (connection != null) {
                // Runs in finally, after the body has been fully read into the Response.
                connection.disconnect();
            }
        }
    }

    private static String read(InputStream in) throws IOException {
        // The try-with-resources closes the stream once its bytes are copied; the text is decoded
        // as UTF-8.
        try (in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            return out.toString(StandardCharsets.UTF_8);
        }
    }

    private void debug(String text) {
        // A local copy, so the null check and the call use the same logger even if setDebugMode
        // replaces it in between.
        LoggerWrapper target = logger;
        if (debugMode && target != null) {
            target.debug("[vcloud " + host + "] " + text);
        }
    }

    private static SSLContext trustAll() throws IOException {
        try {
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(null, new TrustManager[]{new X509TrustManager() {
                @Override
                public void checkClientTrusted(X509Certificate[] chain, String authType) {
                }

                @Override
                public void checkServerTrusted(X509Certificate[] chain, String authType) {
                }

                @Override
                public X509Certificate[] getAcceptedIssuers() {
                    return new X509Certificate[0];
                }
            }}, new SecureRandom());
            return context;
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    /**
     * Holds what send read before disconnecting: the status, the reason phrase (never null), the
     * body (empty when there is none) and the session token header (may be null).
     */
    private static final class Response {
        int status;
        String reason;
        String body;
        String token;
    }
}
