package com.company.product.hypervisors.aws.job.run.action.jobObject;

import com.company.product.hypervisors.aws.job.run.transporter.AwsTransporterSelectionService;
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
 * Selects and locks the transporters of an EC2 backup or recovery: a transporter deployed in the
 * region of the instance (or of the target region), as the AWS transporter selection finds it.
 * Prototype scope: the transporters kept from one run of a job object are asked for again on its
 * retries.
 */
@Component(SelectAndLockTransporters.BEAN_NAME)
@Scope("prototype")
public class SelectAndLockTransporters extends AbstractSelectAndLockTransporters {

    public static final String BEAN_NAME = "AwsSelectAndLockTransporters";

    private static final Set<Job.TYPE> SUPPORTED_JOB_TYPE = CollectionUtils.set(Job.TYPE.BACKUP, Job.TYPE.RECOVERY_VMS,
            Job.TYPE.RECOVERY_VMS_FROM_TAPE);

    @Autowired
    private AwsTransporterSelectionService awsTransporterSelectionService;

    @Override
    protected Set<Job.TYPE> getSupportedJobTypes() {
        return SUPPORTED_JOB_TYPE;
    }

    @Override
    protected AbstractTransporterSelectionService getService() {
        return awsTransporterSelectionService;
    }

    @Override
    public int getRunWeight(JobObjectRunContext jobObjectRunContext) {
        return 3;
    }
}
