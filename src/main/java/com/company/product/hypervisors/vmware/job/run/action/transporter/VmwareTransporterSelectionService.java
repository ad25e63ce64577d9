package com.company.product.hypervisors.vmware.job.run.action.transporter;

import com.company.product.hypervisors.vmware.discovery.core.model.Cluster;
import com.company.product.hypervisors.vmware.discovery.core.model.Datastore;
import com.company.product.hypervisors.vmware.discovery.core.model.EsxHost;
import com.company.product.hypervisors.vmware.discovery.core.model.ResourcePool;
import com.company.product.hypervisors.vmware.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.vmware.util.VmwareUtils;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.hypervisor.interfaces.VirtualHost;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.job.management.core.model.JobOptions;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.management.core.model.TransporterMapping;
import com.company.product.services.job.run.processing.service.transporterDetection.AbstractTransporterSelectionService;
import com.company.product.services.job.run.processing.service.transporterDetection.TransporterSelectionException;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Service;

/**
 * Transporter selection for VMware: the ESXi host of a VM or target location, its cluster,
 * datacenter and vCenter as the parents transporters can be assigned to, the transporter that
 * relays the vCenter connection, and the manual transporter mappings of a job.
 */
@Service
public class VmwareTransporterSelectionService extends AbstractTransporterSelectionService {

    @Override
    protected Identifiable[] getHostParents(VirtualHost host) throws TransporterSelectionException {
        try {
            if (!(host instanceof EsxHost esx)) {
                return new Identifiable[0];
            }
            EsxHost local = gr.reattach(esx);
            return nonNull(local.getCluster(), local.getFolder(), local.getDatacenter(), local.getVirtualCenter());
        } catch (Throwable t) {
            throw new TransporterSelectionException(t);
        }
    }

    @Override
    protected TransporterHost resolveProxyTransporter(VirtualHost host) throws TransporterSelectionException {
        try {
            return host instanceof EsxHost esx ? VmwareUtils.getProxyTransporter(gr, esx) : null;
        } catch (Throwable t) {
            throw new TransporterSelectionException(t);
        }
    }

    @Override
    protected VirtualHost getSourceHost(Identifiable sourceObject) throws TransporterSelectionException {
        try {
            return sourceObject instanceof VirtualMachine vm ? gr.reattach(vm).getHost() : null;
        } catch (Throwable t) {
            throw new TransporterSelectionException(t);
        }
    }

    /**
     * The ESXi host data is written to: the host itself, the first host of a cluster, the host or
     * cluster of a resource pool, the host of a VM, or a host that mounts a datastore.
     */
    @Override
    protected VirtualHost getTargetHost(Identifiable targetLuObject) throws TransporterSelectionException {
        try {
            Identifiable local = targetLuObject == null ? null : gr.reattach(targetLuObject);
            if (local instanceof EsxHost host) {
                return host;
            }
            if (local instanceof VirtualMachine vm) {
                return vm.getHost();
            }
            if (local instanceof ResourcePool pool) {
                if (pool.getEsxHost() != null) {
                    return pool.getEsxHost();
                }
                return firstHost(pool.getCluster());
            }
            if (local instanceof Cluster cluster) {
                return firstHost(cluster);
            }
            if (local instanceof Datastore datastore) {
                for (EsxHost host : gr.getMultipleByAttribute(EsxHost.class, null, EsxHost.COLUMN_DATACENTER, datastore.getDatacenter())) {
                    if (host.getDatastores().contains(datastore)) {
                        return host;
                    }
                }
            }
            return null;
        } catch (Throwable t) {
            throw new TransporterSelectionException(t);
        }
    }

    private EsxHost firstHost(Cluster cluster) {
        if (cluster == null) {
            return null;
        }
        List<EsxHost> hosts = gr.getMultipleByAttribute(EsxHost.class, null, EsxHost.COLUMN_CLUSTER, cluster);
        for (EsxHost host : hosts) {
            if (host.isAccessible()) {
                return host;
            }
        }
        return hosts.isEmpty() ? null : hosts.get(0);
    }

    /**
     * The VM, its resource pool, host, cluster and datacenter: the objects a source transporter
     * mapping can name.
     */
    @Override
    protected Identifiable[] getSourceLuObjects(Identifiable sourceObject) throws TransporterSelectionException {
        try {
            if (!(sourceObject instanceof VirtualMachine vm)) {
                return new Identifiable[0];
            }
            VirtualMachine local = gr.reattach(vm);
            return nonNull(local, local.getResourcePool(), local.getHost(), local.getCluster(), local.getDatacenter());
        } catch (Throwable t) {
            throw new TransporterSelectionException(t);
        }
    }

    /**
     * The target location and the host and cluster above it: the objects a target transporter
     * mapping can name.
     */
    @Override
    public Identifiable[] getTargetLuObjects(@N Identifiable targetLuObject) throws TransporterSelectionException {
        try {
            if (targetLuObject == null) {
                return new Identifiable[0];
            }
            // the host and cluster are read in one session, also for callers outside one
            Identifiable[][] objects = new Identifiable[1][];
            gr.read(() -> {
                Identifiable local = gr.reattach(targetLuObject);
                VirtualHost host = getTargetHost(local);
                Cluster cluster = host instanceof EsxHost esx ? esx.getCluster() : null;
                objects[0] = nonNull(local, host == local ? null : host, cluster == local ? null : cluster);
            });
            return objects[0];
        } catch (TransporterSelectionException e) {
            throw e;
        } catch (Throwable t) {
            throw new TransporterSelectionException(t);
        }
    }

    /**
     * Hot add works when the transporter's VM runs on the same ESXi host, or in the same cluster,
     * as the target of the source object.
     */
    public Boolean canUseHotAddForTarget(EsxHost transporterEsx, SourceObject sourceObject) throws TransporterSelectionException {
        if (transporterEsx == null || sourceObject == null || sourceObject.getTargetVid() == null) {
            return false;
        }
        Identifiable target = InventoryUtils.get(gr, sourceObject.getTargetVid());
        VirtualHost targetHost = getTargetHost(target);
        if (!(targetHost instanceof EsxHost targetEsx)) {
            return false;
        }
        EsxHost transporterHost = gr.reattach(transporterEsx);
        if (targetEsx.getId().equals(transporterHost.getId())) {
            return true;
        }
        return targetEsx.getCluster() != null && transporterHost.getCluster() != null
                && targetEsx.getCluster().getId().equals(transporterHost.getCluster().getId());
    }

    public TransporterHost getManuallyConfiguredTargetTransporter(SourceObject sourceObject, JobOptions jobOptions)
            throws TransporterSelectionException {
        return getManuallyConfiguredTargetTransporter(sourceObject, jobOptions, false);
    }

    /**
     * The transporter the job names for the target side: a target mapping of the replica's
     * location, else the job's single target transporter.
     *
     * @param forgottenReplica the replica is no longer a target of the source object, so its own
     *                         location is looked up from the target VID only
     */
    public TransporterHost getManuallyConfiguredTargetTransporter(SourceObject sourceObject, JobOptions jobOptions, boolean forgottenReplica)
            throws TransporterSelectionException {
        if (sourceObject != null && sourceObject.getTargetVid() != null) {
            Identifiable target = InventoryUtils.get(gr, sourceObject.getTargetVid());
            TransporterMapping mapping = getCustomTransporterMapping(jobOptions, false, getTargetLuObjects(target));
            if (mapping != null && mapping.getTransporterHost() != null) {
                return mapping.getTransporterHost();
            }
        }
        return jobOptions == null ? null : jobOptions.getTargetTransporterHost();
    }

    private static Identifiable[] nonNull(Identifiable... items) {
        List<Identifiable> result = new ArrayList<>(items.length);
        for (Identifiable item : items) {
            if (item != null) {
                result.add(item);
            }
        }
        return result.toArray(new Identifiable[0]);
    }
}
