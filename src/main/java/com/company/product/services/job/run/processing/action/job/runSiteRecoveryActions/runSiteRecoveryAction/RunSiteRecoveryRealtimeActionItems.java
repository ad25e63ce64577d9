package com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryAction;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * The step of a real-time failover action that processes its objects: the same item loop as
 * RunSiteRecoveryActionItems (each object's replication job object, here the real-time
 * replication one, is looked up by its vid), run with the real-time failover item strategy of the
 * action type.
 */
@Component("RunSiteRecoveryRealtimeActionItems")
@Scope("prototype")
public class RunSiteRecoveryRealtimeActionItems extends RunSiteRecoveryActionItems {
}
