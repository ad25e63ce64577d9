package com.company.product.api.plugin.plugins.aws.job.replication;

import com.company.product.api.plugin.features.job.model.progress.FinishedJobStateInfo;

/**
 * Final report of an EC2 replication: the image and the replica made.
 */
public interface AwsEc2ReplicationFinishedJobStateInfo extends FinishedJobStateInfo {

	String getAmiId();

	String getReplicaUuid();
}
