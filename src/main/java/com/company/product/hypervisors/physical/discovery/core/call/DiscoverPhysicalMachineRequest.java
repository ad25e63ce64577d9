package com.company.product.hypervisors.physical.discovery.core.call;

import com.company.product.hypervisors.physical.discovery.core.model.PhysicalMachine;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * Discovery of one physical machine through its transporter.
 */
@Getter
@AllArgsConstructor
public class DiscoverPhysicalMachineRequest {
    private final PhysicalMachine physicalMachine;
}
