package com.company.product.services.job.run.processing.action.jobObject.dataCopy.call;

import com.company.product.api.plugin.features.job.JobService;
import com.company.product.api.plugin.features.job.call.ExecuteJobRequest;
import com.company.product.services.job.run.jobRunner.JobObjectRunContext;
import com.company.product.services.job.run.processing.action.job.createExecutionSteps.SourceObjectInfo;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * One data copy call of a job object: the prepared plugin job request and the plugin's job service
 * that runs it.
 */
@Getter
@Setter
@Accessors(chain = true)
public class RunDataCopyRequest {
    private SourceObjectInfo srcInfo;
    private ExecuteJobRequest pluginRequest;
    private JobService pluginJobService;
    private JobObjectRunContext context;
}
