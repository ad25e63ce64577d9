package com.company.product.utils.sevenZip;

import com.company.product.services.core.progress.StopListener;
import org.apache.commons.compress.archivers.sevenz.SevenZArchiveEntry;
import org.apache.commons.compress.archivers.sevenz.SevenZFile;
import org.apache.commons.compress.archivers.sevenz.SevenZOutputFile;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * 7-Zip archives (the transporter and agent packages), read and written with commons-compress (its LZMA
 * codecs come from the XZ for Java library).
 */
public final class SevenZipUtils {

    /** Handles one entry; read its content with archiveFile.getInputStream(entry). */
    @FunctionalInterface
    public interface EntryProcessor {
        void process(SevenZFile archiveFile, SevenZArchiveEntry entry) throws Exception;
    }

    private SevenZipUtils() {
    }

    /** Hands every entry of the archive, in order, to the processor. */
    public static void processAllEntries(File archive, EntryProcessor processor) throws Exception {
        try (SevenZFile sevenZFile = SevenZFile.builder().setFile(archive).get()) {
            for (SevenZArchiveEntry entry : sevenZFile.getEntries()) {
                processor.process(sevenZFile, entry);
            }
        }
    }

    /**
     * Extracts the archive into the folder, checking the stop listener (may be null) between
     * entries. Entries that would land outside the folder are refused.
     */
    public static void extract(File archive, File targetFolder, StopListener stopListener) throws Exception {
        Path root = targetFolder.toPath().toAbsolutePath().normalize();
        Files.createDirectories(root);
        processAllEntries(archive, (sevenZFile, entry) -> {
            if (stopListener != null && stopListener.isStopped()) {
                throw new InterruptedIOException("extraction stopped");
            }
            Path out = root.resolve(entry.getName()).normalize();
            if (!out.startsWith(root)) {
                throw new IOException("entry outside the target folder: " + entry.getName());
            }
            if (entry.isDirectory()) {
                Files.createDirectories(out);
                return;
            }
            Files.createDirectories(out.getParent());
            try (InputStream in = sevenZFile.getInputStream(entry); OutputStream os = Files.newOutputStream(out)) {
                in.transferTo(os);
            }
            if (entry.getHasLastModifiedDate()) {
                out.toFile().setLastModified(entry.getLastModifiedDate().getTime());
            }
        });
    }

    /**
     * Packs the files and folders (recursively, each under its own name) into a 7z archive at targetPath.
     */
    public static void compress(String targetPath, File[] files) throws IOException {
        try (SevenZOutputFile out = new SevenZOutputFile(new File(targetPath))) {
            if (files != null) {
                for (File f : files) {
                    addTo7z(out, f, f.getName());
                }
            }
            out.finish();
        }
    }

    private static void addTo7z(SevenZOutputFile out, File file, String name) throws IOException {
        out.putArchiveEntry(out.createArchiveEntry(file, name));
        if (file.isFile()) {
            out.write(file.toPath());
        }
        out.closeArchiveEntry();
        if (file.isDirectory()) {
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) {
                    addTo7z(out, child, name + "/" + child.getName());
                }
            }
        }
    }
}
