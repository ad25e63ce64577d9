/*
 * Removes the file shares linked to a NAS discovery item, as the item-specific step of the removal
 * that AbstractRemoveOperation drives.
 */
package com.company.product.hypervisors.nas.discovery.core.operations;

import com.company.product.hypervisors.nas.discovery.core.model.NasDiscoveryItem;
import com.company.product.hypervisors.nas.discovery.core.model.NasFileShare;
import com.company.product.services.hypervisor.core.HypervisorDiscoveryServiceException;
import com.company.product.services.hypervisor.core.operation.AbstractRemoveOperation;

import org.springframework.stereotype.Component;

/**
 * Removal of a NAS discovery item with its file share, checked against the jobs that use it.
 */
@Component("NasRemoveDiscoveryItemOperation")
public class RemoveDiscoveryItemOperation extends AbstractRemoveOperation<NasDiscoveryItem> {

    @Override
    protected void removeDiscoveryItemContents(final NasDiscoveryItem discoveryItem) throws HypervisorDiscoveryServiceException {
        try {
            gr.write(() -> {
                NasDiscoveryItem di = gr.reattach(discoveryItem);
                // The item is reattached inside the write, and an item that no longer reattaches
                // removes nothing.
                if (di != null) {
                    gr.remove(gr.getMultipleByAttribute(NasFileShare.class, null, "discoveryItem", di));
                }
            });
        } catch (Throwable t) {
            // Any failure, checked or not, is rethrown as HypervisorDiscoveryServiceException.
            throw new HypervisorDiscoveryServiceException(t);
        }
    }
}
