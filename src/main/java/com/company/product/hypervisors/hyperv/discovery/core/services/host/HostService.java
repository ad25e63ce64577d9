/*
 * Finds and records Hyper-V hosts for a discovery item. Lookups first ask ClusterService whether
 * the item was discovered as a cluster, then read hosts either through that cluster or directly by
 * the item. discover reads the host's facts from a connected HypervService session and matches
 * them against the stored hosts by identity points. It saves the chosen host or a new one, then
 * reconciles the host's networks with its virtual switches. The host is saved before its networks
 * so that they reference the saved instance. Resolver failures in the public methods surface as
 * HypervDiscoveryServiceException.
 */
package com.company.product.hypervisors.hyperv.discovery.core.services.host;

import com.company.product.hypervisors.hyperv.constants.HypervConstants;
import com.company.product.hypervisors.hyperv.discovery.core.exception.HypervDiscoveryServiceException;
import com.company.product.hypervisors.hyperv.discovery.core.model.HypervCluster;
import com.company.product.hypervisors.hyperv.discovery.core.model.HypervDiscoveryItem;
import com.company.product.hypervisors.hyperv.discovery.core.model.HypervHost;
import com.company.product.hypervisors.hyperv.discovery.core.model.Network;
import com.company.product.hypervisors.hyperv.discovery.core.services.ClusterService;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.dao.Restriction;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.logging.Options;

import intel.management.wsman.core.model.hyperv.Msvm_VirtualEthernetSwitch;
import intel.management.wsman.core.services.HypervService;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * Reads and records Hyper-V hosts.
 */
@Service("HypervHostService")
public class HostService {

    /**
     * Resolver behind every host and network read and write here.
     */
    @Autowired
    private GenericResolver gr;

    @Autowired
    @Qualifier("AlerterDiscovery")
    private Alerter alerter;

    @Autowired
    private ClusterService clusterService;

    /**
     * Hosts of a cluster item hang off its cluster; hosts of a host item off the item itself.
     */
    public List<HypervHost> getByDiscoveryItem(HypervDiscoveryItem di) throws HypervDiscoveryServiceException {
        // ClusterService returns null for a null item, so a null item goes down the direct path
        // with null as the attribute value.
        HypervCluster cluster = clusterService.getByDiscoveryItem(di);
        return cluster == null ? getByDiscoveryItemDirectly(di) : getByCluster(cluster);
    }

    public List<HypervHost> getByDiscoveryItemDirectly(HypervDiscoveryItem di) throws HypervDiscoveryServiceException {
        try {
            // These are the hosts stored under the item itself. discover moves clustered hosts off
            // the item and onto the cluster, so for a cluster item this path finds only hosts
            // recorded before such a move.
            return gr.getMultipleByAttribute(HypervHost.class, Restriction.NAME_ASC_CI, HypervHost.COLUMN_DI, di);
        } catch (Throwable t) {
            throw new HypervDiscoveryServiceException(t);
        }
    }

    public List<HypervHost> getByCluster(HypervCluster cluster) throws HypervDiscoveryServiceException {
        try {
            return gr.getMultipleByAttribute(HypervHost.class, Restriction.NAME_ASC_CI, HypervHost.COLUMN_CLUSTER, cluster);
        } catch (Throwable t) {
            throw new HypervDiscoveryServiceException(t);
        }
    }

    /**
     * Records the host a session is connected to under the item (or its cluster): the stored host
     * scoring the most identity points is updated, otherwise a new one is added; its virtual
     * switches are recorded as its networks. Run inside a resolver write.
     */
    public HypervHost discover(HypervDiscoveryItem di, HypervCluster cluster, HypervService service, DateTime timestamp)
            throws HypervDiscoveryServiceException {
        try {
            String version = service.getHostOsVersion();
            HostIdentityInfo identity = new HostIdentityInfo(service.getHostName(), service.getHostBiosGuid(),
                    service.getHostBiosGuid(), null, di.getHost(), version);
            // The list is copied so the cluster's hosts can be appended. A cluster without an id
            // has not been saved yet, so it has no hosts to query and is skipped.
            List<HypervHost> candidates = new ArrayList<>(getByDiscoveryItemDirectly(di));
            if (cluster != null && cluster.getId() != null) {
                candidates.addAll(getByCluster(cluster));
            }
            HypervHost host = null;
            int best = 0;
            // The comparison is strict, so on a tie the first candidate seen wins, and a candidate
            // scoring 0 is never picked. For example, scores 3, 5, 5 select the second candidate.
            for (HypervHost candidate : candidates) {
                int points = identity.getIdentityPoints(candidate).getPoints();
                if (points > best) {
                    best = points;
                    host = candidate;
                }
            }
            // A weak best match counts as no match: a fresh host is created with the discovery
            // timestamp as its added date and zero flags. A matched host keeps its original added
            // date.
            if (host == null || best < HypervConstants.HOST_IDENTITY_MIN_POINTS) {
                host = new HypervHost().setAdded(timestamp).setFlags(0L);
            }
            // Every field is overwritten from the live session, so values stored from an earlier
            // refresh do not survive. The memory size is converted from bytes to MiB by integer
            // division, e.g. 8589934592 / 1048576 = 8192.
            host.setName(service.getHostName())
                    .setUuid(service.getHostBiosGuid())
                    .setBiosGuid(service.getHostBiosGuid())
                    .setHostname(di.getHost())
                    .setCoreCount(service.getHostCoreCount())
                    .setSocketCount(service.getHostSocketCount())
                    .setMemorySize(service.getHostMemoryBytes() / (1024 * 1024))
                    .setVersion(version)
                    .setUpdated(timestamp);
            // Exactly one parent is set: the cluster for a clustered host, the item for a
            // stand-alone one. This matches the two lookup paths in getByDiscoveryItem.
            if (cluster != null) {
                host.setCluster(cluster).setDiscoveryItem(null);
            } else {
                host.setCluster(null).setDiscoveryItem(di);
            }
            host.setCondition(Hierarchical.CONDITION.NORMAL);
            // The saved instance replaces the local one so that new networks point at the
            // persisted host.
            host = gr.save(host);
            discoverNetworks(host, service, timestamp);
            alerter.l7info(Options.prefixedBy(di), "hyperv.services.host.discovered", host.getName(), version);
            return host;
        } catch (HypervDiscoveryServiceException e) {
            throw e;
        } catch (Throwable t) {
            throw new HypervDiscoveryServiceException(t);
        }
    }

    /**
     * Each switch of the host is a network of the host, found by its GUID; networks of switches
     * the host no longer has are kept but marked NOT_FOUND.
     */
    private void discoverNetworks(HypervHost host, HypervService service, DateTime timestamp) {
        // Starts as every stored network of the host. Each network matched to a current switch is
        // removed from the list, so whatever is left at the end belongs to switches the host no
        // longer reports.
        List<Network> gone = new ArrayList<>(gr.getMultipleByAttribute(Network.class, null, Network.COLUMN_HOST, host));
        for (Msvm_VirtualEthernetSwitch vswitch : service.getVirtualEthernetSwitches()) {
            // The switch's instance id is compared case-insensitively with the network's uuid. An
            // unmatched switch gets a new network that inherits the host's masterTenantVid.
            Network network = gone.stream().filter(n -> vswitch.getInstanceId().equalsIgnoreCase(n.getUuid())).findFirst()
                    .orElseGet(() -> new Network().setHost(host).setAdded(timestamp).setMasterTenantVid(host.getMasterTenantVid()));
            // Removing a newly created network is a no-op, because it was never in the list.
            gone.remove(network);
            network.setName(vswitch.getElementName()).setUuid(vswitch.getInstanceId()).setUpdated(timestamp);
            network.setCondition(Hierarchical.CONDITION.NORMAL);
            gr.save(network);
        }
        gone.forEach(network -> network.setCondition(Hierarchical.CONDITION.NOT_FOUND));
    }
}
