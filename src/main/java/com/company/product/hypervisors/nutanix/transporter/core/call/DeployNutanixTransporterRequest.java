package com.company.product.hypervisors.nutanix.transporter.core.call;

import com.company.product.hypervisors.nutanix.transporter.core.model.NutanixDeploymentInfo;
import com.company.product.services.transporter.core.call.AddTransporterRequest;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Deployment of a transporter VM on a Nutanix cluster: where it goes (cluster, storage container,
 * network) and how its address and DNS are set.
 */
@Accessors(chain = true)
@Getter
@Setter
@NoArgsConstructor
public class DeployNutanixTransporterRequest extends AddTransporterRequest {
    private Long clusterId;
    private Long storageContainerId;
    private Long networkId;
    private NutanixDeploymentInfo.IP_CONFIGURATION_MODE ipConfigurationMode;
    private String ipAddress;
    private String subnetMask;
    private String defaultGateway;
    private NutanixDeploymentInfo.DNS_CONFIGURATION_MODE dnsConfigurationMode;
    private String primaryDns;
    private String secondaryDns;
}
