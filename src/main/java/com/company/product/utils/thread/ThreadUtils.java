package com.company.product.utils.thread;

import java.io.PrintStream;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.lang.management.MemoryUsage;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

/**
 * Thread and memory dumps for diagnostics (support bundles, debug output, low-memory checks).
 * Durations are rendered by the given function from whole seconds.
 */
public final class ThreadUtils {

    /** The server's own classes; their frames count as "ours" next to the given package text. */
    private static final String OWN_PACKAGE = "com.company.product";

    private ThreadUtils() {
    }

    /** Memory of the JVM; a warning line when the free share of the maximum heap is below the threshold (0..1). */
    public static void dumpSystemInfo(PrintStream out, Float threshold) {
        Runtime runtime = Runtime.getRuntime();
        MemoryMXBean memory = ManagementFactory.getMemoryMXBean();
        MemoryUsage heap = memory.getHeapMemoryUsage();
        MemoryUsage nonHeap = memory.getNonHeapMemoryUsage();
        long max = runtime.maxMemory();
        long free = max - (runtime.totalMemory() - runtime.freeMemory());
        out.println("Processors: " + runtime.availableProcessors());
        out.println("Heap: used " + mb(heap.getUsed()) + ", committed " + mb(heap.getCommitted()) + ", max " + mb(heap.getMax()));
        out.println("Non-heap: used " + mb(nonHeap.getUsed()) + ", committed " + mb(nonHeap.getCommitted()));
        out.println("Free of maximum heap: " + mb(free) + String.format(Locale.ENGLISH, " (%.1f%%)", free * 100d / max));
        if (threshold != null && free < max * threshold) {
            out.println(String.format(Locale.ENGLISH, "WARNING: free memory is below %.0f%% of the maximum heap", threshold * 100f));
        }
        out.println("Threads: " + ManagementFactory.getThreadMXBean().getThreadCount()
                + " (peak " + ManagementFactory.getThreadMXBean().getPeakThreadCount() + ")");
    }

    /**
     * Every thread, busiest first, with its CPU time and stack; only those that used more than
     * overCpuTime seconds of CPU and, when filterByText is set, whose name or stack contains it.
     */
    public static void prettyDumpThreads(PrintStream out, Function<Long, String> durationRenderer, long overCpuTime, String filterByText) {
        ThreadMXBean bean = ManagementFactory.getThreadMXBean();
        ThreadInfo[] infos = bean.dumpAllThreads(bean.isObjectMonitorUsageSupported(), bean.isSynchronizerUsageSupported());
        long[] cpu = new long[infos.length];
        Integer[] order = new Integer[infos.length];
        for (int i = 0; i < infos.length; i++) {
            order[i] = i;
            cpu[i] = cpuSeconds(bean, infos[i].getThreadId());
        }
        Arrays.sort(order, Comparator.comparingLong((Integer i) -> cpu[i]).reversed());
        int shown = 0;
        for (int i : order) {
            ThreadInfo info = infos[i];
            if (cpu[i] < overCpuTime) {
                continue;
            }
            if (filterByText != null && !filterByText.isBlank() && !matches(info, filterByText)) {
                continue;
            }
            printThread(out, info, cpu[i] >= 0 ? durationRenderer.apply(cpu[i]) : "n/a", null);
            shown++;
        }
        out.println(shown + " of " + infos.length + " threads shown");
    }

    /**
     * The threads that are running (RUNNABLE) code of the given package (or of the server itself),
     * with their stacks, under a heading with the date.
     */
    public static void dumpStackForRunningThreads(PrintStream out, String packageText, Function<Long, String> durationRenderer, String date) {
        ThreadMXBean bean = ManagementFactory.getThreadMXBean();
        out.println("Running threads at " + date);
        for (ThreadInfo info : bean.dumpAllThreads(false, false)) {
            if (info.getThreadState() == Thread.State.RUNNABLE && hasOwnFrame(info, packageText)) {
                long cpu = cpuSeconds(bean, info.getThreadId());
                printThread(out, info, cpu >= 0 ? durationRenderer.apply(cpu) : "n/a", packageText);
            }
        }
    }

    /** All threads with their full stacks and locks, under a heading with the date; own frames are marked with '*'. */
    public static void dumpStack(PrintStream out, String packageText, Function<Long, String> durationRenderer, String date) {
        ThreadMXBean bean = ManagementFactory.getThreadMXBean();
        out.println("Thread dump at " + date);
        ThreadInfo[] infos = bean.dumpAllThreads(bean.isObjectMonitorUsageSupported(), bean.isSynchronizerUsageSupported());
        for (ThreadInfo info : infos) {
            long cpu = cpuSeconds(bean, info.getThreadId());
            printThread(out, info, cpu >= 0 ? durationRenderer.apply(cpu) : "n/a", packageText);
        }
        long[] deadlocked = bean.findDeadlockedThreads();
        if (deadlocked != null && deadlocked.length > 0) {
            out.println("DEADLOCKED threads: " + Arrays.toString(deadlocked));
        }
        out.flush();
    }

    private static void printThread(PrintStream out, ThreadInfo info, String cpu, String packageText) {
        out.println("\"" + info.getThreadName() + "\" id=" + info.getThreadId() + " " + info.getThreadState() + " cpu=" + cpu
                + (info.getLockName() != null ? " waiting on " + info.getLockName() : "")
                + (info.getLockOwnerName() != null ? " owned by \"" + info.getLockOwnerName() + "\"" : ""));
        for (StackTraceElement frame : info.getStackTrace()) {
            boolean own = packageText != null && isOwnFrame(frame, packageText);
            out.println((own ? "  * at " : "    at ") + frame);
        }
        out.println();
    }

    private static boolean hasOwnFrame(ThreadInfo info, String packageText) {
        for (StackTraceElement frame : info.getStackTrace()) {
            if (isOwnFrame(frame, packageText)) {
                return true;
            }
        }
        return false;
    }

    private static boolean isOwnFrame(StackTraceElement frame, String packageText) {
        String c = frame.getClassName();
        return c.startsWith(OWN_PACKAGE) || (packageText != null && c.contains(packageText));
    }

    private static boolean matches(ThreadInfo info, String text) {
        if (info.getThreadName().contains(text)) {
            return true;
        }
        for (StackTraceElement frame : info.getStackTrace()) {
            if (frame.toString().contains(text)) {
                return true;
            }
        }
        return false;
    }

    private static long cpuSeconds(ThreadMXBean bean, long threadId) {
        if (!bean.isThreadCpuTimeSupported()) {
            return -1L;
        }
        long nanos = bean.getThreadCpuTime(threadId);
        return nanos < 0 ? -1L : TimeUnit.NANOSECONDS.toSeconds(nanos);
    }

    private static String mb(long bytes) {
        return bytes < 0 ? "n/a" : (bytes / (1024L * 1024L)) + " MB";
    }
}
