package com.company.product.api.plugin.plugins.aws.job.recovery.backup;

import com.company.product.api.plugin.features.job.model.progress.FinishedJobStateInfo;

/**
 * Final report of an EC2 instance recovery from a savepoint: the instance the recovery launched
 * (null when it was stopped before one was launched).
 */
public interface AwsEc2BackupRecoveryFinishedJobStateInfo extends FinishedJobStateInfo {

	String getRecoveredInstanceId();
}
