package com.company.product.lib.nimble.security;

import com.company.product.services.util.logging.core.LoggerWrapper;

import java.net.http.HttpRequest;

/**
 * Puts the session token of a Nimble array on each REST request (header X-Auth-Token) and, in
 * debug mode, writes each exchange to the debug log (tokens and passwords left out).
 */
public class AuthenticationInterceptor {

    static final String AUTH_HEADER = "X-Auth-Token";

    private static volatile boolean debugMode;
    private static volatile LoggerWrapper logger;

    private volatile String sessionToken;

    /**
     * Switches request logging on or off for every Nimble client; the logger is null when off.
     */
    public static void setDebugMode(boolean debug, LoggerWrapper loggerWrapper) {
        debugMode = debug;
        logger = loggerWrapper;
    }

    public void setSessionToken(String sessionToken) {
        this.sessionToken = sessionToken;
    }

    public boolean hasSession() {
        return sessionToken != null;
    }

    /**
     * The request with the session token added (unchanged before sign-in).
     */
    public HttpRequest.Builder intercept(HttpRequest.Builder builder) {
        if (sessionToken != null) {
            builder.header(AUTH_HEADER, sessionToken);
        }
        return builder;
    }

    /**
     * Logs one exchange when debug mode is on. The body of a sign-in is not logged.
     */
    public void log(String method, String url, int status, String body) {
        LoggerWrapper current = logger;
        if (debugMode && current != null) {
            boolean signIn = url.endsWith("/tokens");
            current.debug("Nimble API " + method + " " + url + " -> " + status + (signIn || body == null ? "" : ": " + body));
        }
    }
}
