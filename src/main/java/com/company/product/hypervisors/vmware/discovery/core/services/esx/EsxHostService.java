/*
 * Keeps the stored ESXi hosts in step with vSphere and answers queries about them. During
 * discovery, store is called for each host system inside one resolver write. It finds the stored
 * host by MOR id and datacenter or creates it, copies summary, hardware and identity data, and
 * links the datastores and networks resolved through the DiscoveryContext maps. It then saves the
 * host and records it in the context's host map and found-host set, which
 * VirtualMachineService.placeInTree later reads. The remaining methods are resolver queries by
 * cluster, datacenter, vCenter, discovery item or folder, each wrapping any failure in
 * EsxHostServiceException.
 */
package com.company.product.hypervisors.vmware.discovery.core.services.esx;

import com.company.product.hypervisors.vmware.discovery.core.context.DiscoveryContext;
import com.company.product.hypervisors.vmware.discovery.core.model.Cluster;
import com.company.product.hypervisors.vmware.discovery.core.model.Datacenter;
import com.company.product.hypervisors.vmware.discovery.core.model.Datastore;
import com.company.product.hypervisors.vmware.discovery.core.model.EsxHost;
import com.company.product.hypervisors.vmware.discovery.core.model.Folder;
import com.company.product.hypervisors.vmware.discovery.core.model.Network;
import com.company.product.hypervisors.vmware.discovery.core.model.VirtualCenter;
import com.company.product.hypervisors.vmware.discovery.core.model.VmwareDiscoveryItem;
import com.company.product.hypervisors.vmware.discovery.core.services.exception.EsxHostServiceException;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.dao.Restriction;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.util.logging.Alerter;
import com.company.product.utils.StringUtils;
import com.vmware.vim25.AboutInfo;
import com.vmware.vim25.HostHardwareSummary;
import com.vmware.vim25.HostListSummary;
import com.vmware.vim25.HostSystemPowerState;
import com.vmware.vim25.mo.HostSystem;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * Stored ESXi hosts: storing a host as discovered and the lookups by place in the tree.
 */
@Service("VmwareEsxHostService")
public class EsxHostService {

    /**
     * Discovery alerter; store logs one info message through it for each saved host.
     */
    @Autowired
    @Qualifier("AlerterDiscovery")
    private Alerter alerter;

    /**
     * Resolver behind every query and write here; entities taken from the context are reattached
     * through it before they are linked to a host.
     */
    @Autowired
    private GenericResolver gr;

    /**
     * Stores the host (new or updated, matched by MOR id within the datacenter): name, hardware,
     * power state, identity, its datastores and networks as far as the context knows them. The
     * host's id is added to the context's found hosts.
     */
    public EsxHost store(DiscoveryContext context, Cluster cluster, Folder folder, HostSystem hostSystem) throws EsxHostServiceException {
        // Any Throwable, including those from the vSphere calls inside the lambda, leaves as
        // EsxHostServiceException with the cause kept.
        try {
            // One-element holder: the lambda passed to gr.write cannot assign a local, so it puts
            // the saved host here and the method reads it after write returns.
            final Object[] result = new Object[1];
            gr.write(() -> {
                // The context's datacenter is reattached before it is used in the lookup and in
                // the links set below.
                Datacenter datacenter = gr.reattach(context.getDatacenter());
                String morId = hostSystem.getMOR().getValue();
                // A host is identified by MOR id within its datacenter, so the same MOR id under
                // another datacenter is a different stored host.
                EsxHost host = gr.getSingleByAttribute(EsxHost.class, null, "morId", morId, "datacenter", datacenter);
                boolean isNew = host == null;
                if (isNew) {
                    // The added timestamp is set only on creation; every run overwrites the
                    // updated timestamp below.
                    host = new EsxHost().setAdded(context.getTimestamp()).setMorId(morId);
                }
                HostListSummary summary = hostSystem.getSummary();
                HostHardwareSummary hardware = summary.getHardware();
                AboutInfo product = summary.getConfig();
                // The context's vCenter wins; without one, the datacenter's vCenter is used, which
                // may itself be null.
                VirtualCenter virtualCenter = context.getVirtualCenter() != null ? gr.reattach(context.getVirtualCenter())
                        : datacenter.getVirtualCenter();
                // The name is unescaped with unescapeVmwareUrlChars, while hostname and the
                // identity info keep the raw name from vSphere.
                host.setName(StringUtils.unescapeVmwareUrlChars(hostSystem.getName()))
                        .setUuid(hardware.getUuid())
                        .setHostname(hostSystem.getName())
                        .setSocketCount((int) hardware.getNumCpuPkgs())
                        .setCoreCount((int) hardware.getNumCpuCores())
                        .setPowerState(toPowerState(summary.getRuntime().getPowerState()))
                        .setHwVersion(maxHwVersion(product))
                        .setVirtualCenter(virtualCenter)
                        .setDatacenter(datacenter)
                        .setCluster(cluster == null ? null : gr.reattach(cluster))
                        .setFolder(folder == null ? null : gr.reattach(folder))
                        .setIdentityInfo(new EsxIdentityInfo(hostSystem.getName(), morId, hardware.getUuid(), null, null, null, null,
                                summary.getManagementServerIp(), product.getVersion(), product.getApiVersion(), hostSystem.getName()))
                        .setUpdated(context.getTimestamp());
                // Each store marks the host NORMAL again.
                host.setCondition(Hierarchical.CONDITION.NORMAL);
                List<Datastore> datastores = new ArrayList<>();
                // The datastore list is rebuilt on every run. Each datastore is taken from the
                // context map by MOR id, else from the stored datastores of this datacenter; one
                // found in neither is left out without a warning.
                for (com.vmware.vim25.mo.Datastore ds : hostSystem.getDatastores()) {
                    Datastore stored = context.getDatastores() == null ? null : context.getDatastores().get(ds.getMOR().getValue());
                    if (stored == null) {
                        stored = gr.getSingleByAttribute(Datastore.class, null, "morId", ds.getMOR().getValue(), "datacenter", datacenter);
                    }
                    if (stored != null) {
                        datastores.add(gr.reattach(stored));
                    }
                }
                host.setDatastores(datastores);
                // Without a network map in the context, the host's stored networks are kept as
                // they are. With one, the list is replaced, and networks missing from the map are
                // left out, with no stored lookup as there is for datastores.
                if (context.getNetworks() != null) {
                    List<Network> networks = new ArrayList<>();
                    for (com.vmware.vim25.mo.Network net : hostSystem.getNetworks()) {
                        Network network = context.getNetworks().get(net.getMOR().getValue());
                        if (network != null) {
                            networks.add(gr.reattach(network));
                        }
                    }
                    host.setNetworks(networks);
                }
                EsxHost saved = gr.save(host);
                // Keyed by MOR id, so later steps in the same run, such as a VM's host lookup in
                // VirtualMachineService, find this saved host without a query.
                if (context.getEsxHosts() != null) {
                    context.getEsxHosts().put(morId, saved);
                }
                if (context.getFoundEsxHosts() != null) {
                    // The id is recorded after save, so a new host already has one.
                    context.getFoundEsxHosts().add(saved.getId());
                }
                alerter.l7info("vmware.services.discovery.found.host", saved.getName(), morId);
                result[0] = saved;
                return;
            });
            return (EsxHost) result[0];
        } catch (Throwable t) {
            throw new EsxHostServiceException(t);
        }
    }

    /**
     * Maps the vSphere power state; null and any state not listed give UNKNOWN.
     */
    private static EsxHost.PowerState toPowerState(HostSystemPowerState state) {
        if (state == null) {
            return EsxHost.PowerState.UNKNOWN;
        }
        switch (state) {
            case POWERED_ON:
                return EsxHost.PowerState.ON;
            case POWERED_OFF:
                return EsxHost.PowerState.OFF;
            case STAND_BY:
                return EsxHost.PowerState.STANDBY;
            default:
                return EsxHost.PowerState.UNKNOWN;
        }
    }

    /**
     * The highest virtual hardware version the host's ESXi version runs.
     */
    private static Long maxHwVersion(AboutInfo product) {
        // Each MAX_HW_VERSION key that is a prefix of the version string sets best. When several
        // keys match, the value of the last one in the map's iteration order is returned; no match
        // or no version gives null.
        Long best = null;
        String version = product == null ? null : product.getVersion();
        if (version == null) {
            return null;
        }
        for (java.util.Map.Entry<String, Long> entry
                : com.company.product.hypervisors.vmware.constants.VmwareConstants.MAX_HW_VERSION.entrySet()) {
            if (version.startsWith(entry.getKey())) {
                best = entry.getValue();
            }
        }
        return best;
    }

    /**
     * Hosts whose cluster attribute is this cluster, ordered by the NAME_ASC_CI restriction;
     * getClusterContents returns this same list.
     */
    public List<EsxHost> getByCluster(Cluster cluster) throws EsxHostServiceException {
        try {
            return gr.getMultipleByAttribute(EsxHost.class, Restriction.NAME_ASC_CI, "cluster", cluster);
        } catch (Throwable t) {
            throw new EsxHostServiceException(t);
        }
    }

    /** The hosts of the cluster, in name order. */
    public List<EsxHost> getClusterContents(Cluster cluster) throws EsxHostServiceException {
        return getByCluster(cluster);
    }

    public List<EsxHost> getClusterContentsOrderByHostname(Cluster cluster) throws EsxHostServiceException {
        // The list is copied first so the resolver's list is not sorted in place; List.sort is
        // stable, so hosts with equal hostnames keep their NAME_ASC_CI order.
        List<EsxHost> hosts = new ArrayList<>(getByCluster(cluster));
        // Compared in lower case, with a null hostname treated as empty, so the hostnames esx-B,
        // null and esx-a sort as null, esx-a, esx-B.
        hosts.sort(Comparator.comparing(h -> h.getHostname() == null ? "" : h.getHostname().toLowerCase()));
        return hosts;
    }

    /**
     * Same query as getByCluster, on the datacenter attribute.
     */
    public List<EsxHost> getByDatacenter(Datacenter datacenter) throws EsxHostServiceException {
        try {
            return gr.getMultipleByAttribute(EsxHost.class, Restriction.NAME_ASC_CI, "datacenter", datacenter);
        } catch (Throwable t) {
            throw new EsxHostServiceException(t);
        }
    }

    /**
     * Same query as getByCluster, on the virtualCenter attribute.
     */
    public List<EsxHost> getByVc(VirtualCenter virtualCenter) throws EsxHostServiceException {
        try {
            return gr.getMultipleByAttribute(EsxHost.class, Restriction.NAME_ASC_CI, "virtualCenter", virtualCenter);
        } catch (Throwable t) {
            throw new EsxHostServiceException(t);
        }
    }

    /** The hosts with this MOR id under the discovery item. */
    public Collection<EsxHost> getByDi(VmwareDiscoveryItem di, String morId) throws EsxHostServiceException {
        try {
            List<EsxHost> result = new ArrayList<>();
            // Loads every stored host with this MOR id and keeps those whose discovery item has
            // di's id. Hosts without a discovery item are skipped, and di must not be null once
            // any host has one.
            for (EsxHost host : gr.getMultipleByAttribute(EsxHost.class, null, "morId", morId)) {
                if (host.getDiscoveryItem() != null && host.getDiscoveryItem().getId().equals(di.getId())) {
                    result.add(host);
                }
            }
            return result;
        } catch (Throwable t) {
            throw new EsxHostServiceException(t);
        }
    }

    /** The hosts directly in the folder. */
    public int countDescendantsByFolder(Folder folder) throws EsxHostServiceException {
        try {
            return gr.getInstanceCount(EsxHost.class, null, "folder", folder);
        } catch (Throwable t) {
            throw new EsxHostServiceException(t);
        }
    }
}
