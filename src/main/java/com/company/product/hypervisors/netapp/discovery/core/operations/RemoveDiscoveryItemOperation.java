/*
 * Supplies the NetApp part of removing a discovery item to the generic removal operation. The
 * datastore mappings of the item's LUNs are removed first, then its stored LUNs and volumes in one
 * write block.
 */
package com.company.product.hypervisors.netapp.discovery.core.operations;

import com.company.product.hypervisors.netapp.discovery.core.model.NetAppDiscoveryItem;
import com.company.product.hypervisors.netapp.discovery.core.model.NetAppLun;
import com.company.product.hypervisors.netapp.discovery.core.model.NetAppVolume;
import com.company.product.services.hypervisor.core.HypervisorDiscoveryServiceException;
import com.company.product.services.hypervisor.core.operation.AbstractRemoveOperation;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Removal of a NetApp discovery item with its volumes, LUNs and their datastore mappings, checked
 * against the jobs that use it.
 */
@Component("NetAppRemoveDiscoveryItemOperation")
public class RemoveDiscoveryItemOperation extends AbstractRemoveOperation<NetAppDiscoveryItem> {

    @Autowired
    private NetAppLunAndDataStoreMappingOperation lunAndDataStoreMappingOperation;

    /**
     * Mappings are removed before the LUN rows. If the item is already gone after reattach, only
     * the mapping step runs. Any Throwable, errors included, becomes
     * HypervisorDiscoveryServiceException.
     */
    @Override
    protected void removeDiscoveryItemContents(final NetAppDiscoveryItem discoveryItem) throws HypervisorDiscoveryServiceException {
        try {
            lunAndDataStoreMappingOperation.removeMapping(discoveryItem);
            gr.write(() -> {
                NetAppDiscoveryItem di = gr.reattach(discoveryItem);
                if (di != null) {
                    gr.remove(gr.getMultipleByAttribute(NetAppLun.class, null, "discoveryItem", di));
                    gr.remove(gr.getMultipleByAttribute(NetAppVolume.class, null, "discoveryItem", di));
                }
            });
        } catch (Throwable t) {
            throw new HypervisorDiscoveryServiceException(t);
        }
    }
}
