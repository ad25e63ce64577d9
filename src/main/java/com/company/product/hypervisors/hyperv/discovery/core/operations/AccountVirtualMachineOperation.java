/*
 * Accounts one Hyper-V virtual machine and returns its persisted entity. The discovery item and
 * host are passed through gr.reattach, the VM is discovered, and if discovery yields nothing and a
 * stop listener is present, the code waits for a committed VM instead. A VM without an id is
 * rejected. In tenant mode a copy is then created on the master, and the result is passed through
 * gr.reattach again before it is returned. Every failure reaches the caller as
 * HypervDiscoveryServiceException, except failures in the master step, which are only reported
 * through the alerter.
 */
package com.company.product.hypervisors.hyperv.discovery.core.operations;

import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.hyperv.discovery.core.call.AccountVirtualMachineRequest;
import com.company.product.hypervisors.hyperv.discovery.core.call.AccountVirtualMachineResponse;
import com.company.product.hypervisors.hyperv.discovery.core.exception.HypervDiscoveryServiceException;
import com.company.product.hypervisors.hyperv.discovery.core.model.HypervDiscoveryItem;
import com.company.product.hypervisors.hyperv.discovery.core.model.HypervHost;
import com.company.product.hypervisors.hyperv.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.hyperv.discovery.core.services.call.VmDiscoveryRequest;
import com.company.product.services.core.progress.StopListener;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.MultiTenantUtils;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.multitenancy.core.call.CreateVirtualMachineForMasterRequest;
import com.company.product.services.multitenancy.core.call.UpdateAssignedVidRequest;
import com.company.product.services.multitenancy.discovery.TenantInventoryDiscoverService;
import com.company.product.utils.DatetimeUtils;

import intel.management.wsman.core.model.hyperv.Msvm_ComputerSystem;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component("HypervAccountVirtualMachineOperation")
public class AccountVirtualMachineOperation extends AbstractHypervDiscoveryOperation {

    @Autowired
    private TenantInventoryDiscoverService tenantInventoryDiscoverService;

    /**
     * Any Throwable is wrapped, including the HypervDiscoveryServiceException that doAccount
     * throws, so callers may see it nested as a cause.
     */
    public AccountVirtualMachineResponse run(AccountVirtualMachineRequest request) throws HypervDiscoveryServiceException {
        try {
            VirtualMachine vm = doAccount(
                request.getVm(),
                gr.reattach(request.getDi()),
                gr.reattach(request.getHost()),
                request.isReplica(),
                request.getStopListener()
            );
            return new AccountVirtualMachineResponse(vm);
        } catch (Throwable t) {
            throw new HypervDiscoveryServiceException(t);
        }
    }

    private VirtualMachine doAccount(Msvm_ComputerSystem hypervVm, HypervDiscoveryItem di, HypervHost host, boolean isReplica, StopListener stopListener)
        throws HypervDiscoveryServiceException
    {
        try {
            // One timestamp is taken here and shared by discovery and by any later wait for the
            // committed VM.
            VmDiscoveryRequest request = new VmDiscoveryRequest(di, host, hypervVm, DatetimeUtils.getCurrentDatetime(), true);
            VirtualMachine discoveredVm = virtualMachineService.discover(request);
            // Without a stop listener there is no wait, and a null result goes straight to the
            // "not resolved" error below.
            if (discoveredVm == null && stopListener != null) {
                discoveredVm = virtualMachineService.awaitCommittedVm(request, stopListener);
                // The "stopped" message is used only when the wait ended with no VM and the
                // listener reports a stop; a null result without a stop falls through to "not
                // resolved".
                if (discoveredVm == null && stopListener.isStopped()) {
                    throw new HypervDiscoveryServiceException(
                        Lang.get("hyperv.services.vm.account.stopped", new Object[]{hypervVm.getElementName()})
                    );
                }
            }
            // A VM without an id is rejected because the master request below is built from
            // getId().
            if (discoveredVm == null || discoveredVm.getId() == null) {
                throw new HypervDiscoveryServiceException(
                    Lang.get("hyperv.services.vm.account.not.resolved", new Object[]{hypervVm.getElementName()})
                );
            }
            // This runs before the final reattach and can't abort accounting, because
            // createVmInMasterIfAny catches its own failures.
            createVmInMasterIfAny(discoveredVm, isReplica);
            // The reattached instance is returned, not discoveredVm; a null here is treated the
            // same as an unresolved VM.
            VirtualMachine accountedVm = gr.reattach(discoveredVm);
            if (accountedVm == null) {
                throw new HypervDiscoveryServiceException(
                    Lang.get("hyperv.services.vm.account.not.resolved", new Object[]{hypervVm.getElementName()})
                );
            }
            return accountedVm;
        } catch (Throwable t) {
            throw new HypervDiscoveryServiceException(t);
        }
    }

    /**
     * Creates the master copy only when multitenancy is on, this tenant is not the master, the
     * host is assigned and the VM has no master vid yet; an already linked VM is skipped, so
     * calling this again creates no second master copy.
     */
    private void createVmInMasterIfAny(final VirtualMachine discoveredVm, boolean isReplica) {
        if (discoveredVm == null) {
            return;
        }

        try {
            HypervHost host = gr.reattach(discoveredVm.getHost());
            if (MultitenancyInfoService.isMultitenancyModeEnabled()
                && !MultitenancyInfoService.isMasterTenant()
                && MultiTenantUtils.isAssignedHost(host)
                && discoveredVm.getMasterTenantVid() == null) {
                CreateVirtualMachineForMasterRequest createVirtualMachineForMasterRequest =
                    new CreateVirtualMachineForMasterRequest(CommonConstants.HvType.HYPERV, discoveredVm.getId(), MultitenancyInfoService.getTenantIdentifier());
                createVirtualMachineForMasterRequest.setReplica(isReplica);
                // The master copy is created by local id, and its master vid is then linked to the
                // host's master vid for this tenant.
                VirtualMachine savedVm = (VirtualMachine)tenantInventoryDiscoverService.createVirtualMachineFromLocalToMaster(createVirtualMachineForMasterRequest);
                tenantInventoryDiscoverService.updateAssignedVid(new UpdateAssignedVidRequest(
                    savedVm.getMasterTenantVid(),
                    host.getMasterTenantVid(),
                    MultitenancyInfoService.getTenantIdentifier(),
                    CommonConstants.HvType.HYPERV
                ));
            }
        } catch(Throwable t) {
            // Errors are logged and swallowed, so accounting still succeeds when the master copy
            // fails.
            alerter.error(t);
        }
    }
}
