package com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryAction;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Transporter load of the objects of a failback action (VMware, Hyper-V).
 */
@Component("SiteRecoveryManageFailbackTransporterLoad")
@Scope("prototype")
public class SiteRecoveryManageFailbackTransporterLoad extends AbstractManageSiteRecoveryTransporterLoad {
}
