package com.company.product.api.plugin.plugins.aws.job.recovery.instance;

import com.company.product.api.plugin.features.job.model.progress.FinishedJobStateInfo;

/**
 * Final report of an EC2 instance launched from a replica image (failover, failback): the
 * instance launched (null when it was stopped before one was launched).
 */
public interface AwsEc2InstanceRecoveryFinishedJobStateInfo extends FinishedJobStateInfo {

	String getRecoveredInstanceId();
}
