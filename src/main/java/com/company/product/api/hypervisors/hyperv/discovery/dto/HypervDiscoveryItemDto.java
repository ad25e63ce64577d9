/*
 * Extends DiscoveryItemDto with the connection settings of CreateHypervDiscoveryItemRequestDto
 * plus capability flags and found counts; toString leaves out the password, while equals and
 * hashCode include inherited fields.
 */
package com.company.product.api.hypervisors.hyperv.discovery.dto;

import com.company.product.api.services.hypervisor.dto.DiscoveryItemDto;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * A Hyper-V host or cluster discovery item as the console shows it.
 */
@Data
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true, exclude = "password")
@NoArgsConstructor
@Accessors(chain = true)
public class HypervDiscoveryItemDto extends DiscoveryItemDto {
    private String type;
    private String host;
    private Integer port;
    private String username;
    private String password;
    private Boolean skipHttpsListenerConfig;
    private String proxyTransporterVid;
    /**
     * Capability flags that UpdateHypervDiscoveryItemRequestDto can also set on an edit.
     */
    private Boolean allowRepositoryManagementCapability;
    private Boolean allowVmwarevSphereCapability;
    private int hostCount;
    private int vmCount;
}
