/*
 * Carries the inputs of one EC2 instance recovery. Lombok generates its accessors, setters that
 * return this for chaining, equals, hashCode, toString and the empty constructor that callers
 * start from.
 */
package com.company.product.api.plugin.plugins.aws.job.recovery.instance;

import com.company.product.api.plugin.features.job.model.StatefulJob;
import com.company.product.api.plugin.plugins.aws.job.common.AwsAccountInfo;
import com.company.product.api.plugin.plugins.aws.job.common.InstanceInfo;
import org.joda.time.DateTime;
import lombok.Data;
import lombok.experimental.Accessors;
import lombok.NoArgsConstructor;

/**
 * Recovers (fails over to) a replica EC2 instance.
 */
@Data
@Accessors(chain = true)
@NoArgsConstructor
public class AwsEc2InstanceRecoveryJob implements StatefulJob {

	private String name;

	private String uuid;

	private DateTime jobStartDate;

	private byte[] customState;

	private AwsAccountInfo targetHostInfo;

	private InstanceInfo replicaVm;

	/**
	 * Primitive boolean: left unset it reads false, never null.
	 */
	private boolean powerOn;
}
