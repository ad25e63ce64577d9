package com.company.product.services.job.management.core.call;

import com.company.product.services.job.management.core.model.Job;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * Whether a job can be removed: it can when no other job depends on it.
 */
@Data
@Accessors(chain = true)
public class CanRemoveJobResponse {

    /** vids of the checked items that other jobs use */
    private List<String> blockingVidList = new ArrayList<>();

    /** the jobs that use them */
    private List<Job> blockingJobs = new ArrayList<>();

    /** true when every checked item is in use */
    private boolean allAreBlocking;

    public boolean canRemove() {
        return blockingJobs == null || blockingJobs.isEmpty();
    }
}
