package com.company.product.services.job.run.jobRunner.reporting;

import com.company.product.services.util.logging.Alerter;
import com.company.product.utils.DatetimeUtils;

import org.joda.time.DateTime;

/**
 * Wraps the listener of a job object whose data copy runs as several child data copies (one per
 * savepoint recovered from tape). The step sees one data copy: the figures of the finished
 * children are added to those of the running child, and the data copy is reported finished only
 * by finishDataCopy after the last child.
 */
public class AggregatedJobObjectRunListener extends JobObjectRunListener {

    private final Alerter alerter;
    private final int childCount;
    private int finishedChildren;
    private long finishedCopied;
    private long finishedCopiedUncompressed;
    private long finishedCopiedPrevious;
    private long finishedCopiedUncompressedPrevious;
    private long currentCopied;
    private long currentCopiedUncompressed;
    private long currentCopiedPrevious;
    private long currentCopiedUncompressedPrevious;
    private boolean finished;
    /** when the running child ended; its final report, which follows, carries the same time */
    private DateTime childFinished;

    public AggregatedJobObjectRunListener(Alerter alerter, JobObjectRunListener parent, int childCount) {
        super(parent);
        this.alerter = alerter;
        this.childCount = childCount;
    }

    @Override
    public AggregatedJobObjectRunListener setProgressListener(com.company.product.services.core.progress.ProgressListener progressListener) {
        super.setProgressListener(progressListener);
        return this;
    }

    @Override
    public synchronized void reportObjectDataCopy(DateTime now, boolean dataCopyFinished, Long totalCopied, Long totalCopiedUncompressed,
            Long totalCopiedPrevious, Long totalCopiedUncompressedPrevious, boolean incompleteSavepoint) {
        addEndedChild(now);
        currentCopied = value(totalCopied);
        currentCopiedUncompressed = value(totalCopiedUncompressed);
        currentCopiedPrevious = value(totalCopiedPrevious);
        currentCopiedUncompressedPrevious = value(totalCopiedUncompressedPrevious);
        // A child's finish is not the step's finish; that one comes from finishDataCopy.
        super.reportObjectDataCopy(now, false, finishedCopied + currentCopied, finishedCopiedUncompressed + currentCopiedUncompressed,
                finishedCopiedPrevious + currentCopiedPrevious, finishedCopiedUncompressedPrevious + currentCopiedUncompressedPrevious,
                incompleteSavepoint);
    }

    /**
     * The running child ended: its figures, with those of its final report that comes next, become part of the
     * finished sum at the next report of another time.
     */
    @Override
    public synchronized void processChildDataCopyFinish(DateTime now) {
        finishedChildren++;
        addEndedChild(now);
        childFinished = now;
        alerter.info("aggregated data copy: child data copy " + finishedChildren + " of " + childCount + " finished");
    }

    private void addEndedChild(DateTime now) {
        if (childFinished == null || childFinished.equals(now)) {
            return;
        }
        childFinished = null;
        finishedCopied += currentCopied;
        finishedCopiedUncompressed += currentCopiedUncompressed;
        finishedCopiedPrevious += currentCopiedPrevious;
        finishedCopiedUncompressedPrevious += currentCopiedUncompressedPrevious;
        currentCopied = 0;
        currentCopiedUncompressed = 0;
        currentCopiedPrevious = 0;
        currentCopiedUncompressedPrevious = 0;
    }

    /**
     * Reports the step's data copy as finished with the sum of all children. Only the first call
     * reports.
     */
    public synchronized void finishDataCopy() {
        if (finished) {
            return;
        }
        finished = true;
        super.reportObjectDataCopy(DatetimeUtils.getCurrentDatetime(), true, finishedCopied + currentCopied,
                finishedCopiedUncompressed + currentCopiedUncompressed, finishedCopiedPrevious + currentCopiedPrevious,
                finishedCopiedUncompressedPrevious + currentCopiedUncompressedPrevious, false);
    }

    /**
     * No child copied data (all were skipped): the step keeps no data copy figures.
     */
    public synchronized void skipStepDataCopy() {
        finished = true;
        alerter.info("aggregated data copy: all " + childCount + " child data copies skipped");
    }

    private static long value(Long value) {
        return value == null ? 0L : value;
    }
}
