package com.company.product.utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * The operating system the server runs on, and running local commands.
 */
public final class OsUtils {

    /** Kinds of host the server can be installed on. */
    public enum LocalHostType {
        WINDOWS, LINUX, SYNOLOGY, NETGEAR, OTHER
    }

    /** Exit code and output of a finished command. */
    public static final class ExecuteCmdResponse {
        private final int exitCode;
        private final String stdOut;

        public ExecuteCmdResponse(int exitCode, String stdOut) {
            this.exitCode = exitCode;
            this.stdOut = stdOut;
        }

        public int getExitCode() {
            return exitCode;
        }

        /** Standard output and standard error, merged. */
        public String getStdOut() {
            return stdOut;
        }
    }

    private static final String OS_NAME = System.getProperty("os.name", "");

    private OsUtils() {
    }

    public static String getOsName() {
        return OS_NAME + " " + System.getProperty("os.version", "") + " (" + System.getProperty("os.arch", "") + ")";
    }

    public static boolean isWindows() {
        return OS_NAME.toLowerCase(Locale.ROOT).startsWith("windows");
    }

    public static boolean isLinux() {
        return OS_NAME.toLowerCase(Locale.ROOT).contains("linux");
    }

    /** Linux, BSD, macOS, AIX, Solaris... anything but Windows. */
    public static boolean isUnix() {
        String os = OS_NAME.toLowerCase(Locale.ROOT);
        return os.contains("nix") || os.contains("nux") || os.contains("aix") || os.contains("bsd")
                || os.contains("sunos") || os.contains("mac");
    }

    /** A Synology NAS (DSM keeps its settings in /etc/synoinfo.conf). */
    public static boolean isSynology() {
        return isLinux() && new File("/etc/synoinfo.conf").exists();
    }

    /** A NETGEAR ReadyNAS (ReadyNAS OS names itself in /etc/os-release or has /etc/frontview). */
    public static boolean isNetGear() {
        if (!isLinux()) {
            return false;
        }
        if (new File("/etc/frontview").isDirectory()) {
            return true;
        }
        try {
            Path osRelease = Path.of("/etc/os-release");
            return Files.isReadable(osRelease)
                    && Files.readString(osRelease).toLowerCase(Locale.ROOT).contains("readynas");
        } catch (IOException e) {
            return false;
        }
    }

    public static LocalHostType detectLocalHostType() {
        if (isWindows()) {
            return LocalHostType.WINDOWS;
        }
        if (isSynology()) {
            return LocalHostType.SYNOLOGY;
        }
        if (isNetGear()) {
            return LocalHostType.NETGEAR;
        }
        return isLinux() ? LocalHostType.LINUX : LocalHostType.OTHER;
    }

    /** Runs a program with arguments (no shell) and waits for it. */
    public static ExecuteCmdResponse executeCmd(String... commandAndArguments) throws IOException, InterruptedException {
        Process process = new ProcessBuilder(commandAndArguments).redirectErrorStream(true).start();
        process.getOutputStream().close();
        String output = readAll(process.getInputStream());
        int exitCode = process.waitFor();
        return new ExecuteCmdResponse(exitCode, output);
    }

    /**
     * Runs a command line (through "sh -c" on Unix; on Windows split at spaces, so use "cmd /c ..."
     * for built-ins) and returns its output. With mergeErrorOutput, standard error is included.
     * A non-zero exit code throws.
     */
    public static String execReadToString(String command, boolean mergeErrorOutput) throws IOException, InterruptedException {
        return execReadToString(command, mergeErrorOutput, 0L);
    }

    /** As {@link #execReadToString(String, boolean)}, killing the command after timeoutMs (0: no limit). */
    public static String execReadToString(String command, boolean mergeErrorOutput, long timeoutMs)
            throws IOException, InterruptedException {
        List<String> cmd = new ArrayList<>();
        if (isWindows()) {
            cmd.addAll(Arrays.asList(command.trim().split("\\s+")));
        } else {
            cmd.add("sh");
            cmd.add("-c");
            cmd.add(command);
        }
        ProcessBuilder builder = new ProcessBuilder(cmd).redirectErrorStream(mergeErrorOutput);
        if (!mergeErrorOutput) {
            builder.redirectError(ProcessBuilder.Redirect.DISCARD);
        }
        Process process = builder.start();
        process.getOutputStream().close();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Thread reader = new Thread(() -> {
            try (InputStream in = process.getInputStream()) {
                in.transferTo(out);
            } catch (IOException ignored) {
                // the process was killed
            }
        }, "exec-reader");
        reader.setDaemon(true);
        reader.start();
        boolean finished;
        if (timeoutMs > 0) {
            finished = process.waitFor(timeoutMs, TimeUnit.MILLISECONDS);
        } else {
            process.waitFor();
            finished = true;
        }
        if (!finished) {
            process.destroyForcibly();
            throw new IOException("command timed out after " + timeoutMs + " ms: " + command);
        }
        reader.join(1000L);
        if (process.exitValue() != 0) {
            throw new IOException("command failed with exit code " + process.exitValue() + ": " + command);
        }
        return out.toString(StandardCharsets.UTF_8);
    }

    private static String readAll(InputStream in) throws IOException {
        try (InputStream is = in) {
            return new String(is.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
