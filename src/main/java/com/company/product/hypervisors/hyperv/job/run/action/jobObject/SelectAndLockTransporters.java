package com.company.product.hypervisors.hyperv.job.run.action.jobObject;

import com.company.product.hypervisors.hyperv.job.run.action.transporter.HypervTransporterSelectionService;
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
 * Selects the source and target transporters of a Hyper-V job object (a transporter installed on
 * the Hyper-V host first) and books the object's load on them for its data copy; the cleanup
 * releases them. A site recovery item runs it for its replica too.
 */
@Component(SelectAndLockTransporters.BEAN_NAME)
@Scope("prototype")
public class SelectAndLockTransporters extends AbstractSelectAndLockTransporters {

    public static final String BEAN_NAME = "HypervSelectAndLockTransporters";

    private static final Set<Job.TYPE> SUPPORTED_JOB_TYPE = CollectionUtils.set(Job.TYPE.BACKUP, Job.TYPE.REPLICATION,
            Job.TYPE.RECOVERY_VMS, Job.TYPE.FLASH_BOOT, Job.TYPE.REPLICA_FAILBACK,
            Job.TYPE.SITE_RECOVERY);

    @Autowired
    private HypervTransporterSelectionService hypervTransporterSelectionService;

    @Override
    protected Set<Job.TYPE> getSupportedJobTypes() {
        return SUPPORTED_JOB_TYPE;
    }

    @Override
    protected AbstractTransporterSelectionService getService() {
        return hypervTransporterSelectionService;
    }

    @Override
    public int getRunWeight(JobObjectRunContext jobObjectRunContext) {
        return 3;
    }
}
