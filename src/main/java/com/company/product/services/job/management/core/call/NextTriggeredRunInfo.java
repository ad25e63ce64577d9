/*
 * Pairs a job with schedule properties, both set at construction and read through getters.
 */
package com.company.product.services.job.management.core.call;

import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobScheduleProperties;

import lombok.AllArgsConstructor;
import lombok.Getter;

@AllArgsConstructor
@Getter
public class NextTriggeredRunInfo {

    private Job job;
    private JobScheduleProperties jobScheduleProperties;
}
