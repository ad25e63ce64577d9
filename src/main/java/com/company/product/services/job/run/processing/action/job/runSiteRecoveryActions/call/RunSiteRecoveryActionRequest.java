/*
 * Carries the inputs for running a whole site recovery action, not a single item: the job run
 * context, the progress calculator, the action and its execution record, the shared action context
 * and a stop listener. Lombok generates getters and chained setters for all of them.
 */
package com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call;

import com.company.product.services.core.progress.StopListener;
import com.company.product.services.job.management.core.model.SiteRecoveryAction;
import com.company.product.services.job.run.jobRunner.JobRunContext;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.progress.ProgressCalculator;
import com.company.product.services.job.siteRecoveryActionExecution.model.SiteRecoveryActionExecution;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class RunSiteRecoveryActionRequest {

    private JobRunContext jobRunContext;
    private ProgressCalculator progressCalculator;

    private SiteRecoveryAction siteRecoveryActionWithDetails;
    private SiteRecoveryActionExecution siteRecoveryActionExecution;

    private RunSiteRecoveryActionContext actionRunContext;
    private StopListener stopListener;

}
