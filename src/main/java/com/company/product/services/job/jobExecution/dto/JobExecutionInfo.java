/*
 * Holds one job's execution snapshot: its state, dates, the job itself, and separate counters for
 * running, stopped, failed, successful and skipped outcomes, with getters and setters generated by
 * Lombok.
 */
package com.company.product.services.job.jobExecution.dto;

import com.company.product.services.job.jobExecution.model.JobExecution;
import com.company.product.services.job.management.core.model.Job;

import lombok.Getter;
import lombok.Setter;

import org.joda.time.DateTime;

@Setter
@Getter
public class JobExecutionInfo {
    public static long ROOT_GROUP = -1L;

    private DateTime date;
    private JobExecution.STATE state;
    private int totalAvailableJob;
    private long count;
    private long runningCount;
    private long stopCount;
    private long failCount;
    private long successCount;
    private long skippedCount;
    private Job job;
    private DateTime started;
}
