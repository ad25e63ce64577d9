/*
 * Keeps a tenant's copy of a VMware transporter host in step with its master. cloneExtraInfo
 * builds fresh deployment info, and for IO filter daemon masters also daemon info. These hold the
 * master's scalar settings plus placeholder cluster, host, datastore, network and VM objects that
 * carry only master vids. updateExtraInfo refreshes only the deployment info.
 * updateEntityRelationship later runs as system in the tenant and replaces those placeholders with
 * the tenant entities that share each master vid.
 */
package com.company.product.hypervisors.vmware.discovery.core.tenant;

import com.company.product.api.services.transporter.dto.TransporterHostDto;
import com.company.product.hypervisors.vmware.discovery.core.model.Cluster;
import com.company.product.hypervisors.vmware.discovery.core.model.Datastore;
import com.company.product.hypervisors.vmware.discovery.core.model.EsxHost;
import com.company.product.hypervisors.vmware.discovery.core.model.Network;
import com.company.product.hypervisors.vmware.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.vmware.transporter.core.model.VmwareDeploymentInfo;
import com.company.product.hypervisors.vmware.transporter.core.model.VmwareIoFilterDaemonInfo;
import com.company.product.services.authentication.runas.closures.RunAsClosure;
import com.company.product.services.hypervisor.core.integration.AbstractTransporterTenantDiscoveryIntegration;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

import org.springframework.stereotype.Service;

@Service
public class VmwareTransporterTenantDiscoveryIntegration extends AbstractTransporterTenantDiscoveryIntegration {

    @Override
    public TransporterHostDto.TYPE getType() {
        // Registers this integration for the VMWARE transporter host type; cloneExtraInfo still
        // handles a master whose type is IO filter daemon.
        return TransporterHostDto.TYPE.VMWARE;
    }

    @Override
    protected void cloneExtraInfo(final TransporterHost master, final TransporterHost local) {
        // A null master deployment info still leaves an empty object on the local host, since the
        // helper returns early.
        VmwareDeploymentInfo vmwareDeploymentInfoLocal = new VmwareDeploymentInfo();
        updateVmwareDeploymentInfo(master.getVmwareDeploymentInfo(), vmwareDeploymentInfoLocal);
        local.setVmwareDeploymentInfo(vmwareDeploymentInfoLocal);
        
        // Daemon info is copied only here and only for IO filter daemon masters; updateExtraInfo
        // never refreshes it.
        if(master.getType() == TransporterHost.TYPE.VMWARE_IO_FILTER_DAEMON) {
        	VmwareIoFilterDaemonInfo vmwareIoFilterDaemonInfo = new VmwareIoFilterDaemonInfo();
            updateVmwareIoFilterDaemonInfo(master.getVmwareIoFilterDaemonInfo(), vmwareIoFilterDaemonInfo);
            local.setVmwareIoFilterDaemonInfo(vmwareIoFilterDaemonInfo);
        }
    }

    @Override
    protected void updateExtraInfo(final TransporterHost master, final TransporterHost local) {
        // Ensures a target exists, because the helper skips a null local info.
        if(local.getVmwareDeploymentInfo() == null){
            local.setVmwareDeploymentInfo(new VmwareDeploymentInfo());
        }
        updateVmwareDeploymentInfo(master.getVmwareDeploymentInfo(), local.getVmwareDeploymentInfo());
    }

    /**
     * Each of the five deployment info placeholders, and the cluster and host placeholders of any
     * IO filter daemon info, is swapped for the tenant entity with the same master vid, and
     * becomes null if none exists. Deployment info must be non-null by this point.
     */
    @Override
    protected void updateEntityRelationship(final TransporterHost local, String tenantUuid) throws Exception {
        new RunAsClosure() {

            @Override
            public <T> T execute(){
                VmwareDeploymentInfo vmwareDeploymentInfo = local.getVmwareDeploymentInfo();
                if(vmwareDeploymentInfo.getCluster() != null){
                	vmwareDeploymentInfo.setCluster(gr.getSingleByAttribute(Cluster.class, null, "masterTenantVid", vmwareDeploymentInfo.getCluster().getMasterTenantVid()));
                }
                if(vmwareDeploymentInfo.getEsxHost() != null){
                	vmwareDeploymentInfo.setEsxHost(gr.getSingleByAttribute(EsxHost.class, null, "masterTenantVid", vmwareDeploymentInfo.getEsxHost().getMasterTenantVid()));
                }
                if(vmwareDeploymentInfo.getDatastore() != null){
                	vmwareDeploymentInfo.setDatastore(gr.getSingleByAttribute(Datastore.class, null, "masterTenantVid", vmwareDeploymentInfo.getDatastore().getMasterTenantVid()));
                }
                if(vmwareDeploymentInfo.getNetwork() != null){
                	vmwareDeploymentInfo.setNetwork(gr.getSingleByAttribute(Network.class, null, "masterTenantVid", vmwareDeploymentInfo.getNetwork().getMasterTenantVid()));
                }
                if(vmwareDeploymentInfo.getVm() != null){
                	vmwareDeploymentInfo.setVm(gr.getSingleByAttribute(VirtualMachine.class, null, "masterTenantVid", vmwareDeploymentInfo.getVm().getMasterTenantVid()));
                }
                // Daemon info is optional here and exists only when cloneExtraInfo copied it.
                // Unlike the dedicated daemon integration, an ESX host with no tenant copy becomes
                // null instead of being created.
                VmwareIoFilterDaemonInfo vmwareIoFilterDaemonInfo = local.getVmwareIoFilterDaemonInfo();
                if(vmwareIoFilterDaemonInfo != null){
                	if(vmwareIoFilterDaemonInfo.getCluster() != null){
                		vmwareIoFilterDaemonInfo.setCluster(gr.getSingleByAttribute(Cluster.class, null, "masterTenantVid", vmwareIoFilterDaemonInfo.getCluster().getMasterTenantVid()));
                	}
                	if(vmwareIoFilterDaemonInfo.getEsxHost() != null){
                		vmwareIoFilterDaemonInfo.setEsxHost(gr.getSingleByAttribute(EsxHost.class, null, "masterTenantVid", vmwareIoFilterDaemonInfo.getEsxHost().getMasterTenantVid()));
                	}
                }
                return null;
            }
        }.runAsSystem(tenantUuid);
    }
    
    /**
     * Each master relation that has a value becomes a placeholder holding only its vid. A null
     * master relation leaves the local one unchanged: if the master has no datastore and the local
     * info already points at datastore X, X stays.
     */
    private void updateVmwareDeploymentInfo(VmwareDeploymentInfo vmdiMaster, VmwareDeploymentInfo vmDiLocal) {
    	if (vmDiLocal == null || vmdiMaster == null){
        	return;
        }
    	
    	if (vmdiMaster.getCluster() != null) {
    		Cluster cluster = new Cluster();
    		cluster.setMasterTenantVid(InventoryTypeService.toVid(vmdiMaster.getCluster()));
    		vmDiLocal.setCluster(cluster);
    	}

        if(vmdiMaster.getEsxHost() != null) {
        	EsxHost host = new EsxHost();
        	host.setMasterTenantVid(InventoryTypeService.toVid(vmdiMaster.getEsxHost()));
        	vmDiLocal.setEsxHost(host);
        }
        
        if(vmdiMaster.getDatastore() != null) {
        	Datastore datastore = new Datastore();
        	datastore.setMasterTenantVid(InventoryTypeService.toVid(vmdiMaster.getDatastore()));
        	vmDiLocal.setDatastore(datastore);
        }
        if (vmdiMaster.getNetwork() != null) {
        	Network network = new Network();
        	network.setMasterTenantVid(InventoryTypeService.toVid(vmdiMaster.getNetwork()));
        	vmDiLocal.setNetwork(network);
        }

        if (vmdiMaster.getVm() != null) {
        	VirtualMachine vm = new VirtualMachine();
        	vm.setMasterTenantVid(InventoryTypeService.toVid(vmdiMaster.getVm()));
        	vmDiLocal.setVm(vm);
        }

    	// Scalar settings and credentials are copied as is, nulls included, so these fields always
    	// follow the master; each setter returns the info object, which lets the calls chain.
    	vmDiLocal
        	.setMasterTenantVid(InventoryTypeService.toVid(vmdiMaster))
        	.setIpConfigurationMode(vmdiMaster.getIpConfigurationMode())
        	.setIpAddress(vmdiMaster.getIpAddress())
        	.setSubnetMask(vmdiMaster.getSubnetMask())
        	.setDefaultGateway(vmdiMaster.getDefaultGateway())
        	.setDnsConfigurationMode(vmdiMaster.getDnsConfigurationMode())
        	.setPrimaryDns(vmdiMaster.getPrimaryDns())
        	.setSecondaryDns(vmdiMaster.getSecondaryDns())
        	.setUsername(vmdiMaster.getUsername())
        	.setPassword(vmdiMaster.getPassword())
        	.setSshPort(vmdiMaster.getSshPort())
        	.setWasInfoDownloaded(vmdiMaster.getWasInfoDownloaded());
    }

    /**
     * Copies only the cluster and host placeholders. Unlike the daemon integration's helper, it
     * neither clears them when the master lacks one nor sets the info's own master vid.
     */
    private void updateVmwareIoFilterDaemonInfo(VmwareIoFilterDaemonInfo vmdiMaster, VmwareIoFilterDaemonInfo vmDiLocal) {
    	if (vmDiLocal == null || vmdiMaster == null){
        	return;
        }
    	
    	if (vmdiMaster.getCluster() != null) {
    		Cluster cluster = new Cluster();
    		cluster.setMasterTenantVid(InventoryTypeService.toVid(vmdiMaster.getCluster()));
    		vmDiLocal.setCluster(cluster);
    	}

        if(vmdiMaster.getEsxHost() != null) {
        	EsxHost host = new EsxHost();
        	host.setMasterTenantVid(InventoryTypeService.toVid(vmdiMaster.getEsxHost()));
        	vmDiLocal.setEsxHost(host);
        }
    }
}
