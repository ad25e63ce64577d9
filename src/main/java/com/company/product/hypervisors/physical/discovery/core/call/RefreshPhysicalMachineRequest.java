/*
 * Request object holding one physical machine, built either with the all-args constructor or by
 * chained setters.
 */
package com.company.product.hypervisors.physical.discovery.core.call;

import com.company.product.hypervisors.physical.discovery.core.model.PhysicalMachine;
import com.company.product.services.core.request.AbstractRequest;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Refresh of one physical machine.
 */
@Getter
@Setter
@Accessors(chain = true)
@AllArgsConstructor
public class RefreshPhysicalMachineRequest extends AbstractRequest {
    /**
     * The machine can be replaced after construction through its chained setter.
     */
    private PhysicalMachine physicalMachine;
}
