/*
 * Wraps HttpURLConnection for three jobs: reading a server's Date header, probing a URL while
 * following redirects by hand, and streaming a download to a file with progress reports and stop
 * support. Every request goes through open, which sets a 30 s connect and a 60 s read timeout and
 * turns off caching and automatic redirects. exists follows redirects itself up to MAX_REDIRECTS
 * times, while downloadToFile turns automatic following back on. Each method disconnects its
 * connections in a finally block.
 */
package com.company.product.utils.net;

import com.company.product.services.core.progress.ProgressListener;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.file.Files;

/**
 * Plain HTTP(S) requests: probing and downloading files, reading a server's clock.
 */
public final class HttpUtils {

    private static final int CONNECT_TIMEOUT_MS = 30000;
    private static final int READ_TIMEOUT_MS = 60000;
    private static final int MAX_REDIRECTS = 10;

    private HttpUtils() {
    }

    /**
     * The Date header a server sends (RFC 1123, GMT) for a HEAD request to the URL, whatever the
     * status.
     */
    public static String getServerTime(String url) throws HttpUtilsException {
        HttpURLConnection connection = null;
        try {
            connection = open(new URL(url), "HEAD");
            // Sends the request; the status is not checked, so an error answer still supplies its
            // Date header.
            connection.getResponseCode();
            String date = connection.getHeaderField("Date");
            if (date == null) {
                throw new HttpUtilsException("the server at " + url + " sent no Date header");
            }
            return date;
        } catch (IOException | IllegalArgumentException e) {
            throw new HttpUtilsException("cannot reach " + url, e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /** Probes the URL with HEAD (GET when HEAD is refused), following redirects. Never throws. */
    public static ExistsResponse exists(String url) {
        ExistsResponse response = new ExistsResponse();
        try {
            URL current = new URL(url);
            // i runs from 0 to MAX_REDIRECTS, so at most 11 requests are made: the first one plus
            // 10 redirect hops.
            for (int i = 0; i <= MAX_REDIRECTS; i++) {
                HttpURLConnection connection = open(current, "HEAD");
                try {
                    int code = connection.getResponseCode();
                    // A server that refuses HEAD with 405 or 403 is asked again once with GET on
                    // the same URL, and the GET status then decides.
                    if (code == HttpURLConnection.HTTP_BAD_METHOD || code == HttpURLConnection.HTTP_FORBIDDEN) {
                        connection.disconnect();
                        connection = open(current, "GET");
                        code = connection.getResponseCode();
                    }
                    if (code >= 300 && code < 400 && connection.getHeaderField("Location") != null) {
                        // A relative Location such as a bare path is resolved against the current
                        // URL before the next hop.
                        current = URI.create(current.toExternalForm()).resolve(connection.getHeaderField("Location")).toURL();
                        continue;
                    }
                    response.setHttpCode(code).setHttpMessage(connection.getResponseMessage())
                            .setTargetUrl(current).setContentLength(connection.getContentLengthLong())
                            .setExists(code == HttpURLConnection.HTTP_OK);
                    return response;
                } finally {
                    // The finally block also runs on continue, so each hop's connection is closed
                    // before the next one opens.
                    connection.disconnect();
                }
            }
            // Reached only when every pass hit a redirect; httpCode then stays 0 and exists stays
            // false.
            return response.setHttpMessage("too many redirects");
        } catch (IOException | IllegalArgumentException e) {
            // URI.create throws IllegalArgumentException for a malformed Location, so a bad
            // redirect also ends here.
            return response.setException(e);
        }
    }

    /**
     * Downloads the URL into the file, reporting progress (0..scale of the listener) when the size
     * is known, and stopping with an InterruptedIOException when the listener is stopped.
     */
    public static void downloadToFile(String url, File target, ProgressListener progressListener) throws IOException {
        HttpURLConnection connection = open(new URL(url), "GET");
        // Has to come after open, which turns following off, and before getResponseCode makes the
        // connection.
        connection.setInstanceFollowRedirects(true);
        try {
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("download of " + url + " failed: HTTP " + code + " " + connection.getResponseMessage());
            }
            long total = connection.getContentLengthLong();
            long done = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = Files.newOutputStream(target.toPath())) {
                byte[] buffer = new byte[64 * 1024];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    // Checked before each write, so a stop ends the copy with
                    // InterruptedIOException and the bytes written so far stay in the file.
                    if (progressListener != null && progressListener.isStopped()) {
                        throw new InterruptedIOException("download stopped");
                    }
                    out.write(buffer, 0, n);
                    done += n;
                    if (progressListener != null && total > 0) {
                        // The product is computed in long before dividing: with scale 100, 50 MB
                        // done out of 200 MB reports 25.
                        progressListener.report((int) (done * progressListener.getScale() / total));
                    }
                }
            }
            // Catches a stream that ended early; when the length is unknown (-1), this check is
            // skipped.
            if (total > 0 && done != total) {
                throw new IOException("download of " + url + " ended after " + done + " of " + total + " bytes");
            }
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Returns a fresh, unconnected connection; it connects when the response code or a stream is
     * first requested.
     */
    private static HttpURLConnection open(URL url, String method) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setRequestMethod(method);
        connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
        connection.setReadTimeout(READ_TIMEOUT_MS);
        connection.setInstanceFollowRedirects(false);
        connection.setUseCaches(false);
        return connection;
    }
}
