package com.company.product.api.services.job.summary.dto;

import java.util.Map;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

import org.joda.time.DateTime;

/**
 * A job as the job list shows it. Type, hypervisor type, status and last run status carry the
 * names of the model's enums (Job.TYPE, HvType, Job.STATUS, JobExecution.STATE); a job that never
 * ran has no last run.
 */
@Data
@NoArgsConstructor
@Accessors(chain = true)
public class JobBasicInfoDto {

    private Long id;
    private String name;
    private String type;
    private String hvType;
    private Boolean enabled;
    private Boolean licensed;
    private String status;
    private Boolean hasAzurePageBlobRepository;
    private Integer jobPriority;
    private String lastRunStatus;
    private DateTime lastRunDate;
    /** bytes per second of the last run */
    private Long lastRunSpeed;
    /** the job's settings as JobDto.options gives them */
    private Map<String, Object> options;
}
