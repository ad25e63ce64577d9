package com.company.product.api.services.job.summary.dto;

import com.company.product.api.constants.ApiConstants;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

/**
 * One object of a job in a job run report: its source and target and how its last run (and the
 * verification of its copy) went.
 */
@Data
@NoArgsConstructor
@Accessors(chain = true)
public class JobObjectInfoDto {

    private String vid;
    private MappedItemDto source;
    private MappedItemDto target;
    private ApiConstants.JOB_OBJECT_STATE lrState;
    private ApiConstants.VM_VERIFICATION_STATE verificationState;
}
