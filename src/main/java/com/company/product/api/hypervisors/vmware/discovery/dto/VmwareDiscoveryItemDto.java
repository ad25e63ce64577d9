package com.company.product.api.hypervisors.vmware.discovery.dto;

import com.company.product.api.services.hypervisor.dto.DiscoveryItemDto;

import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * A vCenter server or standalone ESXi host as the console shows it: its state and connection
 * settings (without the password) and the license editions it reported.
 */
@Data
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
@NoArgsConstructor
@Accessors(chain = true)
public class VmwareDiscoveryItemDto extends DiscoveryItemDto {

    private String type;
    private String host;
    private Integer port;
    private String username;
    private String proxyTransporterVid;
    private List<String> licenseEditions;
}
