/*
 * Serves stored Datastore records and the vSphere calls that act on datastores. The lookups filter
 * either by query or in memory by discovery item id. refresh reads capacity and free space from
 * vSphere into the record. reSignatureSnapshotDatastore and destroyDatastore mount and remove
 * snapshot datastores on a host, and destroyDatastore also deletes the matching records; hostsOf
 * finds the hosts to remove through. The public methods wrap failures in
 * DatastoreServiceException.
 */
package com.company.product.hypervisors.vmware.discovery.core.services;

import com.company.product.dto.ImmutablePair;
import com.company.product.dto.Pair;
import com.company.product.hypervisors.vmware.discovery.core.model.Datacenter;
import com.company.product.hypervisors.vmware.discovery.core.model.Datastore;
import com.company.product.hypervisors.vmware.discovery.core.model.VmwareDiscoveryItem;
import com.company.product.hypervisors.vmware.discovery.core.services.exception.DatastoreServiceException;
import com.company.product.hypervisors.vmware.util.VmwareUtils;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.hypervisor.interfaces.DiscoveryItem;
import com.company.product.utils.DatetimeUtils;
import com.vmware.vim25.DatastoreSummary;
import com.vmware.vim25.HostResignatureRescanResult;
import com.vmware.vim25.mo.ServiceInstance;
import com.vmware.vim25.ManagedObjectNotFound;
import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.TaskInfoState;
import com.vmware.vim25.mo.HostSystem;
import com.vmware.vim25.mo.Task;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.dao.Restriction;
import com.company.product.services.util.logging.Alerter;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import java.util.ArrayList;
import java.util.List;

/**
 * Stored datastores: lookups, a refresh of the capacity figures from the host, and the
 * snapshot-datastore operations of storage-snapshot jobs.
 */
@Service("VmwareDatastoreService")
public class DatastoreService {

    @Autowired
    @Qualifier("AlerterDiscovery")
    private Alerter alerter;

    @Autowired
    private GenericResolver gr;

    public List<Datastore> getAll() throws DatastoreServiceException {
        try {
            return gr.getAllSortedByName(Datastore.class);
        } catch (Throwable t) {
            throw new DatastoreServiceException(t);
        }
    }

    /** The datastore with its discovery item loaded (found through its lazy datacenter), to be read after this call. */
    @Transactional(readOnly = true)
    public Datastore getById(Long id) throws DatastoreServiceException {
        try {
            // When no row exists, the ternary passes null instead of calling getDiscoveryItem on a
            // missing datastore.
            Datastore datastore = gr.get(Datastore.class, id);
            // Forces the lazy discovery item to load inside the read-only transaction, so callers
            // can read it after the transaction has ended.
            org.hibernate.Hibernate.initialize(datastore == null ? null : datastore.getDiscoveryItem());
            return datastore;
        } catch (Throwable t) {
            throw new DatastoreServiceException(t);
        }
    }

    /** The datastores under the discovery item (read in one transaction: each one's item is found through its lazy datacenter). */
    @Transactional(readOnly = true)
    public List<Datastore> getByDi(DiscoveryItem di) throws DatastoreServiceException {
        List<Datastore> result = new ArrayList<>();
        // getAll is called on this, not through a Spring proxy, so it runs inside this method's
        // read-only transaction. That keeps each datastore's lazy datacenter loadable during the
        // loop, which filters every stored datastore in memory.
        for (Datastore ds : getAll()) {
            if (ds.getDiscoveryItem() != null && ds.getDiscoveryItem().getId().equals(di.getId())) {
                result.add(ds);
            }
        }
        return result;
    }

    /** The datastores with this MOR id under the discovery item. */
    public List<Datastore> getByDi(VmwareDiscoveryItem di, String morId) throws DatastoreServiceException {
        try {
            List<Datastore> result = new ArrayList<>();
            // The same MOR id can appear under several discovery items, so rows are fetched by MOR
            // id and then kept only when their item's id equals di's; rows without an item are
            // dropped.
            for (Datastore ds : gr.getMultipleByAttribute(Datastore.class, null, "morId", morId)) {
                if (ds.getDiscoveryItem() != null && ds.getDiscoveryItem().getId().equals(di.getId())) {
                    result.add(ds);
                }
            }
            return result;
        } catch (Throwable t) {
            throw new DatastoreServiceException(t);
        }
    }

    /** Datastores of the datacenter outside any datastore cluster. */
    public List<Datastore> getTopLevel(Datacenter datacenter) throws DatastoreServiceException {
        try {
            // Two attribute pairs must both match: the datacenter, and a null datastore cluster.
            return gr.getMultipleByAttribute(Datastore.class, Restriction.NAME_ASC_CI, Datastore.DATACENTER_COLUMN, datacenter,
                    Datastore.DATASTORE_CLUSTER_COLUMN, null);
        } catch (Throwable t) {
            throw new DatastoreServiceException(t);
        }
    }

    /**
     * Reads the datastore's capacity and free space from the host again; a datastore the host no
     * longer has becomes NOT_FOUND.
     */
    public Datastore refresh(Datastore datastore) throws DatastoreServiceException {
        try {
            final Object[] result = new Object[1];
            gr.write(() -> {
                // The record is reattached inside the write so that its changes are saved in the
                // same unit of work.
                Datastore local = gr.reattach(datastore);
                try (ServiceInstance si = VmwareUtils.createServiceInstance(gr, local)) {
                    // The summary is read from vSphere in one call; capacity and free space are
                    // updated even when the datastore is inaccessible.
                    DatastoreSummary summary = VmwareUtils.createDs(local.getMorId(), si).getSummary();
                    local.setCapacity(summary.getCapacity()).setFreeSpace(summary.getFreeSpace());
                    local.setCondition(summary.isAccessible() ? Hierarchical.CONDITION.NORMAL : Hierarchical.CONDITION.INACCESSIBLE);
                } catch (ManagedObjectNotFound gone) {
                    // When vSphere no longer knows the MOR id, only the condition changes and the
                    // old capacity figures stay. Any other failure leaves gr.write and is wrapped
                    // below.
                    local.setCondition(Hierarchical.CONDITION.NOT_FOUND);
                }
                // The timestamp is set on both paths, so it records the last attempt, not the last
                // success.
                local.setUpdated(DatetimeUtils.getCurrentDatetime());
                result[0] = gr.save(local);
                return;
            });
            return (Datastore) result[0];
        } catch (Throwable t) {
            throw new DatastoreServiceException(t);
        }
    }

    /**
     * Mounts the snapshot copy of a VMFS volume on the host under a new signature and returns the
     * new datastore's MOR id and name.
     */
    public Pair<String, String> reSignatureSnapshotDatastore(VmwareDiscoveryItem di, String hostMorId, String snapshotVolumeUuid)
            throws DatastoreServiceException {
        try (ServiceInstance si = VmwareUtils.createServiceInstance(gr, di)) {
            HostSystem host = VmwareUtils.createHostSystem(hostMorId, si);
            // The new signature is applied by a host task, and waitForTask blocks until it ends; a
            // non-success state throws with vSphere's message or a generic one.
            Task task = host.getHostDatastoreSystem().resignatureUnresolvedVmfsVolume_Task(snapshotVolumeUuid);
            if (!TaskInfoState.SUCCESS.value().equals(task.waitForTask())) {
                throw new IllegalStateException(task.getTaskInfo().getError() == null ? "Resignature failed"
                        : task.getTaskInfo().getError().getLocalizedMessage());
            }
            // The rescan result holds a reference to the newly mounted datastore, whose value is
            // the MOR id returned first in the pair.
            ManagedObjectReference mor = ((HostResignatureRescanResult) task.getTaskInfo().getResult()).getResult();
            // The name is read in the same session that is still open, before it closes.
            String name = VmwareUtils.createDs(mor.getValue(), si).getName();
            alerter.l7info("vmware.services.discovery.found.datastore", name, mor.getValue());
            return new ImmutablePair<>(mor.getValue(), name);
        } catch (Throwable t) {
            throw new DatastoreServiceException(t);
        }
    }

    /** Unmounts a snapshot datastore mounted by reSignatureSnapshotDatastore and forgets it. */
    public void destroyDatastore(VmwareDiscoveryItem di, String datastoreMorId) throws DatastoreServiceException {
        try (ServiceInstance si = VmwareUtils.createServiceInstance(gr, di)) {
            com.vmware.vim25.mo.Datastore datastore = VmwareUtils.createDs(datastoreMorId, si);
            // Only the first host returned removes the datastore, because of the break. If no
            // stored host mounts it, nothing is removed in vSphere, but the stored records below
            // are still deleted.
            for (com.vmware.vim25.mo.HostSystem host : hostsOf(si, di, datastoreMorId)) {
                host.getHostDatastoreSystem().removeDatastore(datastore);
                break;
            }
            gr.write(() -> {
                // Deletes every stored row with this MOR id under the discovery item, in one
                // write.
                for (Datastore stored : getByDi(di, datastoreMorId)) {
                    gr.remove(stored);
                }
            });
        } catch (Throwable t) {
            throw new DatastoreServiceException(t);
        }
    }

    /** The stored hosts of the discovery item that mount the datastore, as host objects of the session. */
    private List<HostSystem> hostsOf(ServiceInstance si, VmwareDiscoveryItem di, String datastoreMorId) {
        List<HostSystem> result = new ArrayList<>();
        try {
            // Goes through every stored ESXi host and its datastores in a read. Each datastore
            // entry that matches both the MOR id and the discovery item adds that host once more,
            // as an object bound to the session si.
            gr.read(() -> {
                for (com.company.product.hypervisors.vmware.discovery.core.model.EsxHost host
                        : gr.getAll(com.company.product.hypervisors.vmware.discovery.core.model.EsxHost.class)) {
                    for (Datastore ds : host.getDatastores()) {
                        if (datastoreMorId.equals(ds.getMorId()) && ds.getDiscoveryItem() != null
                                && ds.getDiscoveryItem().getId().equals(di.getId())) {
                            result.add(VmwareUtils.createHostSystem(host.getMorId(), si));
                        }
                    }
                }
            });
        } catch (Exception e) {
            // Checked exceptions from gr.read are rethrown unchecked, and destroyDatastore's catch
            // then wraps them.
            throw new IllegalStateException(e);
        }
        return result;
    }
}
