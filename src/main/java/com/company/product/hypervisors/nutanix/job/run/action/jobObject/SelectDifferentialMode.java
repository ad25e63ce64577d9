package com.company.product.hypervisors.nutanix.job.run.action.jobObject;

import com.company.product.services.hypervisor.interfaces.VirtualMachine;
import com.company.product.services.job.run.jobRunner.JobObjectRunContext;
import com.company.product.services.job.run.processing.action.jobObject.AbstractSelectDifferentialMode;
import com.company.product.services.job.run.processing.service.differential.call.AbstractGetDifferentialModeRequest;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Chooses the change tracking of a Nutanix AHV VM's data copy: the cluster's changed regions (the hypervisor's
 * tracking), the proprietary tracking or both, as the job's options and the earlier attempts of the object say.
 */
@Component(SelectDifferentialMode.BEAN_NAME)
@Scope("prototype")
public class SelectDifferentialMode extends AbstractSelectDifferentialMode {

    public static final String BEAN_NAME = "NutanixSelectDifferentialMode";

    @Override
    protected AbstractGetDifferentialModeRequest createRequest(JobObjectRunContext context, VirtualMachine sourceVm) {
        return new AbstractGetDifferentialModeRequest() {
        }.setSourceVm(sourceVm);
    }
}
