/*
 * Keeps a tenant's copy of an IO filter daemon transporter host in step with its master.
 * cloneExtraInfo and updateExtraInfo copy the master's daemon info into the local host and turn
 * its cluster and ESX host into placeholders that hold only the master vid.
 * updateEntityRelationship runs as system in the tenant and swaps each placeholder for the tenant
 * entity with that master vid. When the host has no tenant copy yet, createHostWhenMissing clones
 * the master host, updateEsxHost wires the clone's inventory relations to tenant entities found by
 * master vid and saves it, and then the lookup is retried. Resolution reads the placeholders that
 * the copy steps set.
 */
package com.company.product.hypervisors.vmware.discovery.core.tenant;

import com.company.product.api.services.transporter.dto.TransporterHostDto;
import com.company.product.hypervisors.vmware.discovery.core.model.Cluster;
import com.company.product.hypervisors.vmware.discovery.core.model.Datacenter;
import com.company.product.hypervisors.vmware.discovery.core.model.Datastore;
import com.company.product.hypervisors.vmware.discovery.core.model.EsxHost;
import com.company.product.hypervisors.vmware.discovery.core.model.Folder;
import com.company.product.hypervisors.vmware.discovery.core.model.Network;
import com.company.product.hypervisors.vmware.discovery.core.model.VirtualCenter;
import com.company.product.hypervisors.vmware.transporter.core.model.VmwareIoFilterDaemonInfo;
import com.company.product.services.authentication.runas.closures.RunAsClosure;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.dao.Filter;
import com.company.product.services.core.dao.FilterCriterion;
import com.company.product.services.core.dao.ListResult;
import com.company.product.services.hypervisor.core.integration.AbstractTransporterTenantDiscoveryIntegration;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.utils.CollectionUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.stereotype.Service;

@Service
public class VmwareIoFilterDaemonTransporterTenantDiscoveryIntegration extends AbstractTransporterTenantDiscoveryIntegration {

    /**
     * Attribute on tenant entities that holds the vid of the master entity they were copied from;
     * every lookup by master vid in this class matches on it.
     */
    public static final String COLUMN_MASTER_TENANT_VID = "masterTenantVid";

    @Override
    public TransporterHostDto.TYPE getType() {
        // Registers this integration for transporter hosts of the IO filter daemon type.
        return TransporterHostDto.TYPE.VMWARE_IO_FILTER_DAEMON;
    }

    @Override
    protected void cloneExtraInfo(final TransporterHost master, final TransporterHost local) {
    	// A fresh object is always attached, so a master with no daemon info still leaves an empty
    	// one on the local host, because the copy helper returns early on a null master.
    	VmwareIoFilterDaemonInfo vmwareIoFilterDaemonInfoLocal = new VmwareIoFilterDaemonInfo();
        updateVmwareIoFilterDaemonInfo(master.getVmwareIoFilterDaemonInfo(), vmwareIoFilterDaemonInfoLocal);
        local.setVmwareIoFilterDaemonInfo(vmwareIoFilterDaemonInfoLocal);
    }

    @Override
    protected void updateExtraInfo(final TransporterHost master, final TransporterHost local) {
    	// Creates the target when absent, because the copy helper does nothing when the local info
    	// is null.
    	if(local.getVmwareIoFilterDaemonInfo() == null) {
    	    local.setVmwareIoFilterDaemonInfo(new VmwareIoFilterDaemonInfo());
        }
        updateVmwareIoFilterDaemonInfo(master.getVmwareIoFilterDaemonInfo(), local.getVmwareIoFilterDaemonInfo());
    }

    /**
     * Reads the local daemon info without a null check, so it relies on cloneExtraInfo or
     * updateExtraInfo having set it. The cluster placeholder becomes null when the tenant has no
     * cluster with that master vid, while a missing host is created instead of being left null.
     */
    @Override
    protected void updateEntityRelationship(final TransporterHost local, String tenantUuid) throws Exception {
        new RunAsClosure() {

            @Override
            public <T> T execute() throws Exception {
            	VmwareIoFilterDaemonInfo vmwareIoFilterDaemonInfo = local.getVmwareIoFilterDaemonInfo();
            	if (vmwareIoFilterDaemonInfo.getCluster() != null) {
                	vmwareIoFilterDaemonInfo.setCluster(gr.getSingleByAttribute(Cluster.class, null, COLUMN_MASTER_TENANT_VID, vmwareIoFilterDaemonInfo.getCluster().getMasterTenantVid()));
                }
            	
                if (vmwareIoFilterDaemonInfo.getEsxHost() != null) {
                	EsxHost esxHostLocal = gr.getSingleByAttribute(EsxHost.class, null, COLUMN_MASTER_TENANT_VID, vmwareIoFilterDaemonInfo.getEsxHost().getMasterTenantVid());
                	if(esxHostLocal != null) {
                		vmwareIoFilterDaemonInfo.setEsxHost(esxHostLocal);
                	} else {
                		// host not yet in the tenant: clone it from the master and look it up again
                		String masterTenantVid = vmwareIoFilterDaemonInfo.getEsxHost().getMasterTenantVid();
                		createHostWhenMissing(masterTenantVid, tenantUuid);
                		// The second lookup finds the host that updateEsxHost has just saved in
                		// the tenant.
                		esxHostLocal = gr.getSingleByAttribute(EsxHost.class, null, COLUMN_MASTER_TENANT_VID, masterTenantVid);
                		vmwareIoFilterDaemonInfo.setEsxHost(esxHostLocal);                		
                	}
                }
                return null;
            }
        }.runAsSystem(tenantUuid);
    }
    
    /**
     * Runs as master system so the master host can be read by the id decoded from its vid. The
     * clone made with that vid goes to updateEsxHost, which switches back to the tenant to save
     * it. If the clone has no id, updateEsxHost takes its relation-building path and not its
     * update path.
     */
    private void createHostWhenMissing(String hostMasterVid, String tenantUuid) throws Exception {
    	new RunAsClosure() {
			@Override
			public <T> T execute() throws Exception {
				Long hostId = InventoryTypeService.getIdFromVid(hostMasterVid);
            	EsxHost esxHostMaster = gr.get(EsxHost.class, hostId);
    			EsxHost esxHost = esxHostMaster.cloneInstance(hostMasterVid);
    			updateEsxHost(esxHost, tenantUuid);
    			return null;
			}
    	}.runAsMasterSystem();
    }
    
    /**
     * Update tenant member EsxHost with the inventory relations and info.
     *
     * @param esxHost    tenant instance of EsxHost
     */
    private EsxHost updateEsxHost(final EsxHost esxHost, String tenantUuid) throws Exception {
        final String masterTenantVid = esxHost.getMasterTenantVid();
        // Loads the master host and initializes its datastore and network collections inside the
        // read closure before reattaching it; the vid lists below are built from this instance.
        final EsxHost esxHostMaster = gr.readAndReturn(new ExecuteAndReturnClosure() {
            @Override
            public <T> T execute() {
                EsxHost esxHostMaster = gr.get(EsxHost.class, InventoryTypeService.getIdFromVid(masterTenantVid));
                //intialize all datastores and networks.
                gr.initialize(esxHostMaster.getDatastores());
                gr.initialize(esxHostMaster.getNetworks());
                return (T) gr.reattach(esxHostMaster);
            }
        });
        // Master datastores and networks are reduced to vids. A null collection gives null, which
        // later skips the matching update, so the tenant host keeps its current list.
        final List datastoreMasterVids = (esxHostMaster.getDatastores() != null) ? esxHostMaster.getDatastores().stream().map(ds -> InventoryTypeService.toVid(ds)).collect(Collectors.toList()) : null;
        final List networkMasterVids = (esxHostMaster.getNetworks() != null) ? esxHostMaster.getNetworks().stream().map(n -> InventoryTypeService.toVid(n)).collect(Collectors.toList()) : null;
        // A single IN criterion on the master vid column serves both queries, and its values are
        // replaced just before each getList, so each query must follow its own setValues call.
        final List<FilterCriterion> criteria = new ArrayList<>();
        FilterCriterion typeFilter = FilterCriterion.create(COLUMN_MASTER_TENANT_VID, FilterCriterion.TYPE.IN);
        criteria.add(typeFilter);
        // A host with an id already exists in the tenant, so only its value fields and its
        // datastore and network lists are refreshed before saving; this path does not resolve
        // cluster, folder, datacenter or virtual center links.
        if (esxHost.getId() != null) {
            //update value attributes
            return new RunAsClosure() {
                @SuppressWarnings("unchecked")
                @Override
                public <T> T execute() throws Exception {
                    esxHost.updateItem(esxHostMaster);

                    // update changing list of datastores
                    if (CollectionUtils.isNotNullAndNotEmpty(datastoreMasterVids)) {
                        // Get updated list of datastores for host by masterTenantVids ignoring any out of scope
                        criteria.get(0).setValues(datastoreMasterVids);
                        // Only tenant datastores whose master vid is in the list come back, so a
                        // master datastore with no tenant copy is dropped; for example, master
                        // vids [a, b] with only a copied yield just a's tenant copy.
                        ListResult list = gr.getList(Datastore.class, Filter.create(criteria));
                        esxHost.setDatastores(list.getList());
                    }

                    // update changing list of networks for host by masterTenantVids
                    if (CollectionUtils.isNotNullAndNotEmpty(networkMasterVids)) {
                        criteria.get(0).setValues(networkMasterVids);
                        ListResult list = gr.getList(Network.class, Filter.create(criteria));
                        esxHost.setNetworks(list.getList());
                    }

                    return (T) gr.save(esxHost);
                }
            }.runAsSystem(tenantUuid);
        }

        // The relations of a new host are reduced to master vids up front, each entity reattached
        // first; a missing relation gives null.
        final String clusterVidMaster = (esxHostMaster.getCluster() != null) ? InventoryTypeService.toVid(gr.reattach(esxHostMaster.getCluster())) : null;
        final String folderVidMaster = (esxHostMaster.getFolder() != null) ? InventoryTypeService.toVid(gr.reattach(esxHostMaster.getFolder())) : null;
        final String dataCenterVidMaster = (esxHostMaster.getDatacenter() != null) ? InventoryTypeService.toVid(gr.reattach(esxHostMaster.getDatacenter())) : null;
        final String vcVidMaster = (esxHostMaster.getVirtualCenter() != null) ? InventoryTypeService.toVid(gr.reattach(esxHostMaster.getVirtualCenter())) : null;

        //build relations and save
        return (EsxHost) new RunAsClosure() {
            @SuppressWarnings("unchecked")
            @Override
            public <T> T execute() throws Exception {
                // The virtual center, and likewise the datacenter, is set only when the master has
                // one, and a failed lookup sets null without a warning; with no master value the
                // clone keeps whatever it had.
                if (vcVidMaster != null) {
                    VirtualCenter localVirtualCenter = gr.getSingleByAttribute(VirtualCenter.class, null, COLUMN_MASTER_TENANT_VID, vcVidMaster);
                    esxHost.setVirtualCenter(localVirtualCenter);
                }

                if (dataCenterVidMaster != null) {
                    Datacenter localDatacenter = gr.getSingleByAttribute(Datacenter.class, null, COLUMN_MASTER_TENANT_VID, dataCenterVidMaster);
                    esxHost.setDatacenter(localDatacenter);
                }

                if (clusterVidMaster != null) {
                    //find the tenant cluster by its master vid
                    Cluster localCluster = gr.getSingleByAttribute(Cluster.class, null, COLUMN_MASTER_TENANT_VID, clusterVidMaster);
                    esxHost.setCluster(localCluster);
					// With no tenant cluster for that master vid, the host is saved without a
					// cluster, and a warning names the host type, the host's master vid and the
					// cluster vid.
					if (localCluster == null) {
						alerter.l7warn("services.mt.no.data.error",
								EsxHost.class.getSimpleName(),
								masterTenantVid,
								clusterVidMaster);
					}
                } else {
                    // Unlike the virtual center and datacenter, the cluster is cleared outright
                    // when the master host has none.
                    esxHost.setCluster(null);
                }

                if (folderVidMaster != null) {
                    Folder localFolder = gr.getSingleByAttribute(Folder.class, null, COLUMN_MASTER_TENANT_VID, folderVidMaster);
                    esxHost.setFolder(localFolder);
                    // The same warning is raised for a missing folder, but a master with no folder
                    // leaves the clone's folder untouched.
                    if (localFolder == null) {
                        alerter.l7warn("services.mt.no.data.error",
                                EsxHost.class.getSimpleName(),
                                masterTenantVid,
                                folderVidMaster);
                    }
                }

                //update list of datastores for host by masterTenantVids ignoring any out of scope
                if (CollectionUtils.isNotNullAndNotEmpty(datastoreMasterVids)) {
                    criteria.get(0).setValues(datastoreMasterVids);
                    ListResult list = gr.getList(Datastore.class, Filter.create(criteria));
                    esxHost.setDatastores(list.getList());
                }

                //update list of networks by masterTenantVids
                if (CollectionUtils.isNotNullAndNotEmpty(networkMasterVids)) {
                    criteria.get(0).setValues(networkMasterVids);
                    ListResult list = gr.getList(Network.class, Filter.create(criteria));
                    esxHost.setNetworks(list.getList());
                }
                // The saved host is what updateEsxHost returns; createHostWhenMissing ignores it,
                // and its caller looks the host up again.
                return (T) gr.save(esxHost);
            }
        }.runAsSystem(tenantUuid);
    }
    
    /**
     * Null info on either side means nothing is copied. Cluster and host become placeholders
     * carrying only the master vid, to be resolved later in updateEntityRelationship. If the
     * master lacks one, the local value is cleared.
     */
    private void updateVmwareIoFilterDaemonInfo(VmwareIoFilterDaemonInfo vmdiMaster, VmwareIoFilterDaemonInfo vmDiLocal) {
    	if (vmDiLocal == null || vmdiMaster == null){
        	return;
        }
    	
    	if (vmdiMaster.getCluster() != null) {
    		Cluster cluster = new Cluster();
    		cluster.setMasterTenantVid(InventoryTypeService.toVid(vmdiMaster.getCluster()));
    		vmDiLocal.setCluster(cluster);
    	} else {
    		vmDiLocal.setCluster(null);
    	}

        if (vmdiMaster.getEsxHost() != null) {
        	EsxHost host = new EsxHost();
        	host.setMasterTenantVid(InventoryTypeService.toVid(vmdiMaster.getEsxHost()));
        	vmDiLocal.setEsxHost(host);
        } else {
        	vmDiLocal.setEsxHost(null);
        }

    	vmDiLocal
        	.setMasterTenantVid(InventoryTypeService.toVid(vmdiMaster));
   
    }

}
