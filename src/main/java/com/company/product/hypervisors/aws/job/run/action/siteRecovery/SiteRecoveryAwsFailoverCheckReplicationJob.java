package com.company.product.hypervisors.aws.job.run.action.siteRecovery;

import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryActionItem.actions.check.SiteRecoveryFailoverCheckReplicationJob;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * The replication job check of an AWS test or planned failover: the job protecting the instance
 * must exist and keep a replica (AMI) of it.
 */
@Component("SiteRecoveryAwsFailoverCheckReplicationJob")
@Scope("prototype")
public class SiteRecoveryAwsFailoverCheckReplicationJob extends SiteRecoveryFailoverCheckReplicationJob {
}
