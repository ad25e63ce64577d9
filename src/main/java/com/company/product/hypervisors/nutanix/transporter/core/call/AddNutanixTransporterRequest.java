package com.company.product.hypervisors.nutanix.transporter.core.call;

import com.company.product.services.transporter.core.call.AddTransporterRequest;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * Registration of an existing Nutanix VM as a transporter, reached over SSH with these
 * credentials.
 */
@Accessors(chain = true)
@Getter
@Setter
@NoArgsConstructor
@ToString(exclude = "password")
public class AddNutanixTransporterRequest extends AddTransporterRequest {
    private Long vmId;
    private Long clusterId;
    private String username;
    private Integer sshPort;
    private String password;
}
