/*
 * Accounts one VMware virtual machine, given its managed object id and datacenter, by running
 * discovery on it and, for a non-master tenant, registering it with the master tenant. doAccount
 * builds a DiscoveryRequest inside the closure given to gr.readAndReturn, runs
 * virtualMachineService.discover on it outside that closure, then calls createVmInMasterIfAny. The
 * ServiceInstance opened in the closure must stay open through discovery, so it is closed only in
 * doAccount's finally block. A failure while registering with the master is only reported to
 * alerter and does not fail the accounting.
 */
package com.company.product.hypervisors.vmware.discovery.core.operations;

import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.vmware.constants.VmwareConstants;
import com.company.product.hypervisors.vmware.discovery.core.call.AccountVirtualMachineRequest;
import com.company.product.hypervisors.vmware.discovery.core.call.AccountVirtualMachineResponse;
import com.company.product.hypervisors.vmware.discovery.core.call.DiscoveryRequest;
import com.company.product.hypervisors.vmware.discovery.core.context.MergeVmDiscoveryContext;
import com.company.product.hypervisors.vmware.discovery.core.model.Datacenter;
import com.company.product.hypervisors.vmware.discovery.core.model.Datastore;
import com.company.product.hypervisors.vmware.discovery.core.model.Folder;
import com.company.product.hypervisors.vmware.discovery.core.services.exception.VmwareDiscoveryServiceException;
import com.company.product.hypervisors.vmware.util.VmwareUtils;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.inventory.core.MultiTenantUtils;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.multitenancy.core.call.CreateVirtualMachineForMasterRequest;
import com.company.product.services.multitenancy.core.call.UpdateAssignedVidRequest;
import com.company.product.services.multitenancy.discovery.TenantInventoryDiscoverService;
import com.vmware.vim25.mo.ServiceInstance;
import com.vmware.vim25.mo.VirtualMachine;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component("VmwareAccountVirtualMachineOperation")
public class AccountVirtualMachineOperation extends AbstractVmwareDiscoveryOperation {

	@Autowired
	private TenantInventoryDiscoverService tenantInventoryDiscoverService;

	public AccountVirtualMachineResponse run(AccountVirtualMachineRequest request) throws VmwareDiscoveryServiceException {
		try {
			// Any Throwable, including the VmwareDiscoveryServiceException that doAccount itself
			// throws, is wrapped in a new VmwareDiscoveryServiceException, so callers only ever
			// catch that one type.
			return doAccount(request.getMorId(), gr.reattach(request.getDatacenter()), request.isReplica(), request.isRealtimeReplica());
		}catch(Throwable t) {
			throw new VmwareDiscoveryServiceException(t);
		}
	}
	
	private AccountVirtualMachineResponse doAccount(String morId, Datacenter datacenter, boolean isReplica, boolean isRealtimeReplica) throws VmwareDiscoveryServiceException {
		
		// A one-element array lets the anonymous closure set the ServiceInstance while the local
		// stays effectively final, and lets the finally block reach the same instance to close it.
		final ServiceInstance[] serviceInstance = {null};

		try {
			
			DiscoveryRequest request = gr.readAndReturn(new ExecuteAndReturnClosure() { 
				@SuppressWarnings("unchecked")
				@Override
				public <T> T execute() throws Exception {
					
					Datacenter localDc = gr.reattach(datacenter);
					// The connection is not closed here: vmwareVm is bound to it and is used later
					// by discover, after the closure has returned.
					serviceInstance[0] = VmwareUtils.createServiceInstance(gr, localDc);
					VirtualMachine vmwareVm = VmwareUtils.createVm(morId, serviceInstance[0]);
	
					// discover receives this same context object, so a skip reason it records is
					// read back when the response is built.
					MergeVmDiscoveryContext context = new MergeVmDiscoveryContext(localDc.getDiscoveryItem(), localDc, isSkipTagDiscovery(localDc.getDiscoveryItem()));
	
					return (T) new DiscoveryRequest(vmwareVm, context);
				}
			});
			
			com.company.product.hypervisors.vmware.discovery.core.model.VirtualMachine discoveredVm=virtualMachineService.discover(request);
			
			createVmInMasterIfAny(discoveredVm, isReplica, isRealtimeReplica);
			
			return new AccountVirtualMachineResponse(gr.reattach(discoveredVm), request.getContext().getSkipReason());
		
		}catch(Throwable t) {
			throw new VmwareDiscoveryServiceException(t);
		}
		finally {
			// Null when the closure failed before createServiceInstance returned, in which case
			// there is nothing to close.
			if(serviceInstance[0] != null) {
				serviceInstance[0].close();
			}
		}
	}
	
	private void createVmInMasterIfAny(final com.company.product.hypervisors.vmware.discovery.core.model.VirtualMachine discoveredVm, boolean isReplica, boolean isRealtimeReplica) {
		
		if(discoveredVm == null) {
			return;
		}
		
		try {
			Datastore configLocation =  gr.reattach(discoveredVm.getConfigLocation());
			
			// All four must hold: multitenancy on, current tenant not the master, the VM's config
			// datastore assigned, and no master vid yet. The last check keeps a VM that already
			// has a master copy from getting a second one when it is accounted again.
			if(MultitenancyInfoService.isMultitenancyModeEnabled() && !MultitenancyInfoService.isMasterTenant() && MultiTenantUtils.isAssignedDatastore(configLocation) && discoveredVm.getMasterTenantVid() == null) {
				
				CreateVirtualMachineForMasterRequest createVirtualMachineForMasterRequest = new CreateVirtualMachineForMasterRequest(CommonConstants.HvType.VMWARE, discoveredVm.getId(), MultitenancyInfoService.getTenantIdentifier());
				createVirtualMachineForMasterRequest.setReplica(isReplica);
				createVirtualMachineForMasterRequest.setRealtimeReplica(isRealtimeReplica);

				
				com.company.product.hypervisors.vmware.discovery.core.model.VirtualMachine savedVm = tenantInventoryDiscoverService.createVirtualMachineFromLocalToMaster(createVirtualMachineForMasterRequest);
				
				// The parent in the master is picked by precedence: resource pool, then a folder
				// whose type is not the VM folder type, then host, then cluster; if none apply,
				// parentMasterVid stays null and is still sent.
				String parentMasterVid=null;
				Folder folder=savedVm.getFolder()!=null? gr.reattach(savedVm.getFolder()):null;
				if(savedVm.getResourcePool()!=null) {
					parentMasterVid=gr.reattach(savedVm.getResourcePool()).getMasterTenantVid();
				}
				else if(folder!=null && VmwareConstants.FOLDER_TYPE.VM != folder.getType()) {
					parentMasterVid=folder.getMasterTenantVid();
				}
				else if(savedVm.getHost()!=null) {
					parentMasterVid=gr.reattach(savedVm.getHost()).getMasterTenantVid();
				}
				else if(savedVm.getCluster()!=null) {
					parentMasterVid=gr.reattach(savedVm.getCluster()).getMasterTenantVid();
				}
				
				tenantInventoryDiscoverService.updateAssignedVid(new UpdateAssignedVidRequest(savedVm.getMasterTenantVid(), parentMasterVid, MultitenancyInfoService.getTenantIdentifier(), CommonConstants.HvType.VMWARE	));
			}
			
		}catch(Throwable t) {
			alerter.error(t);
		}
		
	}

}
