/*
 * Carries the inputs of one EC2 replication: a source account and instance paired with a target
 * account and instance. Lombok supplies accessors, chaining setters, equals, hashCode and
 * toString.
 */
package com.company.product.api.plugin.plugins.aws.job.replication;

import com.company.product.api.plugin.features.job.model.StatefulJob;
import com.company.product.api.plugin.plugins.aws.job.common.AwsAccountInfo;
import com.company.product.api.plugin.plugins.aws.job.common.InstanceInfo;
import org.joda.time.DateTime;
import lombok.Data;
import lombok.experimental.Accessors;
import lombok.NoArgsConstructor;

/**
 * Replicates one EC2 instance into another region or account.
 */
@Data
@Accessors(chain = true)
@NoArgsConstructor
public class AwsEc2ReplicationJob implements StatefulJob {

	private String name;

	private String uuid;

	private DateTime jobStartDate;

	/**
	 * Opaque state bytes; the generated equals and hashCode compare them by content.
	 */
	private byte[] customState;

	private AwsAccountInfo sourceHostInfo;

	private InstanceInfo sourceVm;

	private AwsAccountInfo targetHostInfo;

	private InstanceInfo targetVm;

	private String targetInstanceName;

	private String targetInstanceType;
}
