package com.company.product.hypervisors.aws.job.run.action.siteRecovery;

import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryActionItem.actions.check.SiteRecoveryFailoverCheckStatus;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * The status check of an AWS replica (AMI or instance) before its failover: as for a VM replica.
 */
@Component("SiteRecoveryAwsFailoverCheckStatus")
@Scope("prototype")
public class SiteRecoveryAwsFailoverCheckStatus extends SiteRecoveryFailoverCheckStatus {
}
