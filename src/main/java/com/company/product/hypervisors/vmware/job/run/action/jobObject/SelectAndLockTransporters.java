/*
 * Plugs VMware into the shared select-and-lock step. The base class does the selecting and
 * locking; this class supplies only the accepted job types, the VMware transporter selection
 * service and a fixed run weight.
 */
package com.company.product.hypervisors.vmware.job.run.action.jobObject;

import com.company.product.hypervisors.vmware.job.run.action.transporter.VmwareTransporterSelectionService;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.run.jobRunner.JobObjectRunContext;
import com.company.product.services.job.run.processing.action.jobObject.AbstractSelectAndLockTransporters;
import com.company.product.services.job.run.processing.service.transporterDetection.AbstractTransporterSelectionService;
import com.company.product.utils.CollectionUtils;

import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Selects the source and target transporters the data copy of a VMware job object uses and locks
 * them; the locks are released when the job object's main run ends.
 */
@Component(SelectAndLockTransporters.BEAN_NAME)
@Scope("prototype")
public class SelectAndLockTransporters extends AbstractSelectAndLockTransporters {

    public static final String BEAN_NAME = "VmwareSelectAndLockTransporters";

    /**
     * The seven job types that this step accepts for VMware: backup, replication, both recovery
     * kinds, flash boot, failback and site recovery.
     */
    private static final Set<Job.TYPE> SUPPORTED_JOB_TYPE = CollectionUtils.set(Job.TYPE.BACKUP, Job.TYPE.REPLICATION, Job.TYPE.RECOVERY_VMS,
            Job.TYPE.RECOVERY_VMS_FROM_TAPE, Job.TYPE.FLASH_BOOT, Job.TYPE.REPLICA_FAILBACK, Job.TYPE.SITE_RECOVERY);

    /**
     * The service handed to the base class through getService.
     */
    @Autowired
    protected VmwareTransporterSelectionService vmwareTransporterSelectionService;

    @Override
    protected Set<Job.TYPE> getSupportedJobTypes() {
        return SUPPORTED_JOB_TYPE;
    }

    @Override
    protected AbstractTransporterSelectionService getService() {
        return vmwareTransporterSelectionService;
    }

    @Override
    public int getRunWeight(JobObjectRunContext jobObjectRunContext) {
        // The same weight for every job object; the context is not consulted.
        return 3;
    }
}
