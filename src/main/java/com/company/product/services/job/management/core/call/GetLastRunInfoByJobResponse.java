/*
 * Reports the schedule a job last ran under and the savepoint retention that run used: either the
 * job's own setting or a custom count and type.
 */
package com.company.product.services.job.management.core.call;

import com.company.product.services.job.management.core.scheduling.JobScheduleConstants;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Accessors(chain = true)
@Getter
@Setter
public class GetLastRunInfoByJobResponse {

    private Long lastRunScheduleId;
    private boolean lastRunUseJobRetentionSetting;
    private Integer lastRunCustomKeepSavepointCount;
    private JobScheduleConstants.CustomKeepSavepointType lastRunCustomKeepSavepointType;
}
