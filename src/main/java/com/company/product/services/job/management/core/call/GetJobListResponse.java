package com.company.product.services.job.management.core.call;

import com.company.product.api.services.job.summary.dto.JobBasicInfoDto;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.ToString;

/**
 * A page of the job list and the number of jobs that match in all.
 */
@Getter
@ToString
@AllArgsConstructor
public class GetJobListResponse {

    private final int total;

    private final List<JobBasicInfoDto> data;
}
