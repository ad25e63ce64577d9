package com.company.product.hypervisors.aws.job.run.action.siteRecovery;

import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryActionItem.actions.cleanup.SiteRecoveryFailoverActionCleanup;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Puts the AWS replica of a failover item back as it was when the item's failover did not get
 * through.
 */
@Component("SiteRecoveryAwsFailoverActionCleanup")
@Scope("prototype")
public class SiteRecoveryAwsFailoverActionCleanup extends SiteRecoveryFailoverActionCleanup {
}
