package com.company.product.utils.sevenZip;

import com.company.product.services.core.progress.StopListener;
import org.apache.commons.compress.archivers.sevenz.SevenZArchiveEntry;
import org.apache.commons.compress.archivers.sevenz.SevenZFile;
import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.GZIPOutputStream;

/**
 * 7-Zip archives (the transporter and agent packages), read with commons-compress; and packing
 * files as .tar.gz. (Reading LZMA-compressed 7z content needs the XZ for Java library at run time.)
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
     * Packs the files and folders (recursively, each under its own name) into a gzip-compressed tar
     * archive at targetPath. Executable files keep their executable mode.
     */
    public static void compress(String targetPath, File[] files) throws IOException {
        try (OutputStream fos = Files.newOutputStream(Path.of(targetPath));
             GZIPOutputStream gz = new GZIPOutputStream(new BufferedOutputStream(fos));
             TarArchiveOutputStream tar = new TarArchiveOutputStream(gz)) {
            tar.setLongFileMode(TarArchiveOutputStream.LONGFILE_POSIX);
            tar.setBigNumberMode(TarArchiveOutputStream.BIGNUMBER_POSIX);
            if (files != null) {
                for (File f : files) {
                    addToTar(tar, f, f.getName());
                }
            }
            tar.finish();
        }
    }

    private static void addToTar(TarArchiveOutputStream tar, File file, String name) throws IOException {
        TarArchiveEntry entry = new TarArchiveEntry(file, name);
        if (file.isFile() && file.canExecute()) {
            entry.setMode(0100755);
        }
        tar.putArchiveEntry(entry);
        if (file.isFile()) {
            try (InputStream in = Files.newInputStream(file.toPath())) {
                in.transferTo(tar);
            }
        }
        tar.closeArchiveEntry();
        if (file.isDirectory()) {
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) {
                    addToTar(tar, child, name + "/" + child.getName());
                }
            }
        }
    }
}
