package com.company.product.services.job.siteRecoveryActionExecution.call;

import com.company.product.services.job.siteRecoveryActionExecution.model.SiteRecoveryActionItemExecution;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * Progress and/or state of a site recovery action item execution. A null field is left unchanged.
 */
@Data
@Accessors(chain = true)
public class ReportSiteRecoveryActionItemExecutionRequest {
    private SiteRecoveryActionItemExecution siteRecoveryActionItemExecution;
    /** 0..PROGRESS_10000 */
    private Integer progress;
    private SiteRecoveryActionItemExecution.STATE state;
}
