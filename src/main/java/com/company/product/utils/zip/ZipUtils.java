package com.company.product.utils.zip;

import com.company.product.services.util.operation.model.Operation;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;
import java.util.Enumeration;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/**
 * Writing and reading zip archives. Entry names use '/' and never start with one. Extraction
 * refuses entries that would land outside the target folder.
 */
public final class ZipUtils {

    /** Handles one entry of an archive; the stream reads that entry only and must not be closed. */
    @FunctionalInterface
    public interface EntryProcessor {
        void process(InputStream stream, ZipEntry entry) throws Exception;
    }

    private ZipUtils() {
    }

    /** A zip stream writing to the file (the folder is created). */
    public static ZipOutputStream create(File zipFile) throws IOException {
        File parent = zipFile.getAbsoluteFile().getParentFile();
        if (parent != null && !parent.isDirectory() && !parent.mkdirs() && !parent.isDirectory()) {
            throw new IOException("cannot create folder " + parent);
        }
        return new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(zipFile)));
    }

    /**
     * Adds a file as pathInZip/nameInZip (the file's own name when nameInZip is null), or a folder's
     * content, recursively, under pathInZip/.
     *
     * @param operation checked for a stop between files (may be null)
     * @param compress  deflate (true) or store (false) the content
     */
    public static void addFileToZip(ZipOutputStream zos, File file, String pathInZip, String nameInZip, Operation operation,
                                    boolean compress) throws IOException {
        assertNotStopped(operation);
        if (file.isDirectory()) {
            File[] children = file.listFiles();
            if (children == null) {
                return;
            }
            String base = join(pathInZip, nameInZip);
            if (children.length == 0 && !base.isEmpty()) {
                putDirectory(zos, base);
            }
            for (File child : children) {
                addFileToZip(zos, child, child.isDirectory() ? join(base, child.getName()) : base, null, operation, compress);
            }
            return;
        }
        String name = join(pathInZip, nameInZip != null ? nameInZip : file.getName());
        ZipEntry entry = new ZipEntry(name);
        entry.setTime(file.lastModified());
        zos.setLevel(compress ? Deflater.DEFAULT_COMPRESSION : Deflater.NO_COMPRESSION);
        zos.putNextEntry(entry);
        try (InputStream in = Files.newInputStream(file.toPath())) {
            copy(in, zos, operation);
        }
        zos.closeEntry();
    }

    /** Adds a text (UTF-8) as the entry pathInZip/fileName. */
    public static void addFileToZip(ZipOutputStream zos, String content, String pathInZip, String fileName, Operation operation)
            throws IOException {
        assertNotStopped(operation);
        zos.setLevel(Deflater.DEFAULT_COMPRESSION);
        zos.putNextEntry(new ZipEntry(join(pathInZip, fileName)));
        zos.write((content == null ? "" : content).getBytes(StandardCharsets.UTF_8));
        zos.closeEntry();
    }

    /**
     * Adds each file under pathInZip/ by its name.
     *
     * @param failOnError with false, a file that cannot be read (for example a log rotated away
     *                    meanwhile) is skipped
     */
    public static void addFilesToZip(ZipOutputStream zos, Collection<File> files, String pathInZip, Operation operation,
                                     boolean compress, boolean failOnError) throws IOException {
        for (File file : files) {
            try {
                addFileToZip(zos, file, pathInZip, null, operation, compress);
            } catch (InterruptedIOException e) {
                throw e;
            } catch (IOException e) {
                if (failOnError) {
                    throw e;
                }
                try {
                    zos.closeEntry();
                } catch (IOException ignored) {
                    // no entry was open
                }
            }
        }
    }

    /** Extracts one entry to the target file (its folder is created). */
    public static void extractFile(ZipFile zipFile, ZipEntry entry, File target) throws IOException {
        if (entry == null) {
            throw new IOException("no such entry in " + zipFile.getName());
        }
        File parent = target.getAbsoluteFile().getParentFile();
        if (parent != null) {
            Files.createDirectories(parent.toPath());
        }
        try (InputStream in = zipFile.getInputStream(entry); OutputStream out = Files.newOutputStream(target.toPath())) {
            in.transferTo(out);
        }
    }

    /** Extracts the entries under the folder dirInZip into the target folder, keeping their sub-folders. */
    public static void extractDirectory(ZipFile zipFile, String dirInZip, File target) throws IOException {
        String prefix = normalize(dirInZip);
        if (!prefix.isEmpty() && !prefix.endsWith("/")) {
            prefix += "/";
        }
        Path root = target.toPath().toAbsolutePath().normalize();
        Files.createDirectories(root);
        Enumeration<? extends ZipEntry> entries = zipFile.entries();
        while (entries.hasMoreElements()) {
            ZipEntry entry = entries.nextElement();
            String name = normalize(entry.getName());
            if (!name.startsWith(prefix) || name.length() == prefix.length()) {
                continue;
            }
            Path out = root.resolve(name.substring(prefix.length())).normalize();
            if (!out.startsWith(root)) {
                throw new IOException("entry outside the target folder: " + entry.getName());
            }
            if (entry.isDirectory()) {
                Files.createDirectories(out);
            } else {
                extractFile(zipFile, entry, out.toFile());
            }
        }
    }

    /** Hands every entry of the archive file, in order, to the processor. */
    public static void processAllEntries(File zip, EntryProcessor processor) throws Exception {
        try (ZipFile zipFile = new ZipFile(zip)) {
            Enumeration<? extends ZipEntry> entries = zipFile.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                try (InputStream in = zipFile.getInputStream(entry)) {
                    processor.process(in, entry);
                }
            }
        }
    }

    private static void putDirectory(ZipOutputStream zos, String path) throws IOException {
        zos.putNextEntry(new ZipEntry(path.endsWith("/") ? path : path + "/"));
        zos.closeEntry();
    }

    private static void copy(InputStream in, OutputStream out, Operation operation) throws IOException {
        byte[] buffer = new byte[64 * 1024];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
            assertNotStopped(operation);
        }
    }

    private static void assertNotStopped(Operation operation) throws InterruptedIOException {
        if (operation != null && operation.isStopped()) {
            throw new InterruptedIOException("stopped: " + operation.getName());
        }
    }

    private static String normalize(String path) {
        if (path == null) {
            return "";
        }
        String p = path.replace('\\', '/');
        while (p.startsWith("/")) {
            p = p.substring(1);
        }
        return p;
    }

    private static String join(String path, String name) {
        String p = normalize(path);
        String n = name == null ? "" : normalize(name);
        if (p.isEmpty()) {
            return n;
        }
        if (n.isEmpty()) {
            return p;
        }
        return (p.endsWith("/") ? p : p + "/") + n;
    }
}
