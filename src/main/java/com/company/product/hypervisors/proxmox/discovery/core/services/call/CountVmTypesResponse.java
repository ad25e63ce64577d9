package com.company.product.hypervisors.proxmox.discovery.core.services.call;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.Setter;

/**
 * Result of counting VMs and VM templates
 */
@Getter
@Setter
@AllArgsConstructor
public class CountVmTypesResponse
{
    /**
     * Swapping these two int fields silently swaps the constructor arguments.
     */
    private int vmCount;
    private int vmTemplateCount;
}
