package com.company.product.api.services.job.summary.dto;

import com.company.product.api.constants.ApiConstants;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

/**
 * Summary of a job: what it is, how its last run went, its objects and the size of what it
 * protects (in KB).
 */
@Data
@NoArgsConstructor
@Accessors(chain = true)
public class JobInfoDto {

    /**
     * State of the last run (the names of JobExecution.STATE).
     */
    public enum STATE {
        CREATED,
        RUNNING,
        STOPPED,
        FAILED,
        SUCCEEDED,
        SKIPPED
    }

    private Long id;
    private String name;
    /** name of Job.TYPE */
    private String type;
    private ApiConstants.HvType hvType;
    private STATE lrState;
    private List<JobObjectInfoDto> objects = new ArrayList<>();
    private long sourcesSize;
    private long sourcesAllocatedSize;
    private int diskCount;
}
