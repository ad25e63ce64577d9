package com.company.product.services.job.run.jobRunner.reporting;

import org.joda.time.DateTime;

/**
 * A point-in-time data copy figure of a running job: totals copied so far and the average speed.
 * JobRunStatistics keeps one per data copy report while the job runs; the persisted counterpart
 * is jobStatistics.model.JobDataCopyReport.
 */
public class JobDataCopyReport {

    private final DateTime reportTime;
    private final long totalTransferredData;
    private final long totalTransferredDataUncompressed;
    private final long averageSpeed;

    public JobDataCopyReport(DateTime reportTime, long totalTransferredData, long totalTransferredDataUncompressed, long averageSpeed) {
        this.reportTime = reportTime;
        this.totalTransferredData = totalTransferredData;
        this.totalTransferredDataUncompressed = totalTransferredDataUncompressed;
        this.averageSpeed = averageSpeed;
    }

    public DateTime getReportTime() {
        return reportTime;
    }

    public long getTotalTransferredData() {
        return totalTransferredData;
    }

    public long getTotalTransferredDataUncompressed() {
        return totalTransferredDataUncompressed;
    }

    public long getAverageSpeed() {
        return averageSpeed;
    }
}
