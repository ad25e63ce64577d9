/*
 * Request for deploying a new AWS transporter, extending the generic add request with placement
 * fields (region, subnet, availability zone, VPC auto-configuration) plus platform, operation
 * mode, inbound filter and instance type. Lombok setters return the request, so calls can be
 * chained.
 */
package com.company.product.hypervisors.aws.transporter.core.call;

import com.company.product.hypervisors.aws.transporter.core.model.AwsDeploymentInfo;
import com.company.product.services.transporter.core.call.AddTransporterRequest;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Accessors(chain = true)
public class DeployAwsTransporterRequest extends AddTransporterRequest {

	/***
	 * used for deploy
	 */
	@Getter
	@Setter
	private Long regionId;

	/***
	 * used for deploy
	 */
	@Getter
	@Setter
	private Long subnetId;

	/***
	 * used for deploy
	 */
	@Getter
	@Setter
	private Long availabilityZoneId;

	/***
	 * used for deploy
	 */
	@Getter
	@Setter
	private Boolean autoConfigureVpc;

	/**
	 * This and autoConfigureVpc are boxed Booleans, so they stay null when a caller never sets
	 * them, and readers must handle that case.
	 */
	@Getter
	@Setter
	private Boolean isWindowsPlatform;

	@Getter
	@Setter
	private AwsDeploymentInfo.OPERATION_MODE operationMode;

	@Getter
	@Setter
	private String inboundFilter;

	/**
	 * used by deploy
	 */
	@Getter
	@Setter
	private String instanceType;
}
