package com.company.product.hypervisors.vmware.ict.operation;

import com.company.product.hypervisors.vmware.constants.VmwareConstants;
import com.company.product.services.ict.integration.operation.GenericCollectJobIctChangesOperation;

import org.springframework.stereotype.Component;

/**
 * VMware variant of checking whether ICT may run for a source object: the common checks of the live VM (its disks
 * and adapters), of the backup that recoveries and flash boots restore from and of the replica that failovers use.
 */
@Component("VmwareCollectJobIctChangesOperation")
public class CollectJobIctChangesOperation extends GenericCollectJobIctChangesOperation {

    @Override
    protected Class<? extends Enum> getValidTypeClass() {
        return VmwareConstants.TYPE.class;
    }
}
