/*
 * Holds the details recorded when a scheduled job run is skipped: the account, the run type, the
 * custom savepoint keep settings and the schedule id.
 */
package com.company.product.services.job.management.core.events.dto;

import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.job.management.core.scheduling.JobScheduleConstants;
import com.company.product.services.job.run.jobRunner.thread.tasks.JobRunTask;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.experimental.Accessors;

/**
 * Lombok generates accessors, equals, hashCode and toString, plus a constructor taking all five
 * fields in declaration order. Its chained setters return this.
 */
@Data
@AllArgsConstructor
@Accessors(chain = true)
public class SkippedJobRunEventInfo {
    private BasicAccountInfo accountInfo;
    private JobRunTask.RUN_TYPE runType;
    private Integer customKeepSavepointCount;
    private JobScheduleConstants.CustomKeepSavepointType customKeepSavepointType;
    private Long jobScheduleId;
}
