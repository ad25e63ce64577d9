/*
 * Request for adding an AWS transporter, extending the generic add request with EC2 instance,
 * operation mode, key material, inbound filter, instance type, SSH port and user name. With
 * chained accessors, each Lombok setter returns the request.
 */
package com.company.product.hypervisors.aws.transporter.core.call;

import com.company.product.hypervisors.aws.transporter.core.model.AwsDeploymentInfo;
import com.company.product.services.transporter.core.call.AddTransporterRequest;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Accessors(chain = true)
public class AddAwsTransporterRequest extends AddTransporterRequest {

	@Getter
	@Setter
	private Long ec2InstanceId;

	@Getter
	@Setter
	private AwsDeploymentInfo.OPERATION_MODE operationMode;

	@Getter
	@Setter
	private String keyMaterial;

	@Getter
	@Setter
	private String inboundFilter;

	@Getter
	@Setter
	private String instanceType;

	@Getter
	@Setter
	private Integer sshPort;

	@Getter
	@Setter
	private String userName;
}
