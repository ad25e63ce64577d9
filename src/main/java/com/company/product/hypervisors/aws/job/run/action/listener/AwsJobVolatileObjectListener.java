package com.company.product.hypervisors.aws.job.run.action.listener;

import com.company.product.api.plugin.features.job.model.listeners.volatiles.call.ReportCreationRequest;
import com.company.product.constants.CommonConstants.HvType;
import com.company.product.hypervisors.aws.constants.AwsConstants;
import com.company.product.hypervisors.aws.volatiles.AwsVolatileObjectInfo;
import com.company.product.services.authentication.model.AccountInfo;
import com.company.product.services.authentication.runas.RunAsService;
import com.company.product.services.event.EventConstants.ACTIVITY;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.listeners.AbstractJobVolatileObjectListener;
import com.company.product.services.util.volatiles.VolatileObjectService;
import com.company.product.services.util.volatiles.integration.VolatileObjectInfo;

/**
 * Records what the AWS plugin leaves in an account during an EC2 job (the temporary snapshot of
 * the instance being backed up), with the account and region it is in, so it can be removed if
 * the job does not.
 */
public class AwsJobVolatileObjectListener extends AbstractJobVolatileObjectListener {

    private final Long diId;
    private final String regionId;
    private final ACTIVITY activity;

    /**
     * @param diId     the id of the AWS account the objects are made in
     * @param regionId the AWS region they are made in
     */
    public AwsJobVolatileObjectListener(VolatileObjectService volatileObjectService, RunAsService runAsService, AccountInfo accountInfo,
                                        Job job, Long diId, String regionId, ACTIVITY activity) {
        super(volatileObjectService, runAsService, accountInfo, job, activity);
        this.diId = diId;
        this.regionId = regionId;
        this.activity = activity;
    }

    @Override
    protected VolatileObjectInfo getObjectInfo(ReportCreationRequest request) {
        return new AwsVolatileObjectInfo().setDiId(diId).setRegion(regionId).setActivity(activity);
    }

    @Override
    protected HvType getHvType() {
        return HvType.AWS;
    }

    @Override
    protected String getIntegrationObjectType() {
        return AwsConstants.TYPE.AWS_EC2INSTANCE_SNAPSHOT.getValue();
    }
}
