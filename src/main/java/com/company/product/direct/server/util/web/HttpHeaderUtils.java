package com.company.product.direct.server.util.web;

/**
 * Security headers added to the pages and responses of the web console.
 */
public final class HttpHeaderUtils {

    public static final String STRICT_TRANSPORT_SECURITY = "Strict-Transport-Security";
    public static final String X_XSS_PROTECTION = "X-XSS-Protection";
    public static final String X_CONTENT_TYPE_OPTIONS = "X-Content-Type-Options";
    public static final String X_FRAME_OPTIONS = "X-Frame-Options";

    /** One year, sub-domains included. */
    private static final String HSTS_VALUE = "max-age=31536000; includeSubDomains";

    private HttpHeaderUtils() {
    }

    /** Tells the browser to use HTTPS only for this host from now on. */
    public static void addStrictTransportSecurityHeader(AddHeaderAware response) {
        response.addHeader(STRICT_TRANSPORT_SECURITY, HSTS_VALUE);
    }

    /** Switches on the browser's XSS filter in blocking mode, forbids MIME sniffing and framing by other sites. */
    public static void addXssProtectionHeaders(AddHeaderAware response) {
        response.addHeader(X_XSS_PROTECTION, "1; mode=block");
        response.addHeader(X_CONTENT_TYPE_OPTIONS, "nosniff");
        response.addHeader(X_FRAME_OPTIONS, "SAMEORIGIN");
    }
}
