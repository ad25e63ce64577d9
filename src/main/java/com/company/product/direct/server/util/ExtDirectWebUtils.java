package com.company.product.direct.server.util;

import com.company.product.direct.WrappedHttpRequestImpl;
import com.company.product.direct.WrappedHttpResponseImpl;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * HTTP helpers of the RPC router and the resource controllers: file downloads and the caller's
 * address.
 */
public final class ExtDirectWebUtils {

    public static final String DEFAULT_MIME_TYPE = "application/octet-stream";

    private ExtDirectWebUtils() {
    }

    /**
     * Sets the headers of a download: the type guessed from the file name, "attachment" with the
     * file name (RFC 6266, UTF-8 aware), no caching, and the length when known. The body is
     * written by the caller afterwards.
     */
    public static void prepareFileResponse(WrappedHttpResponseImpl response, WrappedHttpRequestImpl request,
                                           String filename, Long contentLength) {
        prepareHeaders(response, filename, guessMimeType(filename), true, contentLength);
    }

    /**
     * Sends a file as the response body. With autodetectMimeType the type is guessed from the
     * name (else application/octet-stream); with sendAsAttachment the browser is asked to save it,
     * else to show it inline.
     */
    public static void sendFile(WrappedHttpResponseImpl response, WrappedHttpRequestImpl request, File file,
                                boolean autodetectMimeType, boolean sendAsAttachment) throws IOException {
        sendFile(response, request, file, file.getName(), autodetectMimeType, sendAsAttachment);
    }

    /** Like {@link #sendFile(WrappedHttpResponseImpl, WrappedHttpRequestImpl, File, boolean, boolean)} under another name. */
    public static void sendFile(WrappedHttpResponseImpl response, WrappedHttpRequestImpl request, File file, String filename,
                                boolean autodetectMimeType, boolean sendAsAttachment) throws IOException {
        String mimeType = autodetectMimeType ? guessMimeType(filename) : DEFAULT_MIME_TYPE;
        prepareHeaders(response, filename, mimeType, sendAsAttachment, file.length());
        try (InputStream in = Files.newInputStream(file.toPath())) {
            OutputStream out = response.getOutputStream();
            in.transferTo(out);
            out.flush();
        }
    }

    /**
     * The address of the caller as the server sees it (the TCP peer). Headers such as
     * X-Forwarded-For are not used, as any client can set them.
     */
    public static String getAddressFromRequest(WrappedHttpRequestImpl request) {
        return request == null ? null : request.getRemoteAddr();
    }

    /** The MIME type for a file name; application/octet-stream when unknown. */
    public static String guessMimeType(String filename) {
        String type = filename == null ? null : URLConnection.guessContentTypeFromName(filename);
        if (type == null && filename != null) {
            String lower = filename.toLowerCase();
            if (lower.endsWith(".js")) {
                type = "application/javascript";
            } else if (lower.endsWith(".css")) {
                type = "text/css";
            } else if (lower.endsWith(".svg")) {
                type = "image/svg+xml";
            } else if (lower.endsWith(".json")) {
                type = "application/json";
            } else if (lower.endsWith(".zip")) {
                type = "application/zip";
            } else if (lower.endsWith(".iso")) {
                type = "application/x-iso9660-image";
            }
        }
        return type != null ? type : DEFAULT_MIME_TYPE;
    }

    private static void prepareHeaders(WrappedHttpResponseImpl response, String filename, String mimeType,
                                       boolean attachment, Long contentLength) {
        response.setContentType(mimeType);
        String name = filename == null ? "download" : filename.replaceAll("[\\r\\n\"\\\\/]", "_");
        String asciiName = name.replaceAll("[^\\x20-\\x7e]", "_");
        String encoded = URLEncoder.encode(name, StandardCharsets.UTF_8).replace("+", "%20");
        response.setHeader("Content-Disposition", (attachment ? "attachment" : "inline")
                + "; filename=\"" + asciiName + "\"; filename*=UTF-8''" + encoded);
        response.setHeader("Cache-Control", "no-cache, no-store, must-revalidate");
        response.setHeader("Pragma", "no-cache");
        response.setDateHeader("Expires", 0);
        response.setHeader("X-Content-Type-Options", "nosniff");
        if (contentLength != null && contentLength >= 0) {
            response.setContentLengthLong(contentLength);
        }
    }
}
