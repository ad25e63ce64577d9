package com.company.product.hypervisors.nutanix.transporter.core.call;

import com.company.product.services.transporter.core.call.UpdateTransporterRequest;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * An edit of a Nutanix transporter VM's SSH access; a null password keeps the stored one.
 */
@Accessors(chain = true)
@Getter
@Setter
@NoArgsConstructor
@ToString(exclude = "password")
public class UpdateNutanixTransporterRequest extends UpdateTransporterRequest {
    private String username;
    private Integer sshPort;
    private String password;
}
