/*
 * Describes a network interface for an instance to create: subnet, availability zone, security
 * groups and a private IP address.
 */
package com.company.product.api.plugin.plugins.aws.job.common;

import java.util.List;
import lombok.Data;
import lombok.experimental.Accessors;
import lombok.NoArgsConstructor;

/**
 * A network interface of an EC2 instance to create.
 */
@Data
@Accessors(chain = true)
@NoArgsConstructor
public class NicInfo {

	private String subnetId;

	private String availabilityZoneId;

	private List<String> securityGroupIds;

	private String privateIpAddress;

	/**
	 * Sets three fields and leaves privateIpAddress null; the chained setter can fill it
	 * afterwards.
	 */
	public NicInfo(final String subnetId, final String availabilityZoneId, final List<String> securityGroupIds) {
		this.subnetId = subnetId;
		this.availabilityZoneId = availabilityZoneId;
		this.securityGroupIds = securityGroupIds;
	}
}
