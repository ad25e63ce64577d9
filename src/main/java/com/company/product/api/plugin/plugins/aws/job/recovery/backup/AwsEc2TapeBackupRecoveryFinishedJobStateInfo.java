package com.company.product.api.plugin.plugins.aws.job.recovery.backup;

import com.company.product.api.plugin.features.job.model.progress.DataTransferInfo;
import com.company.product.api.plugin.features.job.model.progress.FinishedJobStateInfo;

/**
 * Final report of an EC2 instance recovery from a savepoint on tape: the instance the recovery launched (null when
 * it failed or was stopped before one was launched) and the bytes read.
 */
public interface AwsEc2TapeBackupRecoveryFinishedJobStateInfo extends FinishedJobStateInfo, DataTransferInfo {

	String getRecoveredInstanceId();
}
