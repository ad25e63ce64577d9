/*
 * Lombok data holder for one physical machine discovery item, extending the shared
 * DiscoveryItemDto. Its equals, hashCode and toString include the base fields, and toString leaves
 * out the password.
 */
package com.company.product.api.hypervisors.physical.discovery.dto;

import com.company.product.api.services.hypervisor.dto.DiscoveryItemDto;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * A physical machine discovery item as the console shows it.
 */
@Data
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true, exclude = "password")
@NoArgsConstructor
@Accessors(chain = true)
public class PhysicalDiscoveryItemDto extends DiscoveryItemDto {
    private String type;
    private String host;
    private Integer sshPort;
    private String username;
    /**
     * This field is excluded from toString, so the password never appears in the item's text form.
     */
    private String password;
    private String credentialVid;
    private String proxyTransporterVid;
    private Boolean useExistingAgent;
    private String physicalMachineVid;
}
