package com.company.product.utils.web;

import java.io.IOException;
import java.util.Locale;

import jakarta.servlet.ServletOutputStream;
import jakarta.servlet.WriteListener;

import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContext;
import org.springframework.security.core.context.SecurityContextHolder;

/**
 * Helpers for the web server and its responses.
 */
public final class WebUtils {

    private WebUtils() {
    }

    /**
     * Whether the web server serves HTTPS through the native (APR/OpenSSL) connector with PEM certificate files
     * (tomcat/conf/server-windows.xml, on Windows) rather than through a Java keystore
     * (tomcat/conf/server-linux.xml).
     */
    public static boolean isUsingApr() {
        return System.getProperty("os.name", "").toLowerCase(Locale.ROOT).startsWith("windows");
    }

    /**
     * Wraps a response stream written from inside a run-as context (e.g. as the system user): while the response
     * is written — and committed — the security context of the request is the current one again, so the session
     * keeps the signed-in user's context and not the run-as one.
     */
    public static ServletOutputStream wrapResponseStreamToPreserveSecurityContext(final ServletOutputStream out) {
        final Authentication requestAuthentication = SecurityContextHolder.getContext().getAuthentication();
        return new ServletOutputStream() {

            @Override
            public boolean isReady() {
                return out.isReady();
            }

            @Override
            public void setWriteListener(WriteListener writeListener) {
                out.setWriteListener(writeListener);
            }

            @Override
            public void write(int b) throws IOException {
                inRequestContext(() -> out.write(b));
            }

            @Override
            public void write(byte[] b, int off, int len) throws IOException {
                inRequestContext(() -> out.write(b, off, len));
            }

            @Override
            public void flush() throws IOException {
                inRequestContext(out::flush);
            }

            @Override
            public void close() throws IOException {
                inRequestContext(out::close);
            }

            private void inRequestContext(IoAction action) throws IOException {
                SecurityContext context = SecurityContextHolder.getContext();
                Authentication current = context.getAuthentication();
                if (current == requestAuthentication) {
                    action.run();
                    return;
                }
                context.setAuthentication(requestAuthentication);
                try {
                    action.run();
                } finally {
                    context.setAuthentication(current);
                }
            }
        };
    }

    @FunctionalInterface
    private interface IoAction {
        void run() throws IOException;
    }
}
