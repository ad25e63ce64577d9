package com.company.product.hypervisors.vmware.discovery.core.context;

import com.company.product.hypervisors.vmware.discovery.core.model.Cluster;
import com.company.product.hypervisors.vmware.discovery.core.model.Datacenter;
import com.company.product.hypervisors.vmware.discovery.core.model.Datastore;
import com.company.product.hypervisors.vmware.discovery.core.model.DatastoreCluster;
import com.company.product.hypervisors.vmware.discovery.core.model.EsxHost;
import com.company.product.hypervisors.vmware.discovery.core.model.Folder;
import com.company.product.hypervisors.vmware.discovery.core.model.Network;
import com.company.product.hypervisors.vmware.discovery.core.model.ResourcePool;
import com.company.product.hypervisors.vmware.discovery.core.model.Tag;
import com.company.product.hypervisors.vmware.discovery.core.model.VirtualCenter;
import com.company.product.hypervisors.vmware.discovery.core.model.VmwareDiscoveryItem;
import com.company.product.hypervisors.vmware.discovery.core.parse.EsxMergeInfo;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.joda.time.DateTime;

/**
 * Adds no state of its own. It only offers other ways to fill in a DiscoveryContext.
 */
public class UpdateDiscoveryContext extends DiscoveryContext {
    /**
     * Takes tags before the merge map, the reverse of the parent constructor's order. The call
     * below swaps them back, so keep both argument lists in line when adding parameters.
     */
    public UpdateDiscoveryContext(Datacenter datacenter, VirtualCenter virtualCenter, VmwareDiscoveryItem vmwareDiscoveryItem, Map<String, Folder> folders, Map<String, Cluster> clusters, Map<String, EsxHost> esxHosts, Set<Long> foundEsxHosts, Set<Long> foundVms, Map<String, ResourcePool> resourcePools, Map<String, Network> networks, Map<String, Datastore> datastores, Map<String, DatastoreCluster> datastoreClusters, Map<String, Tag> tags, Map<String, EsxMergeInfo> standaloneEsxToMergeMap, boolean skipTagDiscovery, DateTime timestamp) {
        super(datacenter, virtualCenter, vmwareDiscoveryItem, folders, clusters, esxHosts, foundEsxHosts, foundVms, resourcePools, networks, datastores, datastoreClusters, standaloneEsxToMergeMap, tags, skipTagDiscovery, timestamp);
    }

    public UpdateDiscoveryContext(VirtualCenter virtualCenter, VmwareDiscoveryItem vmwareDiscoveryItem, Map<String, Folder> folders, boolean skipTagDiscovery) {
        // Supplies new empty, mutable found-host, found-VM and tag collections. Datacenter, the
        // per-object maps and the merge map stay null, and the null timestamp becomes the current
        // time.
        super(null, virtualCenter, vmwareDiscoveryItem, folders, null, null, new HashSet<>(), new HashSet<>(), null, null, null, null, null, new HashMap<>(), skipTagDiscovery, null);
    }

    public UpdateDiscoveryContext() {
    }
}
