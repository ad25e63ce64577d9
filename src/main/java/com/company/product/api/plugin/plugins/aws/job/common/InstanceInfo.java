/*
 * Identifies an EC2 instance by id and name, with Lombok accessors, equality and toString.
 */
package com.company.product.api.plugin.plugins.aws.job.common;

import lombok.Data;
import lombok.experimental.Accessors;
import lombok.NoArgsConstructor;

/**
 * An EC2 instance a job works on.
 */
@Data
@Accessors(chain = true)
@NoArgsConstructor
public class InstanceInfo {

	/**
	 * The two constructor arguments are both Strings, so the order instanceId, instanceName
	 * matters.
	 */
	private String instanceId;

	private String instanceName;

	public InstanceInfo(final String instanceId, final String instanceName) {
		this.instanceId = instanceId;
		this.instanceName = instanceName;
	}
}
