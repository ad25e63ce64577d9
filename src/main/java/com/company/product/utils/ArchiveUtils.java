package com.company.product.utils;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.GZIPInputStream;

/**
 * Reading single entries out of .tar.gz archives (local or downloaded on the fly).
 */
public final class ArchiveUtils {

    /** Largest entry read into a string. */
    private static final int MAX_ENTRY_BYTES = 1024 * 1024;

    private ArchiveUtils() {
    }

    /** The UTF-8 text of the named entry (trimmed if asked); null when the archive has no such entry. */
    public static String extractTarGzEntryContentAsString(File archive, String entryName, boolean trim) throws IOException {
        try (InputStream in = Files.newInputStream(archive.toPath())) {
            return readEntry(in, entryName, trim);
        }
    }

    /** As {@link #extractTarGzEntryContentAsString(File, String, boolean)}, streaming the archive from a URL. */
    public static String extractTarGzEntryContentAsString(URL archive, String entryName, boolean trim) throws IOException {
        try (InputStream in = archive.openStream()) {
            return readEntry(in, entryName, trim);
        }
    }

    private static String readEntry(InputStream raw, String entryName, boolean trim) throws IOException {
        String wanted = stripDotSlash(entryName);
        try (TarArchiveInputStream tar = new TarArchiveInputStream(new GZIPInputStream(new BufferedInputStream(raw)))) {
            TarArchiveEntry entry;
            while ((entry = tar.getNextEntry()) != null) {
                if (!entry.isDirectory() && stripDotSlash(entry.getName()).equals(wanted)) {
                    byte[] data = tar.readNBytes(MAX_ENTRY_BYTES);
                    String text = new String(data, StandardCharsets.UTF_8);
                    return trim ? text.trim() : text;
                }
            }
        }
        return null;
    }

    private static String stripDotSlash(String name) {
        String n = name.replace('\\', '/');
        while (n.startsWith("./")) {
            n = n.substring(2);
        }
        while (n.startsWith("/")) {
            n = n.substring(1);
        }
        return n;
    }
}
