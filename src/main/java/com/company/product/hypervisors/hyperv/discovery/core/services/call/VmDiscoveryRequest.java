package com.company.product.hypervisors.hyperv.discovery.core.services.call;

import com.company.product.hypervisors.hyperv.discovery.core.model.HypervDiscoveryItem;
import com.company.product.hypervisors.hyperv.discovery.core.model.HypervHost;

import intel.management.wsman.core.model.hyperv.Msvm_ComputerSystem;

import org.joda.time.DateTime;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * Discovery of one Hyper-V VM of a host; accounting is set when a job accounts a VM it created.
 */
@Getter
@AllArgsConstructor
public class VmDiscoveryRequest {
    private final HypervDiscoveryItem di;
    private final HypervHost host;
    private final Msvm_ComputerSystem hypervVm;
    private final DateTime timestamp;
    private final boolean accounting;
}
