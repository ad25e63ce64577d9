package com.company.product.services.job.summary.facade.dto;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

import org.joda.time.DateTime;

/**
 * Speed of one successful run of a job: the job, the run's speed in bits per second and when it
 * was observed.
 */
@Data
@NoArgsConstructor
@Accessors(chain = true)
public class JobSpeedInfoDto {

    private Long jobId;
    private String jobName;
    private long speed;
    private DateTime date;
}
