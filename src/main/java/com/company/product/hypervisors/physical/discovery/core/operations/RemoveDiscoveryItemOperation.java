/*
 * Removes what a physical discovery item owns: it looks up the item's machine, removes the
 * transporter recorded on it synchronously, and then deletes the machine record. An item without a
 * machine leaves nothing to do. Any failure along the way is rethrown as
 * HypervisorDiscoveryServiceException.
 */
package com.company.product.hypervisors.physical.discovery.core.operations;

import com.company.product.hypervisors.physical.discovery.core.model.PhysicalDiscoveryItem;
import com.company.product.hypervisors.physical.discovery.core.model.PhysicalMachine;
import com.company.product.hypervisors.physical.discovery.core.services.PhysicalMachineService;
import com.company.product.hypervisors.physical.transporter.core.PhysicalTransporterHostService;
import com.company.product.services.hypervisor.core.HypervisorDiscoveryServiceException;
import com.company.product.services.hypervisor.core.operation.AbstractRemoveOperation;
import com.company.product.services.transporter.core.call.RemoveTransporterRequest;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.logging.Options;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Removal of a physical machine discovery item: the transporter (agent) recorded on its machine
 * is dropped from the product (not uninstalled), then the machine.
 */
@Component("PhysicalRemoveDiscoveryItemOperation")
public class RemoveDiscoveryItemOperation extends AbstractRemoveOperation<PhysicalDiscoveryItem> {

    @Autowired
    private PhysicalMachineService physicalMachineService;

    @Autowired
    private PhysicalTransporterHostService physicalTransporterHostService;

    @Override
    protected void removeDiscoveryItemContents(PhysicalDiscoveryItem discoveryItem) throws HypervisorDiscoveryServiceException {
        try {
            PhysicalMachine pm = gr.readAndReturn(new com.company.product.services.core.closure.ExecuteAndReturnClosure() {
                @Override
                @SuppressWarnings("unchecked")
                public <T> T execute() {
                    return (T) physicalMachineService.getByDi(gr.reattach(discoveryItem));
                }
            });
            // With no machine record there is nothing to remove, and the transporter lookup, which
            // needs the machine, is skipped.
            if (pm == null) {
                return;
            }
            TransporterHost th = physicalTransporterHostService.getTransporterOnPhysicalMachine(pm);
            if (th != null) {
                alerter.l7info(Options.prefixedBy(discoveryItem), "physical.services.discovery.remove.transporter", th.getName());
                RemoveTransporterRequest request = new RemoveTransporterRequest().setInstance(th).setDestroy(false);
                // Synchronous, so the transporter is gone before the machine record is deleted
                // below.
                request.setAsync(false);
                transporterService.remove(request);
            }
            // The machine is reattached in its own write; when that yields null, nothing is
            // removed.
            gr.write(() -> {
                PhysicalMachine local = gr.reattach(pm);
                if (local != null) {
                    gr.remove(local);
                }
            });
        } catch (Throwable t) {
            // A failure at any step is wrapped here. If removing the transporter fails, the
            // machine record is kept, because its removal comes after.
            throw new HypervisorDiscoveryServiceException(t);
        }
    }
}
