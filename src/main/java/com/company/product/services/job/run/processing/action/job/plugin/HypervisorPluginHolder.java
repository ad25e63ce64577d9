package com.company.product.services.job.run.processing.action.job.plugin;

import com.company.product.api.plugin.features.job.JobService;
import com.company.product.constants.CommonConstants;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Job run state: the plugin job service instance of each hypervisor type the run uses, created
 * once per run and shared by all job objects.
 */
public class HypervisorPluginHolder {

    private final Map<CommonConstants.HvType, JobService> jobServices = new ConcurrentHashMap<>();

    public HypervisorPluginHolder addJobService(CommonConstants.HvType hvType, JobService jobService) {
        jobServices.put(hvType, jobService);
        return this;
    }

    /**
     * @return the job service for the hypervisor type, or null when the run created none
     */
    public JobService getJobService(CommonConstants.HvType hvType) {
        return jobServices.get(hvType);
    }
}
