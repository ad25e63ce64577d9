package com.company.product.hypervisors.shared.event;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;

import java.util.ArrayList;
import java.util.List;

/**
 * A VM of the inventory was stored again by discovery; it carries the VM's inventory VID, name
 * and IP addresses so listeners (e.g. transporters that run in the VM) can follow address
 * changes.
 */
@EventObject(uuid = "5D0E1A9C0B7F4E2F8A6C3B1D2E4F6A81", id = "discovery.vm.updated", isTransient = true,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO})
public class VirtualMachineUpdatedEvent extends AbstractEvent {

    private final String vmVid;
    private final String vmName;
    private final List<String> ipAddresses;

    public VirtualMachineUpdatedEvent(String vmVid, String vmName, List<String> ipAddresses) {
        this.vmVid = vmVid;
        this.vmName = vmName;
        this.ipAddresses = ipAddresses == null ? new ArrayList<>() : new ArrayList<>(ipAddresses);
        setL7Title("event.discovery.vm.updated.title", vmName);
        setL7Description("event.discovery.vm.updated.text", vmName, String.join(", ", this.ipAddresses));
    }

    public String getVmVid() {
        return vmVid;
    }

    public String getVmName() {
        return vmName;
    }

    public List<String> getIpAddresses() {
        return ipAddresses;
    }
}
