package com.company.product.hypervisors.aws.job.run.action.siteRecovery;

import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryActionItem.actions.check.SiteRecoveryFailbackCheckStatus;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * The status check of an AWS replica (AMI or instance) before its failback: as for a VM replica.
 */
@Component("SiteRecoveryAwsFailbackCheckStatus")
@Scope("prototype")
public class SiteRecoveryAwsFailbackCheckStatus extends SiteRecoveryFailbackCheckStatus {
}
