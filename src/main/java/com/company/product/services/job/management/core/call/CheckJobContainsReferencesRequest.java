package com.company.product.services.job.management.core.call;

import com.company.product.services.job.management.core.model.Job;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * Does one job refer to an item (given by its vid)? The filter says which side of the job is
 * looked at; includeCurrentInfo also looks at the targets the job uses now ("Current" values, which
 * may differ from the edited ones until the next run); includeScheduleInfo also looks at the items
 * that trigger the job's schedules. The callback, when set, hears about the first reference found.
 */
@Data
@Accessors(chain = true)
public class CheckJobContainsReferencesRequest {

    /**
     * Told about the reference that was found.
     */
    @FunctionalInterface
    public interface Callback {
        void referenceFound(Job job, String vid);
    }

    private Job job;

    private String vid;

    private boolean includeCurrentInfo;

    private boolean includeScheduleInfo;

    private Job.FILTER_TYPE filter = Job.FILTER_TYPE.ALL;

    private Callback callback;
}
