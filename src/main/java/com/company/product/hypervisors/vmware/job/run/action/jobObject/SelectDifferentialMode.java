/*
 * Feeds the shared differential mode selection. createRequest builds a VMware request carrying the
 * VM and whether its host is free ESXi. isHypervisorTrackingAvailable later reads that flag back
 * from the request it is given, so the two methods share state only through the request.
 */
package com.company.product.hypervisors.vmware.job.run.action.jobObject;

import com.company.product.hypervisors.shared.vmware.VmwareGetDifferentialModeRequest;
import com.company.product.hypervisors.vmware.discovery.core.model.EsxHost;
import com.company.product.hypervisors.vmware.discovery.core.model.VirtualMachine;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.job.run.jobRunner.JobObjectRunContext;
import com.company.product.services.job.run.processing.action.jobObject.AbstractSelectDifferentialMode;
import com.company.product.services.job.run.processing.service.differential.call.AbstractGetDifferentialModeRequest;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Chooses the change tracking of a VMware VM's data copy. A VM on a free ESXi host has no change
 * block tracking API, so its copy tracks changes proprietarily.
 */
@Component(SelectDifferentialMode.BEAN_NAME)
@Scope("prototype")
public class SelectDifferentialMode extends AbstractSelectDifferentialMode {

    public static final String BEAN_NAME = "VmwareSelectDifferentialMode";

    @Override
    protected AbstractGetDifferentialModeRequest createRequest(JobObjectRunContext context, com.company.product.services.hypervisor.interfaces.VirtualMachine sourceVm)
            throws Exception {
        // A source VM of another hypervisor gets no request at all.
        if (!(sourceVm instanceof VirtualMachine vm)) {
            return null;
        }
        // Read in a session through a reattached VM, since the host is reached through the VM's
        // relation. A VM with no host counts as not free, so freeEsx is never null.
        Boolean freeEsx = gr.readAndReturn(new ExecuteAndReturnClosure() {
            @Override
            @SuppressWarnings("unchecked")
            public <T> T execute() {
                EsxHost host = gr.reattach(vm).getHost();
                return (T) Boolean.valueOf(host != null && host.isFreeEsx());
            }
        });
        return new VmwareGetDifferentialModeRequest().setFreeEsx(freeEsx).setSourceVm(vm);
    }

    @Override
    protected boolean isHypervisorTrackingAvailable(AbstractGetDifferentialModeRequest request) {
        // A request that is not a VMware request, null included, counts as available. A VMware
        // request counts as available only when its host is not free ESXi, so a free host yields
        // false.
        return !(request instanceof VmwareGetDifferentialModeRequest vmwareRequest) || !vmwareRequest.getFreeEsx();
    }
}
