package com.company.product.hypervisors.vmware.discovery.core.context;

import com.company.product.hypervisors.vmware.discovery.core.model.Datacenter;
import com.company.product.hypervisors.vmware.discovery.core.model.VmwareDiscoveryItem;

import java.util.HashMap;
import java.util.HashSet;

/**
 * Context for storing a single VM into an already discovered datacenter (e.g. a VM just created
 * by a recovery): empty lookup maps, filled from the stored inventory as the VM's host, folder,
 * pool, networks and datastores are met.
 */
public class MergeVmDiscoveryContext extends DiscoveryContext {

    public MergeVmDiscoveryContext(VmwareDiscoveryItem di, Datacenter datacenter, boolean skipTagDiscovery) {
        super(datacenter, datacenter.getVirtualCenter(), di, new HashMap<>(), new HashMap<>(), new HashMap<>(),
                new HashSet<>(), new HashSet<>(), new HashMap<>(), new HashMap<>(), new HashMap<>(), new HashMap<>(),
                new HashMap<>(), new HashMap<>(), skipTagDiscovery, null);
    }
}
