package com.company.product.api.hypervisors.nutanix.discovery.dto;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * A new Nutanix cluster: the address of its Prism, the Prism port and credentials.
 */
@Data
@NoArgsConstructor
@ToString(exclude = "password")
@Accessors(chain = true)
public class CreateNutanixDiscoveryItemRequestDto {
    private String name;
    private String host;
    private Integer port;
    private String username;
    private String password;
}
