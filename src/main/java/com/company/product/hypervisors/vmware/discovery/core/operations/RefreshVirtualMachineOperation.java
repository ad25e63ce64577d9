/*
 * Checks for a stop request, reads the VM and its datacenter, then opens a ServiceInstance and
 * asks the host for the VM's summary. When the host reports the VM missing, its condition is saved
 * and the run ends. Otherwise the live VM goes to virtualMachineService.discover, along with a
 * MergeVmDiscoveryContext built from the datacenter and its discovery item.
 */
package com.company.product.hypervisors.vmware.discovery.core.operations;

import com.company.product.hypervisors.vmware.discovery.core.call.DiscoveryRequest;
import com.company.product.hypervisors.vmware.discovery.core.call.RefreshVirtualMachineRequest;
import com.company.product.hypervisors.vmware.discovery.core.context.MergeVmDiscoveryContext;
import com.company.product.hypervisors.vmware.discovery.core.model.Datacenter;
import com.company.product.hypervisors.vmware.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.vmware.discovery.core.services.exception.VmwareDiscoveryServiceException;
import com.company.product.hypervisors.vmware.util.VmwareUtils;
import com.company.product.services.core.model.Hierarchical;
import com.vmware.vim25.mo.ServiceInstance;
import com.vmware.vim25.ManagedObjectNotFound;

import org.springframework.stereotype.Component;

/**
 * Reads one stored VM from its host again; a VM the host no longer has becomes NOT_FOUND.
 */
@Component("VmwareRefreshVirtualMachineOperation")
public class RefreshVirtualMachineOperation extends AbstractVmwareDiscoveryOperation {

    public void run(RefreshVirtualMachineRequest request) throws VmwareDiscoveryServiceException {
        try {
            // The stop is checked only here, before any work, so a stop requested later does not
            // cut this run short.
            if (request.getStopListener() != null && request.getStopListener().isStopped()) {
                return;
            }
            // One-element arrays let the lambda below hand back values, since the locals it
            // captures must be effectively final.
            VirtualMachine[] vm = {null};
            Datacenter[] dc = {null};
            gr.read(() -> {
                vm[0] = gr.reattach(request.getVirtualMachine());
                dc[0] = vm[0].getDatacenter();
            });
            // Try-with-resources closes the ServiceInstance on every exit, including the early
            // NOT_FOUND return.
            try (ServiceInstance si = VmwareUtils.createServiceInstance(gr, vm[0])) {
                com.vmware.vim25.mo.VirtualMachine raw = VmwareUtils.createVm(vm[0].getMorId(), si);
                try {
                    // The summary itself is discarded: the call only probes for the VM, and any
                    // failure other than ManagedObjectNotFound reaches the outer catch.
                    raw.getSummary();
                } catch (ManagedObjectNotFound gone) {
                    gr.write(() -> {
                        VirtualMachine local = gr.reattach(vm[0]);
                        local.setCondition(Hierarchical.CONDITION.NOT_FOUND);
                        gr.save(local);
                    });
                    return;
                }
                // This is an anonymous class rather than a lambda because execute is a generic
                // method, which a lambda cannot implement.
                MergeVmDiscoveryContext context = gr.readAndReturn(new com.company.product.services.core.closure.ExecuteAndReturnClosure() {
                    @SuppressWarnings("unchecked")
                    @Override
                    public <T> T execute() {
                        Datacenter localDc = gr.reattach(dc[0]);
                        return (T) new MergeVmDiscoveryContext(localDc.getDiscoveryItem(), localDc, isSkipTagDiscovery(localDc.getDiscoveryItem()));
                    }
                });
                virtualMachineService.discover(new DiscoveryRequest(raw, context));
            }
        } catch (Throwable t) {
            // Catching Throwable means unchecked exceptions and Errors also leave as
            // VmwareDiscoveryServiceException.
            throw new VmwareDiscoveryServiceException(t);
        }
    }
}
