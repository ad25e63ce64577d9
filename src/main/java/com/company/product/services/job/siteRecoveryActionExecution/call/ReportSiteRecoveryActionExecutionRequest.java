package com.company.product.services.job.siteRecoveryActionExecution.call;

import com.company.product.services.job.siteRecoveryActionExecution.model.SiteRecoveryActionExecution;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * Progress and/or state of a site recovery action execution. A null field is left unchanged.
 */
@Data
@Accessors(chain = true)
public class ReportSiteRecoveryActionExecutionRequest {
    private SiteRecoveryActionExecution siteRecoveryActionExecution;
    /** 0..PROGRESS_10000 */
    private Integer progress;
    private SiteRecoveryActionExecution.STATE state;
}
