package com.company.product.services.licensing.core.operations;

import com.company.product.services.branding.core.BrandingResolver;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.integration.IntegrationHolder;
import com.company.product.services.integration.IntegrationLocatorService;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.licensing.allocation.LicensedUnitsManagementService;
import com.company.product.services.licensing.core.integration.LicensingIntegration;
import com.company.product.services.licensing.jobStatus.LicensingJobStatusService;
import com.company.product.services.util.logging.Alerter;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

/**
 * What the compliance checks share: the services they use and the recording of the units each
 * job uses.
 */
public abstract class AbstractLicensingOperation {

    @Autowired
    @Qualifier("AlerterLicensing")
    protected Alerter alerter;

    @Autowired
    protected GenericResolver gr;

    @Autowired
    protected LicensingJobStatusService licensingJobStatusService;

    @Autowired
    protected IntegrationLocatorService integrationLocatorService;

    @Autowired
    protected BrandingResolver brandingResolver;

    @Autowired
    protected LicensedUnitsManagementService licensedUnitsManagementService;

    /**
     * Records with the licensed units management the units each job uses, through the licensing
     * integration of the job's hypervisor. Jobs of a hypervisor without one are skipped; a job that
     * fails is reported and skipped.
     */
    protected void updateJobUsage(List<Job> jobs) {
        IntegrationHolder<LicensingIntegration> integrations = integrationLocatorService.getIntegrations(LicensingIntegration.class);
        for (Job job : jobs) {
            LicensingIntegration integration = integrations.get(job.getHvType());
            if (integration == null) {
                continue;
            }
            try {
                integration.addJobState(job);
            } catch (Throwable t) {
                alerter.error(t);
            }
        }
    }
}
