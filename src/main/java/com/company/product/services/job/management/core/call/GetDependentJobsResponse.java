package com.company.product.services.job.management.core.call;

import com.company.product.services.job.management.core.model.Job;

import java.util.ArrayList;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

/**
 * The jobs that depend on the requested items, and which of the items are in use by at least one
 * of them. Both lists are never null.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
@Accessors(chain = true)
public class GetDependentJobsResponse {

    private List<Job> blockingJobs = new ArrayList<>();

    private List<String> blockingVidList = new ArrayList<>();

    public static GetDependentJobsResponse empty() {
        return new GetDependentJobsResponse();
    }
}
