/*
 * Keeps stored datastores in line with the vCenters behind Cloud Director. refresh connects to the
 * datastore's vCenter through the vSphere API and updates capacity, free space and condition in
 * one write transaction. store copies a datastore object already fetched from a vCenter into the
 * inventory, creating the record the first time it is seen. Both methods map the summary's
 * accessible flag to NORMAL or INACCESSIBLE.
 */
package com.company.product.hypervisors.vcloud.discovery.core.services;

import com.company.product.hypervisors.vcloud.discovery.core.model.Datastore;
import com.company.product.hypervisors.vcloud.discovery.core.model.VirtualCenter;
import com.company.product.hypervisors.vcloud.discovery.core.model.VirtualCenterHostInfo;
import com.company.product.hypervisors.vcloud.discovery.core.services.exception.DatastoreServiceException;
import com.company.product.hypervisors.vcloud.util.VcloudUtils;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.utils.DatetimeUtils;
import com.vmware.vim25.DatastoreSummary;
import com.vmware.vim25.ManagedObjectNotFound;
import com.vmware.vim25.mo.ServiceInstance;

import org.joda.time.DateTime;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.util.logging.Alerter;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * Datastores of the vCenters behind Cloud Directors.
 */
@Service("VcloudDatastoreService")
public class DatastoreService {

    @Autowired
    @Qualifier("AlerterDiscovery")
    private Alerter alerter;

    @Autowired
    private GenericResolver gr;

    /**
     * Reads the datastore's capacity and free space from its vCenter again; a datastore the vCenter
     * no longer has becomes NOT_FOUND.
     */
    public Datastore refresh(Datastore datastore) throws DatastoreServiceException {
        try {
            // The holder array lets the write lambda return the saved entity.
            final Datastore[] result = new Datastore[1];
            gr.write(() -> {
                Datastore local = gr.reattach(datastore);
                VirtualCenter vc = local.getVirtualCenter();
                VirtualCenterHostInfo hostInfo = VcloudUtils.toHostInfo(vc);
                // A service instance is opened for each call and closed when the try block ends,
                // including on exceptions.
                try (ServiceInstance si = VcloudUtils.createServiceInstance(hostInfo)) {
                    // The managed object is built directly from the stored MoRef, so no inventory
                    // search is needed; a MoRef the vCenter no longer knows raises
                    // ManagedObjectNotFound.
                    DatastoreSummary summary = new com.vmware.vim25.mo.Datastore(si.getServerConnection(),
                            new com.vmware.vim25.ManagedObjectReference("Datastore", local.getMorId())).getSummary();
                    local.setCapacity(summary.getCapacity()).setFreeSpace(summary.getFreeSpace());
                    local.setCondition(summary.isAccessible() ? Hierarchical.CONDITION.NORMAL : Hierarchical.CONDITION.INACCESSIBLE);
                } catch (ManagedObjectNotFound gone) {
                    // Capacity and free space keep their last values in this case; only the
                    // condition changes.
                    local.setCondition(Hierarchical.CONDITION.NOT_FOUND);
                }
                // Set on both paths, so updated records the time of the last check rather than the
                // last successful read.
                local.setUpdated(DatetimeUtils.getCurrentDatetime());
                result[0] = gr.save(local);
            });
            return result[0];
        } catch (Throwable t) {
            // Any failure is wrapped, including connection errors raised inside the write lambda.
            throw new DatastoreServiceException(t);
        }
    }

    /**
     * Stores the vCenter's datastore (matched by its MoRef) as the vCenter reports it; called in a
     * write transaction.
     */
    public Datastore store(com.vmware.vim25.mo.Datastore raw, VirtualCenter vc, DateTime timestamp) {
        // The lookup uses both the MoRef value and the vCenter, so equal MoRef values from
        // different vCenters map to separate records.
        Datastore datastore = gr.getSingleByAttribute(Datastore.class, null, "morId", raw.getMOR().getValue(), "virtualCenter", vc);
        if (datastore == null) {
            datastore = new Datastore().setMorId(raw.getMOR().getValue()).setVirtualCenter(vc);
            // added is set only on creation, while updated is rewritten on every store; both use
            // the caller's timestamp.
            datastore.setAdded(timestamp);
        }
        DatastoreSummary summary = raw.getSummary();
        datastore.setName(summary.getName()).setType(summary.getType()).setCapacity(summary.getCapacity())
                .setFreeSpace(summary.getFreeSpace()).setUpdated(timestamp);
        datastore.setCondition(summary.isAccessible() ? Hierarchical.CONDITION.NORMAL : Hierarchical.CONDITION.INACCESSIBLE);
        return gr.save(datastore);
    }
}
