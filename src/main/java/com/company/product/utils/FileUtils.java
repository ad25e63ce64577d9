package com.company.product.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

/**
 * File helpers of the server (general ones come from commons-io).
 */
public final class FileUtils {

    private FileUtils() {
    }

    /** A file found by {@link #listFiles}: either a file on disk or an entry of a jar on the class path. */
    public static final class ResultingFile {
        private final String absPath;
        private final String localPath;

        public ResultingFile(String absPath, String localPath) {
            this.absPath = absPath;
            this.localPath = localPath;
        }

        /** Absolute path on disk; null for a jar entry. */
        public String getAbsPath() {
            return absPath;
        }

        /** Class path resource name of a jar entry; null for a file on disk. */
        public String getLocalPath() {
            return localPath;
        }

        @Override
        public String toString() {
            return localPath != null ? localPath : absPath;
        }
    }

    /**
     * The files of a directory given by URL (a "file:" folder or a folder inside a jar) whose
     * names the filter accepts, sorted by name. Null URL gives an empty list.
     */
    public static List<ResultingFile> listFiles(URL dirUrl, FilenameFilter filter, boolean recursive) throws IOException {
        List<ResultingFile> result = new ArrayList<>();
        if (dirUrl == null) {
            return result;
        }
        if ("file".equals(dirUrl.getProtocol())) {
            File dir;
            try {
                dir = new File(dirUrl.toURI());
            } catch (URISyntaxException e) {
                dir = new File(dirUrl.getPath());
            }
            collectFiles(dir, filter, recursive, result);
        } else if ("jar".equals(dirUrl.getProtocol())) {
            URLConnection connection = dirUrl.openConnection();
            JarURLConnection jarConnection = (JarURLConnection) connection;
            String prefix = jarConnection.getEntryName() == null ? "" : jarConnection.getEntryName();
            if (!prefix.isEmpty() && !prefix.endsWith("/")) {
                prefix += "/";
            }
            File jarFile;
            try {
                jarFile = new File(jarConnection.getJarFileURL().toURI());
            } catch (URISyntaxException e) {
                jarFile = new File(jarConnection.getJarFileURL().getPath());
            }
            try (JarFile jar = new JarFile(jarFile)) {
                Enumeration<JarEntry> entries = jar.entries();
                while (entries.hasMoreElements()) {
                    JarEntry entry = entries.nextElement();
                    String name = entry.getName();
                    if (entry.isDirectory() || !name.startsWith(prefix)) {
                        continue;
                    }
                    String rest = name.substring(prefix.length());
                    if (!recursive && rest.contains("/")) {
                        continue;
                    }
                    String simpleName = rest.substring(rest.lastIndexOf('/') + 1);
                    if (filter == null || filter.accept(null, simpleName)) {
                        result.add(new ResultingFile(null, name));
                    }
                }
            }
            result.sort((a, b) -> a.getLocalPath().compareTo(b.getLocalPath()));
        }
        return result;
    }

    private static void collectFiles(File dir, FilenameFilter filter, boolean recursive, List<ResultingFile> result) {
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        java.util.Arrays.sort(files);
        for (File f : files) {
            if (f.isDirectory()) {
                if (recursive) {
                    collectFiles(f, filter, true, result);
                }
            } else if (filter == null || filter.accept(dir, f.getName())) {
                result.add(new ResultingFile(f.getAbsolutePath(), null));
            }
        }
    }

    /** The last element of a Windows or Unix path ("C:\a\b.bak" gives "b.bak"). */
    public static String getFilename(String path) {
        if (path == null) {
            return null;
        }
        int i = Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\'));
        return path.substring(i + 1);
    }

    /** Copies a file through NIO channels, replacing the target; the target's folder is created. */
    public static void copyFileWithNio(File source, File target) throws IOException {
        File parent = target.getAbsoluteFile().getParentFile();
        if (parent != null && !parent.exists() && !parent.mkdirs() && !parent.exists()) {
            throw new IOException("cannot create folder " + parent);
        }
        try (FileChannel in = FileChannel.open(source.toPath());
             FileChannel out = FileChannel.open(target.toPath(), java.nio.file.StandardOpenOption.CREATE,
                     java.nio.file.StandardOpenOption.WRITE, java.nio.file.StandardOpenOption.TRUNCATE_EXISTING)) {
            long size = in.size();
            long position = 0;
            while (position < size) {
                position += in.transferTo(position, size - position, out);
            }
        }
    }

    /**
     * Copies a file through NIO and, should the channel copy fail (some file systems refuse it),
     * through plain streams.
     */
    public static void copyFileWithNioAndOldIo(File source, File target) throws IOException {
        try {
            copyFileWithNio(source, target);
        } catch (IOException nioFailure) {
            try (InputStream in = new FileInputStream(source); OutputStream out = new FileOutputStream(target)) {
                in.transferTo(out);
            } catch (IOException ioFailure) {
                ioFailure.addSuppressed(nioFailure);
                throw ioFailure;
            }
        }
        Files.setLastModifiedTime(target.toPath(), Files.getLastModifiedTime(source.toPath()));
    }

    /** Deletes the files (and folders with their content); missing ones are skipped, failures ignored. */
    public static void deleteFiles(Collection<File> files) {
        if (files == null) {
            return;
        }
        for (File f : files) {
            if (f != null) {
                org.apache.commons.io.FileUtils.deleteQuietly(f);
            }
        }
    }

}
