package com.company.product.hypervisors.vcloud.job.run.action.jobObject;

import com.company.product.hypervisors.vcloud.discovery.core.model.VirtualMachine;

import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Powers on the vCloud VM a recovery recovered into an existing vApp, when the job powers
 * recovered VMs on.
 */
@Component(PowerOnVm.BEAN_NAME)
@Scope("prototype")
public class PowerOnVm extends AbstractPowerOnRecovered {

    public static final String BEAN_NAME = "VcloudPowerOnVm";

    @Override
    protected List<VirtualMachine> getVms(Object target) {
        return target instanceof VirtualMachine vm ? List.of(vm) : null;
    }
}
