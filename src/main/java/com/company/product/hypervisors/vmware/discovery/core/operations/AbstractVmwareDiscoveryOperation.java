package com.company.product.hypervisors.vmware.discovery.core.operations;

import com.company.product.hypervisors.vmware.discovery.core.model.VmwareDiscoveryItem;
import com.company.product.hypervisors.vmware.discovery.core.services.DatastoreClusterService;
import com.company.product.hypervisors.vmware.discovery.core.services.DatastoreService;
import com.company.product.hypervisors.vmware.discovery.core.services.esx.EsxHostService;
import com.company.product.hypervisors.vmware.discovery.core.services.vm.VirtualMachineService;
import com.company.product.services.hypervisor.core.operation.AbstractDiscoveryOperation;
import com.company.product.services.settings.core.SettingsConstants;
import com.company.product.services.settings.core.SettingsService;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Base of the VMware discovery operations: the locking, alerting and tenant helpers of every
 * discovery operation, the inventory services they share and the tag-discovery setting.
 */
public abstract class AbstractVmwareDiscoveryOperation extends AbstractDiscoveryOperation {

    @Autowired
    protected VirtualMachineService virtualMachineService;

    @Autowired
    protected EsxHostService esxHostService;

    @Autowired
    protected DatastoreService datastoreService;

    @Autowired
    protected DatastoreClusterService datastoreClusterService;

    @Autowired
    protected SettingsService settingsService;

    /**
     * Tags are read over the vAPI endpoint, which only a vCenter has; a directly added ESXi host
     * and the system setting "system.vmware.skip.tag.discovery" both skip them.
     */
    protected boolean isSkipTagDiscovery(VmwareDiscoveryItem di) {
        if (di != null && di.getType() == VmwareDiscoveryItem.TYPE.ESX) {
            return true;
        }
        try {
            return settingsService.getBooleanValue(SettingsConstants.SYSTEM_VMWARE_SKIP_TAG_DISCOVERY, false);
        } catch (Exception e) {
            alerter.error(e);
            return false;
        }
    }

    /**
     * The stored copy of the item, or null when it was removed meanwhile.
     */
    protected VmwareDiscoveryItem reload(VmwareDiscoveryItem di) {
        return gr.reattach(di);
    }
}
