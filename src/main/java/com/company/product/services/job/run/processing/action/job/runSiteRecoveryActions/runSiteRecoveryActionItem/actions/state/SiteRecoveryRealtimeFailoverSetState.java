package com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryActionItem.actions.state;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Marks the real-time replica of the item as failed over (a test leaves it as it is).
 */
@Component("SiteRecoveryRealtimeFailoverSetState")
@Scope("prototype")
public class SiteRecoveryRealtimeFailoverSetState extends SiteRecoverySetFailoverReplicationState {
}
