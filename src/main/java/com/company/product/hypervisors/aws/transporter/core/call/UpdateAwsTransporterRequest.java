/*
 * Request carrying AWS-specific fields for updating a transporter on top of the generic update
 * request: operation mode, inbound filter, instance type, user name and SSH port, with chainable
 * Lombok setters.
 */
package com.company.product.hypervisors.aws.transporter.core.call;

import com.company.product.hypervisors.aws.transporter.core.model.AwsDeploymentInfo;
import com.company.product.services.transporter.core.call.UpdateTransporterRequest;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Accessors(chain = true)
public class UpdateAwsTransporterRequest extends UpdateTransporterRequest {

	@Getter
	@Setter
	private AwsDeploymentInfo.OPERATION_MODE operationMode;

	@Getter
	@Setter
	private String inboundFilter;

	@Getter
	@Setter
	private String instanceType;

	@Getter
	@Setter
	private String username;

	@Getter
	@Setter
	private Integer sshPort;

}
