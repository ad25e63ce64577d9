/*
 * Adds a Nutanix cluster's Prism connection settings and discovered counts to the shared discovery
 * item fields; equals also compares the base fields, and toString leaves out the password.
 */
package com.company.product.api.hypervisors.nutanix.discovery.dto;

import com.company.product.api.services.hypervisor.dto.DiscoveryItemDto;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * A Nutanix cluster discovery item as the console shows it.
 */
@Data
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true, exclude = "password")
@NoArgsConstructor
@Accessors(chain = true)
public class NutanixDiscoveryItemDto extends DiscoveryItemDto {
    private String host;
    private Integer port;
    private String username;
    private String password;
    /**
     * Primitive counts, so they read 0 until discovery sets them.
     */
    private int hostCount;
    private int vmCount;
}
