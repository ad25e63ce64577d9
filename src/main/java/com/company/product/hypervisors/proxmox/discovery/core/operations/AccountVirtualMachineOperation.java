/*
 * Accounts a single Proxmox VM config as a VirtualMachine. run unpacks the request, passes the VM
 * config with the reattached discovery item and host to doAccount, and wraps the result in an
 * AccountVirtualMachineResponse. doAccount asks virtualMachineService to discover the VM. Only
 * when that returns null and a stop listener exists does it wait for a committed VM. Any throwable
 * from either method leaves as ProxmoxDiscoveryServiceException.
 */
package com.company.product.hypervisors.proxmox.discovery.core.operations;

import com.company.product.hypervisors.proxmox.discovery.core.call.AccountVirtualMachineRequest;
import com.company.product.hypervisors.proxmox.discovery.core.call.AccountVirtualMachineResponse;
import com.company.product.hypervisors.proxmox.discovery.core.exception.ProxmoxDiscoveryServiceException;
import com.company.product.hypervisors.proxmox.discovery.core.model.ProxmoxDiscoveryItem;
import com.company.product.hypervisors.proxmox.discovery.core.model.ProxmoxHost;
import com.company.product.hypervisors.proxmox.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.proxmox.discovery.core.services.call.VmDiscoveryRequest;
import com.company.product.libs.proxmox.model.VirtualMachineConfig;
import com.company.product.services.core.progress.StopListener;
import com.company.product.services.i18n.Lang;
import com.company.product.utils.DatetimeUtils;

import org.springframework.stereotype.Component;

@Component("ProxmoxAccountVirtualMachineOperation")
public class AccountVirtualMachineOperation extends AbstractProxmoxDiscoveryOperation {

	public AccountVirtualMachineResponse run(AccountVirtualMachineRequest request) throws ProxmoxDiscoveryServiceException {
		try {
			VirtualMachine vm = doAccount(request.getVm(), gr.reattach(request.getDi()), gr.reattach(request.getHost()), request.getStopListener());
			return new AccountVirtualMachineResponse(vm);
		} catch (Throwable t) {
			throw new ProxmoxDiscoveryServiceException(t);
		}
	}

	private VirtualMachine doAccount(VirtualMachineConfig proxmoxVm, ProxmoxDiscoveryItem di, ProxmoxHost host, StopListener stopListener) throws ProxmoxDiscoveryServiceException {
		try {
			VmDiscoveryRequest request = new VmDiscoveryRequest(di, host, proxmoxVm, DatetimeUtils.getCurrentDatetime());
			VirtualMachine discoveredVm = virtualMachineService.discover(request);
			
			// Without a stop listener there is no wait, so a null discovery goes straight to the
			// not-resolved error below.
			if (discoveredVm == null && stopListener != null) {
				// the VM is not resolved yet, wait until it gets committed
				discoveredVm = virtualMachineService.awaitCommittedVm(request, stopListener);
				// A null after waiting is reported as stopped only if the listener was stopped;
				// otherwise it falls through to the not-resolved check.
				if (discoveredVm == null && stopListener.isStopped()) {
					throw new ProxmoxDiscoveryServiceException(Lang.get("proxmox.services.vm.account.stopped", proxmoxVm.getName()));
				}
			}
			
			// A VM object without an id also counts as unresolved.
			if (discoveredVm == null || discoveredVm.getId() == null) {
				throw new ProxmoxDiscoveryServiceException(Lang.get("proxmox.services.vm.account.not.resolved", proxmoxVm.getName()));
			}
			
			// The discovered VM goes through gr.reattach before it is returned, and a null result
			// there gets the same not-resolved message.
			VirtualMachine accountedVm = gr.reattach(discoveredVm);
			if (accountedVm == null) {
				throw new ProxmoxDiscoveryServiceException(Lang.get("proxmox.services.vm.account.not.resolved", proxmoxVm.getName()));
			}
			
			return accountedVm;
		} catch (Throwable t) {
			throw new ProxmoxDiscoveryServiceException(t);
		} 
	}
}
