/*
 * Refreshes stored VMs from Proxmox one at a time through doRun. doRun loads the VM and calls
 * gr.initialize on its host inside gr.readAndReturn, then opens a ProxmoxService for it with
 * try-with-resources. It holds a lock keyed by the host's hostname while doRefresh runs and
 * releases that lock in finally only if it was acquired. doRefresh fetches the VM config and
 * retries a not-found clustered VM on its owner node. It then either runs a new discovery for a
 * NORMAL VM or records the condition through markAs.
 */
package com.company.product.hypervisors.proxmox.discovery.core.operations;

import com.company.product.hypervisors.proxmox.discovery.core.call.RefreshVirtualMachineRequest;
import com.company.product.hypervisors.proxmox.discovery.core.call.RefreshVirtualMachinesRequest;
import com.company.product.hypervisors.proxmox.discovery.core.exception.ProxmoxDiscoveryServiceException;
import com.company.product.hypervisors.proxmox.discovery.core.model.ProxmoxDiscoveryItem;
import com.company.product.hypervisors.proxmox.discovery.core.model.ProxmoxHost;
import com.company.product.hypervisors.proxmox.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.proxmox.discovery.core.services.call.VmDiscoveryRequest;
import com.company.product.hypervisors.proxmox.util.ProxmoxUtils;
import com.company.product.libs.proxmox.model.VirtualMachineConfig;
import com.company.product.libs.proxmox.service.ProxmoxService;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.progress.StopListener;
import com.company.product.utils.DatetimeUtils;

import org.joda.time.DateTime;
import org.springframework.stereotype.Component;

@Component("ProxmoxRefreshVirtualMachineOperation")
public class RefreshVirtualMachineOperation extends  AbstractRefreshVirtualMachineOperation {

	public void run(RefreshVirtualMachineRequest request) throws ProxmoxDiscoveryServiceException {
		doRun(request.getVirtualMachine(), request.getStopListener());
	}

	/**
	 * VMs are refreshed in list order, and the first failure ends the loop, so later VMs are not
	 * refreshed.
	 */
	public void run(RefreshVirtualMachinesRequest request) throws ProxmoxDiscoveryServiceException {
		try {
			for (VirtualMachine vm: request.getVirtualMachines()) {
				doRun(vm, request.getStopListener());
			}
		} catch (Throwable t) {
			throw new ProxmoxDiscoveryServiceException(t);
		}
	}

	private void doRun(VirtualMachine virtualMachine, StopListener stopListener) throws ProxmoxDiscoveryServiceException {
		boolean locked = false;
		String targetHostname = null;
		try {
			VirtualMachine vm = (VirtualMachine)gr.readAndReturn(new ExecuteAndReturnClosure() {
				@SuppressWarnings("unchecked")
				@Override
				public <T> T execute() throws Exception {
					VirtualMachine vm = gr.reattach(virtualMachine);
					gr.initialize(vm.getHost());
					
					return (T)vm;
				}
			});
			
			try (ProxmoxService proxmoxService = ProxmoxUtils.createProxmoxService(gr, vm)) {
				targetHostname = vm.getHost().getHostname();
				
				// When the lock is not obtained, the method returns without refreshing, and locked
				// stays false so finally does not release it.
				if (!(locked = waitForLock(targetHostname, stopListener))) {
					return;
				}

				doRefresh(vm, proxmoxService);
			}
		} catch (ProxmoxDiscoveryServiceException t) {
			throw t;
		} catch (Throwable t) {
			throw new ProxmoxDiscoveryServiceException(t);
		} finally {
			if (locked) {
				releaseLock(targetHostname);
			}
		}
	}
	
	private void doRefresh(VirtualMachine vm, ProxmoxService proxmoxService) throws ProxmoxDiscoveryServiceException {
		try {
			VirtualMachineConfig proxmoxVmConfig = null;
			
			Hierarchical.CONDITION condition;
			// Cleared only when a config is fetched but its uuid differs from the stored one; that
			// VM is then treated as not found and no other node is tried.
			boolean doubleCheckNotFound = true;
			try {
				proxmoxVmConfig = ProxmoxUtils.createVm(vm.getHost().getApiHostId(), vm.getVmId(), proxmoxService);
				if (!vm.getUuid().equals(proxmoxVmConfig.getUuid())) {
					condition = Hierarchical.CONDITION.NOT_FOUND;
					doubleCheckNotFound = false;
				} else {
					condition = Hierarchical.CONDITION.NORMAL;
				}
			} catch (Throwable t) {
				alerter.error(t);
				condition = ProxmoxUtils.resolveCondition(t);
				
				markAs(vm, condition);
				if (condition != Hierarchical.CONDITION.NOT_FOUND) {
					throw new ProxmoxDiscoveryServiceException(t);
				}
			}
			
			// a clustered VM may have moved to another node
			if (doubleCheckNotFound && condition == Hierarchical.CONDITION.NOT_FOUND && vm.getClustered() && virtualMachineService.refreshVmOwnerNode(proxmoxService, vm)) {
				// After refreshVmOwnerNode returns true, the node id is read again from the
				// reattached VM's host and the config is fetched from that node; success turns the
				// condition to NORMAL.
				try {
					String newNodeId = (String)gr.readAndReturn(new ExecuteAndReturnClosure() {
						@SuppressWarnings("unchecked")
						@Override
						public <T> T execute() throws Exception {
							VirtualMachine localVm = gr.reattach(vm);
							return (T)localVm.getHost().getApiHostId();
						}
					});
					
					proxmoxVmConfig = ProxmoxUtils.createVm(newNodeId, vm.getVmId(), proxmoxService);
					condition = Hierarchical.CONDITION.NORMAL;
				} catch (Throwable t) {
					alerter.error(t);
					condition = ProxmoxUtils.resolveCondition(t);
					
					markAs(vm, condition);
					if (condition != Hierarchical.CONDITION.NOT_FOUND) {
						throw new ProxmoxDiscoveryServiceException(t);
					}
				}
			}
			
			if (condition == Hierarchical.CONDITION.NORMAL) {
				try {
					// A final copy is needed because proxmoxVmConfig is reassigned, and the
					// anonymous closure can only capture effectively final locals.
					final VirtualMachineConfig finalProxmoxVm = proxmoxVmConfig; 
					VmDiscoveryRequest discoveryRequest = (VmDiscoveryRequest)gr.readAndReturn(new ExecuteAndReturnClosure() {
						@SuppressWarnings("unchecked")
						@Override
						public <T> T execute() throws Exception {
							VirtualMachine localVm = gr.reattach(vm);
							ProxmoxDiscoveryItem di = gr.reattach(localVm.getDiscoveryItem());
							ProxmoxHost host = gr.reattach(localVm.getHost());
							DateTime startTime = DatetimeUtils.getCurrentDatetime();
							
							
							return (T)new VmDiscoveryRequest(di, host, finalProxmoxVm, startTime);
						}
					});
					virtualMachineService.discover(discoveryRequest);
				} catch (Throwable t) {
					// A failure while building the request or during discovery marks the VM
					// INACCESSIBLE before rethrowing.
					markAs(vm, Hierarchical.CONDITION.INACCESSIBLE);
					throw new ProxmoxDiscoveryServiceException(t);
				}
			} else {
				// Every path that reaches here carries NOT_FOUND, since any other condition has
				// already thrown.
				markAs(vm, condition);
			}
		} catch (ProxmoxDiscoveryServiceException t) {
			throw t;
		} catch (Throwable t) {
			throw new ProxmoxDiscoveryServiceException(t);
		}
	}
	
	/**
	 * Inside gr.write, reattaches the VM and sets its updated time to now along with the given
	 * condition.
	 */
	private void markAs(VirtualMachine virtualMachine, Hierarchical.CONDITION condition) throws Exception {
		gr.write(() -> {
			VirtualMachine vmLocal = gr.reattach(virtualMachine);
			vmLocal.setUpdated(DatetimeUtils.getCurrentDatetime()).setCondition(condition);
		});
	}
}
