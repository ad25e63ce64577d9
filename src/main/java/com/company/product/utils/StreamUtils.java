package com.company.product.utils;

import com.company.product.services.core.progress.StopListener;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;

/**
 * Stream helpers and access to resources shipped with the server (class path) or dropped into
 * the "upload" folder of the installation.
 */
public final class StreamUtils {

    private static final int BUFFER_SIZE = 64 * 1024;

    /** Folder of the installation where resources sent to remote hosts may be overridden. */
    public static final String UPLOAD_RESOURCE_FOLDER = "upload";

    private StreamUtils() {
    }

    /**
     * A class path resource; a leading '/' is allowed. A resource that does not exist throws an
     * UncheckedIOException (its cause a FileNotFoundException).
     */
    public static InputStream getResourceAsStream(String path) {
        String name = path.startsWith("/") ? path.substring(1) : path;
        ClassLoader cl = Thread.currentThread().getContextClassLoader();
        InputStream in = cl != null ? cl.getResourceAsStream(name) : null;
        if (in == null) {
            in = StreamUtils.class.getClassLoader().getResourceAsStream(name);
        }
        if (in == null) {
            throw new UncheckedIOException(new FileNotFoundException("resource not found: " + path));
        }
        return in;
    }

    /**
     * A resource to upload to a remote host: the file under the upload folder of the installation
     * when present, else the class path resource of that path.
     */
    public static InputStream getUploadResourceStream(String resourcePath) throws IOException {
        File file = new File(UPLOAD_RESOURCE_FOLDER, resourcePath.startsWith("/") ? resourcePath.substring(1) : resourcePath);
        if (file.isFile()) {
            return new FileInputStream(file);
        }
        return getResourceAsStream(resourcePath);
    }

    /** A class path resource as UTF-8 text. */
    public static String readResourceAsString(String path) throws IOException {
        try (InputStream in = getResourceAsStream(path)) {
            return readStream(in);
        }
    }

    /** The rest of the stream as UTF-8 text; the stream stays open. */
    public static String readStream(InputStream in) throws IOException {
        Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8);
        StringWriter writer = new StringWriter();
        reader.transferTo(writer);
        return writer.toString();
    }

    /** Copies the rest of the input to the output; neither is closed. Returns the bytes copied. */
    public static long copyStream(InputStream in, OutputStream out) throws IOException {
        return copyStream(in, out, null);
    }

    /**
     * Copies the rest of the input to the output, checking the stop listener between blocks; a stop
     * ends the copy with an IOException. Neither stream is closed. Returns the bytes copied.
     */
    public static long copyStream(InputStream in, OutputStream out, StopListener stopListener) throws IOException {
        byte[] buffer = new byte[BUFFER_SIZE];
        long total = 0;
        int n;
        while ((n = in.read(buffer)) != -1) {
            if (stopListener != null && stopListener.isStopped()) {
                throw new IOException("copy stopped");
            }
            out.write(buffer, 0, n);
            total += n;
        }
        out.flush();
        return total;
    }
}
