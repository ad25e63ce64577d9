package com.company.product.hypervisors.vcloud.job.run.action.jobObject;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Applies the job's recovery point retention to the backup object a vCloud VM or vApp backup
 * wrote, as for the other hypervisors' backups.
 */
@Component(ApplySavepointPolicyToTargetObject.BEAN_NAME)
@Scope("prototype")
public class ApplySavepointPolicyToTargetObject
        extends com.company.product.services.job.run.processing.action.jobObject.ApplySavepointPolicyToTargetObject {

    public static final String BEAN_NAME = "VcloudApplySavepointPolicyToTargetObject";
}
