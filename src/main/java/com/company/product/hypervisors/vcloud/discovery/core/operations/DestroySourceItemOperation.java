/*
 * Destroys a virtual machine or vApp source item in one of three modes: inventory record only,
 * physical item only, or both. run hands the item and mode to doDestroy. When a failure escapes
 * doDestroy, run can first report the item to the volatile object service as immediately obsolete,
 * then rethrows the failure wrapped in VcloudDiscoveryServiceException. Inside doDestroy the
 * physical destroy calls are not guarded, so their failures reach run, while the inventory step
 * after them and the whole inventory-only mode only log their own failures.
 */
package com.company.product.hypervisors.vcloud.discovery.core.operations;

import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.vcloud.constants.VcloudConstants;
import com.company.product.hypervisors.vcloud.discovery.core.call.DestroySourceItemRequest;
import com.company.product.hypervisors.vcloud.discovery.core.model.Vapp;
import com.company.product.hypervisors.vcloud.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.vcloud.discovery.core.services.VappService;
import com.company.product.hypervisors.vcloud.discovery.core.services.VirtualMachineService;
import com.company.product.hypervisors.vcloud.discovery.core.services.exception.VappServiceException;
import com.company.product.hypervisors.vcloud.discovery.core.services.exception.VcloudDiscoveryServiceException;
import com.company.product.hypervisors.vcloud.discovery.core.services.exception.VirtualMachineServiceException;
import com.company.product.hypervisors.vcloud.volatiles.VcloudVolatileObjectServiceIntegration;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.hypervisor.core.operation.AbstractDiscoveryOperation;
import com.company.product.services.hypervisor.interfaces.SourceItem;
import com.company.product.services.util.volatiles.VolatileObjectService;
import com.company.product.services.util.volatiles.VolatileObjectServiceException;
import com.company.product.services.util.volatiles.call.ReportObjectCreatedRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component("VcloudDestroySourceItemOperation")
public class DestroySourceItemOperation extends AbstractDiscoveryOperation {

    @Autowired
    protected VolatileObjectService volatileObjectService;

    @Autowired
    protected VirtualMachineService virtualMachineService;

    @Autowired
    protected VappService vappService;

    /**
     * Catching Throwable means errors as well as checked and runtime exceptions take the reporting
     * path, so the caller always gets a VcloudDiscoveryServiceException and never the raw failure.
     */
    public void run(final DestroySourceItemRequest destroySourceItemRequest) throws VcloudDiscoveryServiceException {

        try {
            doDestroy(destroySourceItemRequest.getSourceItem(), destroySourceItemRequest.getDestroyType());
        } catch (Throwable t) {
            // Reporting is opt-in per request; when the flag is off, the failure is simply wrapped
            // and rethrown.
            if (destroySourceItemRequest.isCreateVolatileObjectOnFailure()) {
                final SourceItem sourceItem = destroySourceItemRequest.getSourceItem();

                try {
                    // Any source item that is not a VirtualMachine is reported with the vApp type,
                    // and its id and name identify the object; a failure to report is only logged
                    // and does not replace the original failure thrown below.
                    final ReportObjectCreatedRequest reportObjectCreatedRequest = new ReportObjectCreatedRequest() //
                            .setHvType(CommonConstants.HvType.VCLOUD) //
                            .setIntegrationObjectType(VcloudVolatileObjectServiceIntegration.SERIALIZED_OBJECT_TYPE.GENERIC.toString()) //
                            .setObjectType(sourceItem instanceof VirtualMachine ? VcloudConstants.TYPE.VCLOUD_VM : VcloudConstants.TYPE.VCLOUD_VAPP) //
                            .setObjectIdentifier(sourceItem.getId().toString()) //
                            .setObjectName(sourceItem.getName()) //
                            .setObsoleteImmediately(true);
                    volatileObjectService.create(reportObjectCreatedRequest);
                } catch (VolatileObjectServiceException e) {
                    alerter.error(e);
                }
            }

            throw new VcloudDiscoveryServiceException(t);
        }
    }

    /**
     * A source item that is neither a VirtualMachine nor a Vapp passes through every listed mode
     * without any call being made. A null destroyType fails at the switch with a
     * NullPointerException, which run then wraps like any other failure.
     */
    private void doDestroy(final SourceItem sourceItem, final DestroySourceItemRequest.DESTROY_TYPE destroyType) throws VirtualMachineServiceException, VappServiceException {
        switch (destroyType) {
            // Every failure in this mode is logged and swallowed, so run never sees an error here
            // and never reports a volatile object for it.
            case INVENTORY_ONLY:
                try {
                    if (sourceItem instanceof VirtualMachine) {
                        virtualMachineService.remove((VirtualMachine) sourceItem, false);
                    } else if (sourceItem instanceof Vapp) {
                        vappService.remove((Vapp) sourceItem, false);
                    }
                } catch (Throwable t) {
                    alerter.error(t);
                }

                break;
            // The inventory record is kept but its condition is set to NOT_FOUND once the physical
            // item is gone.
            case PHYSICAL_ONLY:
                if (sourceItem instanceof VirtualMachine) {
                    // If the physical destroy throws, the condition update is skipped and the
                    // failure goes to run; a failure of the condition update alone is only logged.
                    virtualMachineService.destroyVm((VirtualMachine) sourceItem);
                    try {
                        virtualMachineService.setCondition((VirtualMachine) sourceItem, Hierarchical.CONDITION.NOT_FOUND, null);
                    } catch (Throwable t) {
                        alerter.error(t);
                    }
                } else if (sourceItem instanceof Vapp) {
                    final Vapp vapp = (Vapp) sourceItem;
                    vappService.destroyVapp(vapp);
                    try {
                        vappService.setCondition(vapp, Hierarchical.CONDITION.NOT_FOUND, null);
                    } catch (Throwable t) {
                        alerter.error(t);
                    }
                }
                break;
            // The record is removed only after the physical destroy returns, so a failed destroy
            // leaves the record in place and lets run report the failure.
            case BOTH:
                if (sourceItem instanceof VirtualMachine) {
                    virtualMachineService.destroyVm((VirtualMachine) sourceItem);
                    try {
                        virtualMachineService.remove((VirtualMachine) sourceItem, false);
                    } catch (Throwable t) {
                        alerter.error(t);
                    }
                } else if (sourceItem instanceof Vapp) {
                    final Vapp vapp = (Vapp) sourceItem;
                    vappService.destroyVapp(vapp);
                    try {
                        vappService.remove(vapp, false);
                    } catch (Throwable t) {
                        alerter.error(t);
                    }
                }
                break;
            // Reached only by an enum constant not listed above; the exception travels to run and
            // is wrapped there.
            default:
                throw new FeatureNotSupportedException("unsupported destroy type: " + destroyType);
        }
    }
}
