package com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryAction;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Transporter load of the objects of a failover action (VMware, Hyper-V, real-time).
 */
@Component("SiteRecoveryFailoverManageTransporterLoad")
@Scope("prototype")
public class SiteRecoveryFailoverManageTransporterLoad extends AbstractManageSiteRecoveryTransporterLoad {
}
