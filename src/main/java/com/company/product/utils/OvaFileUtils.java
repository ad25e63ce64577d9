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
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * OVA packages: a tar archive whose first entry is the OVF descriptor (XML), followed by the
 * manifest and the disks.
 */
public final class OvaFileUtils {

    /** Largest descriptor read. */
    private static final int MAX_DESCRIPTOR_BYTES = 4 * 1024 * 1024;
    private static final Pattern FULL_VERSION = Pattern.compile("<(?:\\w+:)?FullVersion>\\s*([^<]+?)\\s*</(?:\\w+:)?FullVersion>");
    private static final Pattern VERSION = Pattern.compile("<(?:\\w+:)?Version>\\s*([^<]+?)\\s*</(?:\\w+:)?Version>");

    private OvaFileUtils() {
    }

    /** The OVF descriptor of a local OVA; null when the file is not an OVA. */
    public static String readOvfDescriptor(File ova) {
        if (ova == null || !ova.isFile()) {
            return null;
        }
        try (InputStream in = Files.newInputStream(ova.toPath())) {
            return readDescriptor(in);
        } catch (IOException e) {
            return null;
        }
    }

    /** The OVF descriptor of an OVA at a URL, reading only the start of it; null on failure. */
    public static String readOvfDescriptor(String url) {
        if (url == null) {
            return null;
        }
        try (InputStream in = new URL(url).openStream()) {
            return readDescriptor(in);
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    /** The product version the descriptor states (ProductSection FullVersion, else Version); null if none. */
    public static String readOvfVersion(String descriptor) {
        if (descriptor == null) {
            return null;
        }
        Matcher m = FULL_VERSION.matcher(descriptor);
        if (m.find()) {
            return m.group(1);
        }
        m = VERSION.matcher(descriptor);
        return m.find() ? m.group(1) : null;
    }

    /**
     * Whether the file is a complete OVA: a readable tar whose first entry is an .ovf descriptor
     * and whose entries can all be read to their end.
     */
    public static boolean isValid(File ova) {
        try (TarArchiveInputStream tar = new TarArchiveInputStream(new BufferedInputStream(Files.newInputStream(ova.toPath())))) {
            TarArchiveEntry first = tar.getNextEntry();
            if (first == null || !first.getName().toLowerCase().endsWith(".ovf")) {
                return false;
            }
            byte[] buffer = new byte[64 * 1024];
            TarArchiveEntry entry = first;
            while (entry != null) {
                long remaining = entry.getSize();
                int n;
                while ((n = tar.read(buffer)) != -1) {
                    remaining -= n;
                }
                if (remaining != 0) {
                    return false;
                }
                entry = tar.getNextEntry();
            }
            return true;
        } catch (IOException | RuntimeException e) {
            return false;
        }
    }

    private static String readDescriptor(InputStream raw) throws IOException {
        TarArchiveInputStream tar = new TarArchiveInputStream(new BufferedInputStream(raw));
        TarArchiveEntry entry = tar.getNextEntry();
        while (entry != null) {
            if (entry.getName().toLowerCase().endsWith(".ovf")) {
                return new String(tar.readNBytes(MAX_DESCRIPTOR_BYTES), StandardCharsets.UTF_8);
            }
            entry = tar.getNextEntry();
        }
        return null;
    }
}
