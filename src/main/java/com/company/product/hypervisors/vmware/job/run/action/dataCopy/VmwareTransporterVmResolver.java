/*
 * Looks up, inside a resolver read, the inventory VM a transporter host runs in. It returns that
 * VM, its discovery item and the item's plugin host info, or a response of three nulls when no VM
 * is found.
 */
package com.company.product.hypervisors.vmware.job.run.action.dataCopy;

import com.company.product.hypervisors.vmware.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.vmware.discovery.core.model.VmwareDiscoveryItem;
import com.company.product.hypervisors.vmware.job.run.action.dataCopy.call.ResolveTransporterVmResponse;
import com.company.product.hypervisors.vmware.plugin.VmwarePluginDtoHelperService;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Finds the VMware VM a transporter runs in: the VM it was deployed as, or the VM its inventory
 * VID names.
 */
@Service
public class VmwareTransporterVmResolver {

    /**
     * Used for the read and to reattach the transporter and its VM.
     */
    @Autowired
    private GenericResolver gr;

    @Autowired
    private VmwarePluginDtoHelperService vmwarePluginDtoHelperService;

    /**
     * @param targetDi the discovery item data goes to (the VM may belong to another one)
     */
    public ResolveTransporterVmResponse resolveTransporterVm(VmwareDiscoveryItem targetDi, TransporterHost transporter) throws Exception {
        // One-element arrays carry results out of the lambda, whose captured locals must stay
        // effectively final.
        VirtualMachine[] vm = {null};
        VmwareDiscoveryItem[] di = {null};
        gr.read(() -> {
            TransporterHost local = gr.reattach(transporter);
            VirtualMachine found = null;
            // The deployment record's VM takes precedence over the transporter's VM VID.
            if (local.getVmwareDeploymentInfo() != null && local.getVmwareDeploymentInfo().getVm() != null) {
                found = gr.reattach(local.getVmwareDeploymentInfo().getVm());
            } else if (local.getVmVid() != null && local.getVmVid().startsWith("VM-")) {
                found = gr.get(VirtualMachine.class, InventoryTypeService.getIdFromVid(local.getVmVid()));
            }
            if (found != null) {
                vm[0] = found;
                di[0] = found.getDiscoveryItem();
            }
        });
        // The response is never null, so callers can always call its getters.
        if (vm[0] == null) {
            return new ResolveTransporterVmResponse(null, null, null);
        }
        // The host info is converted after the read has finished.
        return new ResolveTransporterVmResponse(vm[0], di[0], vmwarePluginDtoHelperService.toPluginType(di[0]));
    }
}
