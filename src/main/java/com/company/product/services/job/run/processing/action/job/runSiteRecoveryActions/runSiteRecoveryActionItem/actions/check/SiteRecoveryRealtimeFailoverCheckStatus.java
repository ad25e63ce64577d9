package com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryActionItem.actions.check;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * The status check of a real-time replica before its failover: as for a replica kept by a
 * replication job.
 */
@Component("SiteRecoveryRealtimeFailoverCheckStatus")
@Scope("prototype")
public class SiteRecoveryRealtimeFailoverCheckStatus extends SiteRecoveryFailoverCheckStatus {
}
