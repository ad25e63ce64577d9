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
import com.company.product.utils.DatetimeUtils;

import java.util.Map;
import java.util.Set;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;
import lombok.experimental.FieldDefaults;

import org.joda.time.DateTime;

/**
 * Shared state for one discovery pass. Every field gets a Lombok getter, but only skipReason gets
 * a generated setter, and that setter returns this so calls can be chained.
 */
@Getter
@FieldDefaults(makeFinal = false, level = AccessLevel.PRIVATE)
public class DiscoveryContext {

    VirtualCenter virtualCenter;
    Datacenter datacenter;

    VmwareDiscoveryItem di;

    Map<String, Folder> folders;
    Map<String, Cluster> clusters;
    Map<String, EsxHost> esxHosts;
    Set<Long> foundEsxHosts;
    Set<Long> foundVms;
    Map<String, EsxMergeInfo> esxHostsToMerge;
    Map<String, ResourcePool> resourcePools;
    Map<String, Network> networks;
    Map<String, Datastore> datastores;
    Map<String, DatastoreCluster> datastoreClusters;

    Map<String, Tag> tags;
    // defaults to the creation time when none is given
    final DateTime timestamp;
    boolean skipTagDiscovery;
    @Setter
    @Accessors(chain = true)
    VmDiscoverySkipReason skipReason;

    /**
     * Stores the given maps and sets as they are, without copying, so later changes by the caller
     * and by the context are visible to both.
     */
    public DiscoveryContext(Datacenter datacenter, VirtualCenter virtualCenter, VmwareDiscoveryItem di, Map<String, Folder> folders, Map<String, Cluster> clusters, Map<String, EsxHost> esxHosts, Set<Long> foundEsxHosts, Set<Long> foundVms, Map<String, ResourcePool> resourcePools, Map<String, Network> networks, Map<String, Datastore> datastores, Map<String, DatastoreCluster> datastoreClusters, Map<String, EsxMergeInfo> standaloneEsxToMergeMap, Map<String, Tag> tags, boolean skipTagDiscovery, DateTime timestamp) {
        this.datacenter = datacenter;
        this.virtualCenter = virtualCenter;
        this.di = di;
        this.folders = folders;
        this.clusters = clusters;
        this.esxHosts = esxHosts;
        this.foundEsxHosts = foundEsxHosts;
        this.foundVms = foundVms;
        this.resourcePools = resourcePools;
        this.networks = networks;
        this.datastores = datastores;
        this.datastoreClusters = datastoreClusters;
        this.esxHostsToMerge = standaloneEsxToMergeMap;
        this.tags = tags;
        this.skipTagDiscovery = skipTagDiscovery;
        this.timestamp = timestamp == null ? DatetimeUtils.getCurrentDatetime() : timestamp;
    }

    /**
     * Every field except timestamp stays null or false. Afterwards only setDatacenter and
     * setSkipReason can fill anything in.
     */
    public DiscoveryContext() {
        timestamp = DatetimeUtils.getCurrentDatetime();
    }

    /**
     * Datacenter, the per-object maps and the ESX merge map stay null here. The timestamp is
     * always the current time.
     */
    public DiscoveryContext(VirtualCenter virtualCenter, VmwareDiscoveryItem di, Map<String, Folder> folders, Set<Long> foundEsxHosts, Set<Long> foundVms, Map<String, Tag> tags, boolean skipTagDiscovery) {
        this.virtualCenter = virtualCenter;
        this.di = di;
        this.folders = folders;
        this.foundEsxHosts = foundEsxHosts;
        this.foundVms = foundVms;
        this.tags = tags;
        this.skipTagDiscovery = skipTagDiscovery;
        this.timestamp = DatetimeUtils.getCurrentDatetime();
    }

    /**
     * A context counts as standalone whenever no virtual center was given, which is also true of a
     * context built with the no-argument constructor.
     */
    public boolean isStandalone() {
        return virtualCenter == null;
    }

    /**
     * Needs the merge map to be set. With the no-argument or seven-argument constructors it is
     * null, so this call throws NullPointerException.
     */
    public boolean shouldStandaloneEsxBeMerged(final String hostSystemMorId) {
        return esxHostsToMerge.containsKey(hostSystemMorId);
    }

    /**
     * Returns this so it can be chained like the generated setSkipReason.
     */
    public DiscoveryContext setDatacenter(final Datacenter datacenter) {
        this.datacenter = datacenter;
        return this;
    }
}
