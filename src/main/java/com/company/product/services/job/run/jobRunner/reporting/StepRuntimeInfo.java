package com.company.product.services.job.run.jobRunner.reporting;

import org.joda.time.DateTime;
import org.joda.time.Duration;

/**
 * Live data copy figures of one execution step, kept by JobRunStatistics while the job runs.
 * Amounts are in bytes, speed in bytes per second, durations in milliseconds.
 */
public class StepRuntimeInfo {

    private DateTime dataCopyStarted;
    private DateTime dataCopyFinished;
    private long totalDataCopied;
    private long totalDataCopiedUncompressed;
    private long totalDataCopiedLastRetry;
    private long totalDataCopiedUncompressedLastRetry;
    private Long bandwidthLimit;
    private boolean dataCopyFinishedFlag;

    /**
     * Takes a data copy report of the step. The totals are those of the whole step; the previous
     * totals are what earlier attempts had already copied, so the difference is the last retry.
     */
    public synchronized void reportDataCopy(DateTime now, boolean finished, Long totalCopied, Long totalCopiedUncompressed,
            Long totalCopiedPrevious, Long totalCopiedUncompressedPrevious) {
        if (dataCopyStarted == null) {
            dataCopyStarted = now;
        }
        long copied = totalCopied == null ? 0L : totalCopied;
        long copiedUncompressed = totalCopiedUncompressed == null ? 0L : totalCopiedUncompressed;
        long previous = totalCopiedPrevious == null ? 0L : totalCopiedPrevious;
        long previousUncompressed = totalCopiedUncompressedPrevious == null ? 0L : totalCopiedUncompressedPrevious;
        totalDataCopied = copied;
        totalDataCopiedUncompressed = copiedUncompressed;
        totalDataCopiedLastRetry = Math.max(0L, copied - previous);
        totalDataCopiedUncompressedLastRetry = Math.max(0L, copiedUncompressed - previousUncompressed);
        if (finished) {
            dataCopyFinished = now;
            dataCopyFinishedFlag = true;
        }
    }

    public synchronized boolean isDataCopyStarted() {
        return dataCopyStarted != null;
    }

    public synchronized boolean isDataCopyFinished() {
        return dataCopyFinishedFlag;
    }

    /**
     * Milliseconds from the first data copy report to the finish report, or to now while copying.
     */
    public synchronized Long getCurrentDataCopyDuration() {
        if (dataCopyStarted == null) {
            return 0L;
        }
        DateTime end = dataCopyFinished != null ? dataCopyFinished : DateTime.now();
        return Math.max(0L, new Duration(dataCopyStarted, end).getMillis());
    }

    /**
     * Average speed of the data copy so far, in bytes per second.
     */
    public synchronized Long getCurrentSpeed() {
        long duration = getCurrentDataCopyDuration();
        if (duration <= 0) {
            return 0L;
        }
        return totalDataCopiedLastRetry * 1000L / duration;
    }

    public synchronized Long getTotalDataCopied() {
        return totalDataCopied;
    }

    public synchronized Long getTotalDataCopiedUncompressed() {
        return totalDataCopiedUncompressed;
    }

    public synchronized Long getTotalDataCopiedLastRetry() {
        return totalDataCopiedLastRetry;
    }

    public synchronized Long getTotalDataCopiedUncompressedLastRetry() {
        return totalDataCopiedUncompressedLastRetry;
    }

    public synchronized Long getBandwidthLimit() {
        return bandwidthLimit;
    }

    public synchronized StepRuntimeInfo setBandwidthLimit(Long bandwidthLimit) {
        this.bandwidthLimit = bandwidthLimit;
        return this;
    }

    public synchronized DateTime getDataCopyStarted() {
        return dataCopyStarted;
    }
}
