package com.company.product.hypervisors.hyperv.discovery.core.operations;

import com.company.product.hypervisors.hyperv.discovery.core.model.HypervDiscoveryItem;
import com.company.product.hypervisors.hyperv.discovery.core.model.HypervHost;
import com.company.product.hypervisors.hyperv.discovery.core.services.vm.VirtualMachineService;
import com.company.product.services.hypervisor.core.operation.AbstractDiscoveryOperation;

import intel.management.wsman.core.services.HypervService;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Base of the Hyper-V discovery operations: the locking, alerting and tenant helpers of every
 * discovery operation, the VM service, and WS-Management sessions with hosts.
 */
public abstract class AbstractHypervDiscoveryOperation extends AbstractDiscoveryOperation {

    @Autowired
    protected VirtualMachineService virtualMachineService;

    /**
     * A session with the address of the discovery item.
     */
    protected HypervService connect(HypervDiscoveryItem di) throws Exception {
        return new HypervService(di.getHost(), di.getPort(), di.getUsername(), di.getPassword());
    }

    /**
     * A session with one host, with the credentials of its discovery item. Run inside a resolver
     * read.
     */
    protected HypervService connect(HypervHost host) throws Exception {
        HypervDiscoveryItem di = host.getDiscoveryItem();
        return new HypervService(host.getHostNameOrIp(), di.getPort(), di.getUsername(), di.getPassword());
    }
}
