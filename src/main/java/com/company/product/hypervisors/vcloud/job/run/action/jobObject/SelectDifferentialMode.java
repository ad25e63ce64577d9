package com.company.product.hypervisors.vcloud.job.run.action.jobObject;

import com.company.product.hypervisors.shared.vmware.VmwareGetDifferentialModeRequest;
import com.company.product.services.hypervisor.interfaces.VirtualMachine;
import com.company.product.services.job.run.jobRunner.JobObjectRunContext;
import com.company.product.services.job.run.processing.action.jobObject.AbstractSelectDifferentialMode;
import com.company.product.services.job.run.processing.service.differential.call.AbstractGetDifferentialModeRequest;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Chooses the change tracking of a vCloud VM's data copy. vCloud Director runs on vCenter-managed
 * hosts, so the change block tracking of vSphere is always offered; a vApp's data copy copies its
 * VMs and tracks no changes itself.
 */
@Component(SelectDifferentialMode.BEAN_NAME)
@Scope("prototype")
public class SelectDifferentialMode extends AbstractSelectDifferentialMode {

    public static final String BEAN_NAME = "VcloudSelectDifferentialMode";

    @Override
    protected AbstractGetDifferentialModeRequest createRequest(JobObjectRunContext context, VirtualMachine sourceVm) {
        return new VmwareGetDifferentialModeRequest().setFreeEsx(false).setSourceVm(sourceVm);
    }
}
