package com.company.product.hypervisors.vcloud.job.run.action.jobObject;

import com.company.product.hypervisors.vcloud.discovery.core.model.Vapp;
import com.company.product.hypervisors.vcloud.discovery.core.model.VirtualMachine;

import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Powers on the VMs of the vApp a recovery recovered, when the job powers recovered VMs on.
 */
@Component(PowerOnVapp.BEAN_NAME)
@Scope("prototype")
public class PowerOnVapp extends AbstractPowerOnRecovered {

    public static final String BEAN_NAME = "VcloudPowerOnVapp";

    @Override
    protected List<VirtualMachine> getVms(Object target) {
        if (!(target instanceof Vapp vapp)) {
            return null;
        }
        return gr.getMultipleByAttribute(VirtualMachine.class, null, VirtualMachine.COLUMN_VAPP, vapp);
    }
}
