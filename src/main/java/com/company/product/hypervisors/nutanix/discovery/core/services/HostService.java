/*
 * Maintains the local records of the hosts that belong to Nutanix clusters. It offers lookups by
 * cluster or by the discovery item (reached through each host's cluster), an upsert of one host
 * from an API node description, and counts used when walking a cluster's descendants. discover
 * finds any existing record by UUID within the discovery item, resolves the parent cluster through
 * ClusterService, copies the node's fields onto the record and saves it inside gr.write. The
 * public methods catch Throwable and rethrow it wrapped in NutanixDiscoveryServiceException, so
 * callers only ever see that one exception type.
 */
package com.company.product.hypervisors.nutanix.discovery.core.services;

import com.company.product.hypervisors.nutanix.discovery.core.exception.NutanixDiscoveryServiceException;
import com.company.product.hypervisors.nutanix.discovery.core.model.NutanixCluster;
import com.company.product.hypervisors.nutanix.discovery.core.model.NutanixDiscoveryItem;
import com.company.product.hypervisors.nutanix.discovery.core.model.NutanixHost;
import com.company.product.hypervisors.nutanix.discovery.core.operations.refresh.RefreshContext;
import com.company.product.hypervisors.nutanix.discovery.core.services.call.DiscoverHostRequest;
import com.company.product.services.core.annotations.NN;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.dao.Restriction;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.i18n.Lang;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.logging.Options;
import com.company.product.utils.NumberUtils;

import io.swagger.client.model.GetDtoApplianceConfigurationNodeDTO;

import java.util.Collection;
import java.util.List;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * Registered under an explicit bean name, so anything injecting it by name must use
 * "NutanixHostService".
 */
@Service("NutanixHostService")
public class HostService {
    /**
     * Discovery alerter, used for localized progress messages keyed by the strings passed to
     * l7info.
     */
    @Autowired
    @Qualifier("AlerterDiscovery")
    private Alerter alerter;

    /**
     * Persistence gateway for every query, count, save and write block in this service.
     */
    @Autowired
    private GenericResolver gr;

    @Autowired
    private ClusterService clusterService;

    @Autowired
    private VirtualMachineService virtualMachineService;

/*
    ###################################
    COMMON
    ###################################
 */

    public List<NutanixHost> getByUuid(NutanixDiscoveryItem discoveryItem, String uuid) throws NutanixDiscoveryServiceException {
        try {
            // The "cluster" alias joins each host to its cluster so the filter can reach
            // cluster.discoveryItem. UUIDs are therefore matched only within one discovery item,
            // and the list may hold several rows, which discover treats as an error.
            return gr.getMultipleByAttribute(NutanixHost.class, Restriction.withAlias("cluster"),
                    "cluster.discoveryItem", discoveryItem, "uuid", uuid);
        }
        catch (Throwable e) {
            // Catching Throwable means even Errors reach the caller as
            // NutanixDiscoveryServiceException.
            throw new NutanixDiscoveryServiceException(e);
        }
    }

    public List<NutanixHost> getByDiscoveryItem(NutanixDiscoveryItem discoveryItem) throws NutanixDiscoveryServiceException {
        try {
            return gr.getMultipleByAttribute(
                    NutanixHost.class, Restriction.withAlias("cluster"), "cluster.discoveryItem", discoveryItem
            );
        }
        catch (Throwable t) {
            throw new NutanixDiscoveryServiceException(t);
        }
    }

    public int getCountByDiscoveryItem(NutanixDiscoveryItem discoveryItem) throws NutanixDiscoveryServiceException {
        try {
            // Returns a count without loading the hosts, using the same join and filter as
            // getByDiscoveryItem.
            return gr.getInstanceCount(
                    NutanixHost.class, Restriction.withAlias("cluster"), "cluster.discoveryItem", discoveryItem
            );
        }
        catch (Throwable t) {
            throw new NutanixDiscoveryServiceException(t);
        }
    }

    public List<NutanixHost> getByCluster(NutanixCluster cluster) throws NutanixDiscoveryServiceException {
        try {
            // With a null restriction there is no join and no ordering; hosts are matched directly
            // on their cluster reference.
            return gr.getMultipleByAttribute(NutanixHost.class, null, "cluster", cluster);
        }
        catch (Throwable t) {
            throw new NutanixDiscoveryServiceException(t);
        }
    }

    public List<NutanixHost> getByCluster(List<NutanixCluster> clusters) throws NutanixDiscoveryServiceException {
        try {
            // Unlike the single-cluster overload, this one applies Restriction.NAME_ASC_CI and
            // passes a list of clusters as the value.
            return gr.getMultipleByAttribute(NutanixHost.class, Restriction.NAME_ASC_CI, "cluster", clusters);
        }
        catch (Throwable t) {
            throw new NutanixDiscoveryServiceException(t);
        }
    }

    /**
     * Logs first, then sets INACCESSIBLE and the caller's timestamp and saves. The host's other
     * fields keep their last discovered values.
     */
    public void markInaccessible(NutanixHost host, DateTime timestamp) throws NutanixDiscoveryServiceException {
        try {
            alerter.l7info("nutanix.services.host.marking.inaccessible", host.getName());
            host.setCondition(Hierarchical.CONDITION.INACCESSIBLE);
            host.setUpdated(timestamp);
            gr.save(host);
        }
        catch (Throwable t) {
            throw new NutanixDiscoveryServiceException(t);
        }
    }

/*
    ###################################
    DISCOVERY
    ###################################
 */

    /**
     * Creates or updates the host given in the request and saves it in the local database.
     *
     */
    public void discover(DiscoverHostRequest request) throws NutanixDiscoveryServiceException {
        try {
            GetDtoApplianceConfigurationNodeDTO nutanixHost = request.getHost();
            RefreshContext context = request.getRefreshContext();

            // The context's discovery item is reattached to the current session and used as the
            // log prefix. The UUID and cluster lookups below still pass the context's own
            // instance.
            NutanixDiscoveryItem di = gr.reattach(context.getDiscoveryItem());

            String name = nutanixHost.getName();
            alerter.l7info(Options.prefixedBy(di), "nutanix.services.host.start", name, nutanixHost.toString());
            String uuid = nutanixHost.getUuid();

            // get existing
            List<NutanixHost> hostList = getByUuid(context.getDiscoveryItem(), uuid);

            // create record
            NutanixHost host;
            // Upsert by UUID: no match creates a new host whose added time is the refresh
            // timestamp, one match is updated in place, and two or more abort discover with a
            // duplicate-UUID message.
            if (hostList.isEmpty()) {
                host = new NutanixHost()
                        .setUuid(uuid)
                        .setAdded(context.getTimestamp());
            }
            else if (hostList.size() == 1) {
                host = hostList.get(0);
            }
            else {
                throw new NutanixDiscoveryServiceException(Lang.get("nutanix.services.host.duplicate.uuid", uuid));
            }

            // skip create when hypervisor info is incomplete
            if (nutanixHost.getHypervisorFullName() == null) {
                // This check runs after the lookup, so an already stored host whose node lacks a
                // hypervisor full name is left unchanged rather than updated or marked.
                throw new NutanixDiscoveryServiceException(Lang.get("nutanix.services.discovery.host.no.version.skip", uuid, nutanixHost.getManagementServerName()));
            }

            // get cluster
            NutanixCluster cluster = getParentCluster(nutanixHost.getClusterUuid(), context.getDiscoveryItem());

            // isHostInMaintenanceMode yields a Boolean. The null check avoids an unboxing
            // NullPointerException and treats null as not in maintenance.
            boolean maintenanceMode = nutanixHost.isHostInMaintenanceMode() != null && nutanixHost.isHostInMaintenanceMode();

            // populate (memory size in MiB)
            host
                    .setName(name)
                    .setCluster(cluster)
                    .setHypervisorType(nutanixHost.getHypervisorType())
                    .setMaintenanceMode(maintenanceMode)
                    .setVersion(nutanixHost.getHypervisorFullName())
                    .setHostname(nutanixHost.getManagementServerName())
                    .setCoreCount(NumberUtils.toInt(nutanixHost.getNumCpuCores(), 0))
                    .setSocketCount(NumberUtils.toInt(nutanixHost.getNumCpuSockets(), 0))
                    .setMemorySize(NumberUtils.toLong(nutanixHost.getMemoryCapacityInBytes(), 0L) / 1048576L)
                    .setUpdated(context.getTimestamp())
                    .setCondition(Hierarchical.CONDITION.NORMAL);

            // The populated fields are persisted inside gr.write together with the end log line.
            // For memory, 17179869184 bytes / 1048576 = 16384 MiB. Core, socket and memory values
            // fall back to the 0 defaults passed to NumberUtils.
            gr.write(() -> {
                gr.save(host);
                alerter.l7info(Options.prefixedBy(di), "nutanix.services.host.end", name, host.toString());
            });
        }
        catch (Throwable t) {
            // This also catches the NutanixDiscoveryServiceExceptions thrown above, so those reach
            // the caller nested inside another exception of the same type.
            throw new NutanixDiscoveryServiceException(t);
        }
    }

    /**
     * Resolves the cluster by UUID within the discovery item. Exactly one match is required; zero
     * and several matches throw with different messages, and the exceptions are not wrapped here.
     */
    private NutanixCluster getParentCluster(String clusterUuid, NutanixDiscoveryItem discoveryItem) throws NutanixDiscoveryServiceException {
        List<NutanixCluster> clusterList = clusterService.getByUuid(discoveryItem, clusterUuid);
        if (clusterList.isEmpty()) {
            throw new NutanixDiscoveryServiceException(Lang.get("nutanix.services.host.unknown.cluster"));
        }
        else if (clusterList.size() != 1) {
            throw new NutanixDiscoveryServiceException(Lang.get("nutanix.services.host.duplicate.cluster"));
        }
        return clusterList.get(0);
    }

/*
    ###################################
    DESCENDANTS
    ###################################
 */

    public int countDescendantsByCluster(@NN NutanixCluster cluster) throws NutanixDiscoveryServiceException {
        try {
            int total = 0;
            // Counts the hosts directly under the cluster and adds the cluster's virtual machines
            // from countDescendants; for example, 3 hosts and 40 VMs give 43.
            Collection<NutanixHost> hosts = gr.getMultipleByAttribute(NutanixHost.class, Restriction.withAlias("cluster"), "cluster", cluster);
            total += hosts.size();
            total += countDescendants(cluster);
            return total;
        }
        catch (Throwable t) {
            throw new NutanixDiscoveryServiceException(t);
        }
    }

    /**
     * Counts only the cluster's virtual machines, as reported by
     * VirtualMachineService.countByCluster; hosts are added by countDescendantsByCluster.
     */
    public int countDescendants(@NN NutanixCluster cluster) throws NutanixDiscoveryServiceException {
        try {
            int total = 0;
            total += virtualMachineService.countByCluster(cluster);
            return total;
        }
        catch (Throwable t) {
            throw new NutanixDiscoveryServiceException(t);
        }
    }
}
