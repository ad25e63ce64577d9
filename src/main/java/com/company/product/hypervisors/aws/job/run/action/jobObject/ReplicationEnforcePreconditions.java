package com.company.product.hypervisors.aws.job.run.action.jobObject;

import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.processing.action.jobObject.precondition.AbstractEnforcePreconditionsForReplicationJob;
import com.company.product.utils.ObjectUtils;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * The checks of an EC2 replication once its resources are locked, as for every replication (ICT,
 * a replica image gone from AWS is forgotten, one in another place is removed). The place of an
 * EC2 replica is its region: an edited job object whose target region differs from the region
 * the replica is in starts a new replica.
 */
@Component(ReplicationEnforcePreconditions.BEAN_NAME)
@Scope("prototype")
public class ReplicationEnforcePreconditions extends AbstractEnforcePreconditionsForReplicationJob {

    public static final String BEAN_NAME = "AwsReplicationEnforcePreconditionsAfterLock";

    @Override
    protected boolean isTargetLuDifferent(SourceObject sourceObject) {
        return sourceObject.hasEditChanges() && sourceObject.getTargetLuCurrentVid() != null
                && !ObjectUtils.safeEquals(sourceObject.getTargetLuVid(), sourceObject.getTargetLuCurrentVid());
    }
}
