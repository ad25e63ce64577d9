/*
 * Extends the shared savepoint base with an EC2 instance's type, network placement and security
 * groups. Lombok's equals, hashCode and toString also cover the base fields.
 */
package com.company.product.api.plugin.plugins.aws.repository.model;

import com.company.product.api.plugin.features.repository.model.AbstractPluginSavepoint;
import java.util.List;
import lombok.Data;
import lombok.experimental.Accessors;
import lombok.NoArgsConstructor;

/**
 * A savepoint of a AWS EC2 instance.
 */
@Data
@Accessors(chain = true)
@NoArgsConstructor
@lombok.EqualsAndHashCode(callSuper = true)
@lombok.ToString(callSuper = true)
public class AwsPluginSavepoint extends AbstractPluginSavepoint {

	private String instanceType;

	private String vpcId;

	private String vpcCidrBlock;

	private String subnetId;

	private String subnetCidrBlock;

	private String availabilityZoneId;

	/**
	 * No initializer, so it is null until set.
	 */
	private List<String> securityGroupIds;
}
