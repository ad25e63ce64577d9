/*
 * Finds the EC2 instance a savepoint was taken from, for item-level recovery, by looking up
 * instances under the savepoint's name. It returns a match only when exactly one instance comes
 * back; otherwise it returns null. Every lookup, including one with a null name, is logged through
 * the recovery alerter.
 */
package com.company.product.hypervisors.aws.flr;

import com.company.product.hypervisors.aws.discovery.core.model.Ec2Instance;
import com.company.product.hypervisors.aws.discovery.core.services.Ec2InstanceService;
import com.company.product.services.flr.core.ItemRecoveryServiceException;
import com.company.product.services.flr.core.integration.HypervisorRecoveryIntegration;
import com.company.product.services.hypervisor.interfaces.VirtualMachine;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.savepoint.core.model.Savepoint;
import com.company.product.services.util.logging.Alerter;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
public class AwsRecoveryIntegration implements HypervisorRecoveryIntegration {

    @Autowired
    private Ec2InstanceService ec2InstanceService;
    @Autowired
    @Qualifier("AlerterFlr")
    private Alerter alerter;

    @Override
    public VirtualMachine detectSourceVm(final Savepoint savepoint) throws ItemRecoveryServiceException {
        try {
            Ec2Instance vm = null;
            final String uuid = savepoint.getName();
            if (uuid != null) {
                final List<Ec2Instance> vmList = ec2InstanceService.getByName(uuid);
                // A single hit is the only accepted match; with zero or several hits the result
                // stays null.
                if (vmList.size() == 1) {
                    vm = vmList.getFirst();
                }
                // Duplicates are logged with their count but not resolved, so two instances with
                // the same name give null.
                if (vmList.size() > 1) {
                    alerter.l7info("services.rts.detect.vm.duplicates", savepoint.getId(), vmList.size());
                }
            }
            alerter.l7info("services.rts.detect.vm", savepoint.getId(), uuid, vm == null ? null : InventoryTypeService.toVid(vm), vm == null ? null : vm.getName(), vm == null ? null : vm.getPowerState(), vm == null ? null : vm.getCondition());
            return vm;
        } catch (final Throwable t) {
            throw new ItemRecoveryServiceException(t);
        }
    }
}
