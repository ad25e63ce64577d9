/*
 * Removes objects that VMware jobs left behind, and tells which inventory item owns such an
 * object. remove maps the object's type id to a VMware type and loads the parent discovery item
 * from the numeric parent id. It then destroys a datastore through DatastoreService, or opens a
 * vSphere connection to remove a VM snapshot or to power off and destroy a VM. isParentOf matches
 * a discovery item by its id and a discovered VM by its managed object id.
 */
package com.company.product.hypervisors.vmware.volatiles;

import com.company.product.hypervisors.vmware.constants.VmwareConstants;
import com.company.product.hypervisors.vmware.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.vmware.discovery.core.model.VmwareDiscoveryItem;
import com.company.product.hypervisors.vmware.discovery.core.services.DatastoreService;
import com.company.product.hypervisors.vmware.util.VmwareUtils;
import com.vmware.vim25.mo.ServiceInstance;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.i18n.Lang;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.volatiles.VolatileObjectServiceException;
import com.company.product.services.util.volatiles.integration.VolatileObjectServiceIntegration;
import com.company.product.services.util.volatiles.integration.call.RemoveIntegrationVolatileObjectRequest;
import com.company.product.services.util.volatiles.model.VolatileObject;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Undoes what a VMware job left behind: a snapshot datastore mounted for a storage-snapshot job
 * (parent: the discovery item id), a VM snapshot or a temporary VM (parent: the discovery item id).
 */
@Component
public class VmwareVolatileObjectServiceIntegration implements VolatileObjectServiceIntegration {

    /**
     * How the integration-specific part of an object is serialized.
     */
    public enum SERIALIZED_OBJECT_TYPE {
        GENERIC
    }

    @Autowired
    private GenericResolver gr;

    @Autowired
    @Qualifier("AlerterMain")
    private Alerter alerter;

    @Autowired
    private DatastoreService datastoreService;

    @Override
    public void remove(RemoveIntegrationVolatileObjectRequest request) throws VolatileObjectServiceException {
        VolatileObject vo = request.getVolatileObject();
        // An unknown type id fails here, before any lookup or connection is made.
        VmwareConstants.TYPE type = VmwareConstants.TYPE.getByValue(vo.getObjectTypeId());
        if (type == null) {
            throw new VolatileObjectServiceException(Lang.get("vmware.services.volatile.type.not.supported", vo.getObjectTypeId()));
        }
        try {
            // The parent id is stored as a string: "42" loads item 42, while a non-numeric value
            // makes Long.valueOf throw, and the last catch wraps that.
            VmwareDiscoveryItem di = gr.get(VmwareDiscoveryItem.class, Long.valueOf(vo.getParentId()));
            if (di == null) {
                // Without its parent there is no account to connect with, so the call only warns
                // and returns normally, reporting no failure.
                alerter.l7warn("vmware.services.volatile.no.parent", vo.getParentId(), vo.getObjectId());
                return;
            }
            switch (type) {
                case VMWARE_DATASTORE -> datastoreService.destroyDatastore(di, vo.getObjectId());
                case VMWARE_SNAPSHOT -> {
                    // try-with-resources closes the connection even when the task fails.
                    try (ServiceInstance si = VmwareUtils.createServiceInstance(gr, di)) {
                        // false keeps the snapshot's child snapshots; waitForTask blocks until
                        // vSphere is done, so a failed task surfaces here.
                        VmwareUtils.createVmSnapshot(vo.getObjectId(), si).removeSnapshot_Task(false).waitForTask();
                    }
                }
                case VM -> {
                    try (ServiceInstance si = VmwareUtils.createServiceInstance(gr, di)) {
                        com.vmware.vim25.mo.VirtualMachine vm = VmwareUtils.createVm(vo.getObjectId(), si);
                        // Both tasks are awaited in turn, so destroy runs only after the power-off
                        // has finished.
                        vm.powerOffVM_Task().waitForTask();
                        vm.destroy_Task().waitForTask();
                    }
                }
                // Reached by VMware types other than these three; the next catch passes it on
                // unchanged instead of wrapping it.
                default -> throw new VolatileObjectServiceException(
                        Lang.get("vmware.services.volatile.type.not.supported", vo.getObjectTypeId()));
            }
        } catch (VolatileObjectServiceException e) {
            throw e;
        } catch (Throwable t) {
            // Anything else, such as a number format error or a vSphere fault, is wrapped.
            throw new VolatileObjectServiceException(t);
        }
    }

    @Override
    public boolean isParentOf(Identifiable parent, VolatileObject vo) {
        if (parent instanceof VmwareDiscoveryItem di) {
            // Ids are compared as strings, so item 42 matches parent id "42"; an item whose id is
            // null matches nothing.
            return di.getId() != null && di.getId().toString().equals(vo.getParentId());
        }
        // A discovered VM is matched against the object id, not the parent id; any other parent
        // type gives false.
        return parent instanceof VirtualMachine vm && vm.getMorId() != null && vm.getMorId().equals(vo.getObjectId());
    }
}
