/*
 * Trims a removal plan, a map from inventory type to the ids planned for removal, by taking out
 * ids of items that are still in use, which this code calls sparing them. Two overridden hooks of
 * AbstractFilterRemoveListOperation feed it: removeAdditionalItems spares every item listed by a
 * VmwareDeploymentInfo, and removeReferencedByMonitoring spares items used by monitoring, alert
 * templates or reports. Both go through removeFromList, which spares an item, walks up its parent
 * chain, and per item type calls the spareParents, spareParentNetwork, spareParentStorage or
 * spareChildren helpers to spare related hosts, pools, folders, tags, datastores, networks,
 * clusters and datacenters. The plan's sets are changed in place and each sparing is logged
 * through alerter.
 */
package com.company.product.hypervisors.vmware.discovery.core.operations;

import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.vmware.constants.VmwareConstants;
import com.company.product.hypervisors.vmware.discovery.core.model.Cluster;
import com.company.product.hypervisors.vmware.discovery.core.model.Datacenter;
import com.company.product.hypervisors.vmware.discovery.core.model.Datastore;
import com.company.product.hypervisors.vmware.discovery.core.model.DatastoreCluster;
import com.company.product.hypervisors.vmware.discovery.core.model.EsxHost;
import com.company.product.hypervisors.vmware.discovery.core.model.Folder;
import com.company.product.hypervisors.vmware.discovery.core.model.Network;
import com.company.product.hypervisors.vmware.discovery.core.model.ResourcePool;
import com.company.product.hypervisors.vmware.discovery.core.model.Tag;
import com.company.product.hypervisors.vmware.discovery.core.model.VirtualDisk;
import com.company.product.hypervisors.vmware.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.vmware.discovery.core.model.VirtualNic;
import com.company.product.hypervisors.vmware.discovery.core.model.VmwareDiscoveryItem;
import com.company.product.hypervisors.vmware.transporter.core.model.VmwareDeploymentInfo;
import com.company.product.services.core.model.HasTypeId;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.hypervisor.core.operation.AbstractFilterRemoveListOperation;
import com.company.product.services.hypervisor.interfaces.DiscoveryItemAware;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.inventory.core.type.TypeInfo;
import com.company.product.services.monitoring.metric.core.MonitoringServiceException;
import com.company.product.services.settings.core.SettingsService;
import com.company.product.services.util.logging.Options;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component("VmwareFilterRemoveListOperation")
public class FilterRemoveListOperation extends AbstractFilterRemoveListOperation {
	
	/**
	 * Read only for the monitoring auto-remove setting in removeReferencedByMonitoring.
	 */
	@Autowired
	@Qualifier("SettingsService")
	private SettingsService settingsService;

	/*
	spares the items referenced by deployment infos
	*/
	@Override
	protected void removeAdditionalItems(final Map<HasTypeId, Set<Long>> plannedForRemoval) {
	
		List<VmwareDeploymentInfo> deploymentInfos = gr.getAll(VmwareDeploymentInfo.class);
		
		for(VmwareDeploymentInfo deploymentInfo : deploymentInfos) {
			
			// Checked once per deployment info: the method returns before the next deployment info
			// as soon as isEmpty reports nothing left in the plan.
			if(isEmpty(plannedForRemoval)) return;
			
			List<DiscoveryItemAware<VmwareDiscoveryItem>> discoveryItemAwareItems = deploymentInfo.getDiscoveryItemAwareItems();
			
			for(DiscoveryItemAware<VmwareDiscoveryItem> discoveryItemAware : discoveryItemAwareItems) {
				String vid = InventoryTypeService.toVid(discoveryItemAware);
				// The reason names the item's discovery item and appears in the sparing log of
				// each item spared on its behalf.
				String reason = Lang.get("services.discovery.ict.reason4", discoveryItemAware.getDiscoveryItem().getName());
				removeFromList(vid, plannedForRemoval, reason);
			}
		}
	}
	
	//spares the item and its related items, then walks up the parent chain
	@Override
	protected void removeFromList(final String vid, final Map<HasTypeId, Set<Long>> plannedForRemoval, final String reason) {

		Identifiable item; 
		String currentVid = vid;
		
		// Each pass handles currentVid: the first is the starting item, later ones its ancestors.
		// The whole walk stops when the item's type has no candidates left, the item is not found,
		// or it is not Hierarchical, so ancestors above such a point are not visited.
		do {
			TypeInfo typeInfo = InventoryTypeService.getTypeInfoFromVid(currentVid);
			Set<Long> candidates = plannedForRemoval.get(typeInfo.getType());

			if(candidates == null || candidates.isEmpty()) {
				return;
			}
			
			item = InventoryUtils.get(gr, currentVid);
				
			if(item == null || !(item instanceof Hierarchical)) {
				return;
			}
			
			// Related items are spared only when this item's id was still planned; an item already
			// spared, or never planned, is passed over and the walk moves to its parent. Example:
			// a VM still planned is removed from its set, logged with sparing1, and spareParents
			// spares its host, pool, folder, tags, datastores and networks; its parent is then
			// checked on the next pass.
			if(candidates.remove(item.getId())) {
				alerter.l7info(
						Options.prefixedBy(item), 
						currentVid.equals(vid)? "vmware.services.discovery.ict.sparing1" : "vmware.services.discovery.ict.sparing4", //starting item, ancestor
						reason
				);
					
				if(item instanceof EsxHost) {
					spareChildren((EsxHost)item, plannedForRemoval, reason);
				}
				else if(item instanceof Cluster) {
					//nothing more to spare for a cluster
				} 
				else if(item instanceof VirtualNic) {
					spareParentNetwork((VirtualNic)item, plannedForRemoval);	
				}
			    else if(item instanceof VirtualDisk) {
			    	spareParentStorage((VirtualDisk)item, plannedForRemoval);	
			    }
				else if(item instanceof VirtualMachine) {
					spareParents((VirtualMachine)item, plannedForRemoval);
				}
				else if(item instanceof ResourcePool) {
					spareParents((ResourcePool)item, plannedForRemoval, reason);
				}
				else if(item instanceof Network) {
					spareParents((Network)item, plannedForRemoval, reason);
				}
				else if(item instanceof Datastore) {
					spareParents((Datastore)item, plannedForRemoval, reason);
				}
				else if(item instanceof Folder) {
					spareParents((Folder)item, plannedForRemoval, reason);
				}
			}

			// Walking up ends when getParent returns null; otherwise the parent's vid is derived
			// from the object itself for the next lookup.
			item = (Identifiable)((Hierarchical)item).getParent();
			currentVid = item != null ? InventoryTypeService.toVid(item) : null;
			
		} while(item != null); 
	}
	
	/**
	 * Spares what the virtual machine uses directly: its host, pool, tags, folder, config
	 * datastore, the datastore and datastore cluster of each disk, and the network of each nic.
	 * Each type's candidate set is read once up front, and a type with no set is skipped. The
	 * reason, naming the VM, is passed to the helpers for their own logs.
	 */
	private void spareParents(final VirtualMachine virtualMachine, final Map<HasTypeId, Set<Long>> plannedForRemoval) {
		
		EsxHost host = virtualMachine.getHost();
		ResourcePool pool = virtualMachine.getResourcePool();
		List<Tag> tags = virtualMachine.getTags();
		Folder folder = virtualMachine.getFolder();
		Datastore configDatastore = virtualMachine.getConfigLocation();
		List<VirtualNic> nics = virtualMachine.getVirtualNics();
		List<VirtualDisk> disks = virtualMachine.getVirtualDisks();
		
		Set<Long> 
		candidatePools = plannedForRemoval.get(VmwareConstants.TYPE.VMWARE_RESOURCE_POOL),
		candidateHosts = plannedForRemoval.get(VmwareConstants.TYPE.VMWARE_ESX),
		candidateTags = plannedForRemoval.get(VmwareConstants.TYPE.VMWARE_TAG),
		candidateFolders = plannedForRemoval.get(VmwareConstants.TYPE.VMWARE_FOLDER),
		candidateDatastores = plannedForRemoval.get(VmwareConstants.TYPE.VMWARE_DATASTORE),
		candidateDatastoreClusters = plannedForRemoval.get(VmwareConstants.TYPE.VMWARE_DATASTORE_CLUSTER),
		candidateNetworks = plannedForRemoval.get(VmwareConstants.TYPE.VMWARE_NETWORK);
		
		String reason = Lang.get("vmware.services.discovery.ict.sparing5", virtualMachine.getName());
		
		if(host != null) {
			if(candidateHosts != null && candidateHosts.remove(host.getId())) {
				alerter.l7info(Options.prefixedBy(host), "vmware.services.discovery.ict.sparing11");
			} 
			
			// spareChildren runs whether or not the host itself was planned, so the host's
			// networks, datastores and cluster are spared either way; the same holds for the pool
			// and folder below.
			spareChildren(host, plannedForRemoval, reason);
		}
		
		if(pool != null) {
			if(candidatePools != null && candidatePools.remove(pool.getId())) {
				alerter.l7info(Options.prefixedBy(pool), "vmware.services.discovery.ict.sparing11");
			}
			
			spareParents(pool, plannedForRemoval, reason);
		}
		
		// Tags are spared without following any parents or children.
		if(!tags.isEmpty() && candidateTags != null) { 
			tags.forEach(t -> {
				if(candidateTags.remove(t.getId())) {
					alerter.l7info(Options.prefixedBy(t), "vmware.services.discovery.ict.sparing11");
				}
			});
		}
		
		if(folder != null) {
			if(candidateFolders != null && candidateFolders.remove(folder.getId())) {
				alerter.l7info(Options.prefixedBy(folder), "vmware.services.discovery.ict.sparing11");
			} 
			
			spareParents(folder, plannedForRemoval, reason);	
		}
		
		// Only the config datastore's own id is spared here; its datacenter is not.
		if(configDatastore != null) {
			if(candidateDatastores != null && candidateDatastores.remove(configDatastore.getId())) {
				alerter.l7info(Options.prefixedBy(configDatastore), "vmware.services.discovery.ict.sparing11");
			}
		}
		
		// Datastore clusters are only reached through a disk's datastore, and only when some
		// datastore is planned.
		if(disks != null && candidateDatastores != null) {
			for(VirtualDisk disk : disks) {
				
				Datastore datastore = disk.getDatastore();
				
				if(datastore != null) {
					if(candidateDatastores.remove(datastore.getId())) {
						alerter.l7info(Options.prefixedBy(datastore), "vmware.services.discovery.ict.sparing10");
					} 
				
					
					DatastoreCluster datastoreCluster = datastore.getDatastoreCluster();
					if(candidateDatastoreClusters != null && datastoreCluster != null && candidateDatastoreClusters.remove(datastoreCluster.getId())) {
						alerter.l7info(Options.prefixedBy(datastoreCluster), "vmware.services.discovery.ict.sparing10");
					}
				}
			}
		}
		
		if(nics != null && candidateNetworks != null) {
			
			for(VirtualNic nic : nics) {
				
				Network network = nic.getNetwork();
				
				if(network != null && candidateNetworks.remove(network.getId())) {
					alerter.l7info(Options.prefixedBy(network), "vmware.services.discovery.ict.sparing10");
				} 
			}
		}
	}
	
	/**
	 * Acts only when the nic's network is still planned; removing it then also spares the
	 * network's datacenter through spareParents(Network), with a reason naming the network. A
	 * network already spared is not logged again.
	 */
	private void spareParentNetwork(final VirtualNic nic, final Map<HasTypeId, Set<Long>> plannedForRemoval) {
 		
		Network network = nic.getNetwork();
		
		if(network != null) {
			Set<Long> networks = plannedForRemoval.get(VmwareConstants.TYPE.VMWARE_NETWORK);

			if(networks != null && networks.contains(network.getId())) {
				networks.remove(network.getId());
				alerter.l7info(Options.prefixedBy(network), "vmware.services.discovery.ict.sparing3", nic.getName());
				String reason = Lang.get("vmware.services.discovery.ict.reason1", network.getName());
				spareParents(network, plannedForRemoval, reason);
			} 
		}
	}
	
	/**
	 * Same steps as spareParentNetwork, for the datastore a disk lives on.
	 */
	private void spareParentStorage(final VirtualDisk disk, final Map<HasTypeId, Set<Long>> plannedForRemoval) {
		 		
		Datastore datastore = disk.getDatastore();
		
		if(datastore != null) {
			Set<Long> datastores = plannedForRemoval.get(VmwareConstants.TYPE.VMWARE_DATASTORE);

			if(datastores != null && datastores.contains(datastore.getId())) {
				datastores.remove(datastore.getId());
				alerter.l7info(Options.prefixedBy(datastore), "vmware.services.discovery.ict.sparing3", disk.getName());
				String reason = Lang.get("vmware.services.discovery.ict.reason1", datastore.getName());
				spareParents(datastore, plannedForRemoval, reason);
			} 
		}
	}

	/**
	 * Spares a host's networks and datastores, with the datacenter of each, and its cluster.
	 * host.getNetworks and host.getDatastores are iterated directly, so they must not be null. The
	 * sparing2 log is written for the host every time, even when nothing was removed.
	 */
	private void spareChildren(final EsxHost host, final Map<HasTypeId, Set<Long>> plannedForRemoval, final String reason) {
		 		
		List<Network> networks = host.getNetworks();
		List<Datastore> datastores = host.getDatastores();
		Cluster cluster = host.getCluster();
		Set<Long> 
		candidateNetworks = plannedForRemoval.get(VmwareConstants.TYPE.VMWARE_NETWORK),
		candidateDatastores = plannedForRemoval.get(VmwareConstants.TYPE.VMWARE_DATASTORE),
		candidateClusters = plannedForRemoval.get(VmwareConstants.TYPE.VMWARE_CLUSTER);
		
		// If no network is planned the loop is skipped, and so are those networks' datacenters; a
		// datacenter can still be spared through the datastore loop.
		if(candidateNetworks != null) {
			for(Network network : networks) {
				candidateNetworks.remove(network.getId());
				spareParents(network, plannedForRemoval, reason);
			}
		}
		
		if(candidateDatastores != null) {
			for(Datastore datastore : datastores) {
				candidateDatastores.remove(datastore.getId());
				spareParents(datastore, plannedForRemoval, reason);
			}
		}

		if(candidateClusters != null && cluster != null) {
			candidateClusters.remove(cluster.getId());
		}
		
		alerter.l7info(Options.prefixedBy(host), "vmware.services.discovery.ict.sparing2", reason);
	}
	
	/**
	 * Spares the pool's host, with everything spareChildren spares for it, and the pool's cluster;
	 * the pool's own id is not touched here, as both callers remove it themselves.
	 */
	private void spareParents(final ResourcePool pool, final Map<HasTypeId, Set<Long>> plannedForRemoval, final String reason) {
		 		
		Cluster cluster = pool.getCluster();
		EsxHost esxHost = pool.getEsxHost();
		Set<Long> 
		candidateClusters = plannedForRemoval.get(VmwareConstants.TYPE.VMWARE_CLUSTER),
		candidateHosts = plannedForRemoval.get(VmwareConstants.TYPE.VMWARE_ESX);
		
		if(esxHost != null) {
			
			if(candidateHosts != null) {
				candidateHosts.remove(esxHost.getId());
			}
			
			spareChildren(esxHost, plannedForRemoval, reason);
		}
		

		if(candidateClusters != null && cluster != null) {
			candidateClusters.remove(cluster.getId());
		}
		
		alerter.l7info(Options.prefixedBy(pool), "vmware.services.discovery.ict.sparing6", reason);
	}
	
	/**
	 * Spares only the datacenter; the network's own id is removed by the caller.
	 */
	private void spareParents(final Network network, final Map<HasTypeId, Set<Long>> plannedForRemoval, final String reason) {
		 		
		Datacenter datacenter = network.getDatacenter();
		Set<Long> candidateDatacenters = plannedForRemoval.get(VmwareConstants.TYPE.VMWARE_DATACENTER);
		
		if(datacenter != null && candidateDatacenters != null) {
			candidateDatacenters.remove(datacenter.getId());
		}
		
		alerter.l7info(Options.prefixedBy(network), "vmware.services.discovery.ict.sparing7", reason);
	}
	
	private void spareParents(final Datastore datastore, final Map<HasTypeId, Set<Long>> plannedForRemoval, final String reason) {
		 		
		Datacenter datacenter = datastore.getDatacenter();
		Set<Long> candidateDatacenters = plannedForRemoval.get(VmwareConstants.TYPE.VMWARE_DATACENTER);
		
		if(datacenter != null && candidateDatacenters != null) {
			candidateDatacenters.remove(datacenter.getId());
		}
		
		alerter.l7info(Options.prefixedBy(datastore), "vmware.services.discovery.ict.sparing8", reason);
	}
	
	/**
	 * Recurses up the folder chain until getFolder returns null, sparing each parent folder and
	 * every level's datacenter, and logging once per level. Example: for folder A inside B inside
	 * C, a call on A spares B and C plus their datacenters and logs C first, then B, then A.
	 */
	private void spareParents(final Folder folder, final Map<HasTypeId, Set<Long>> plannedForRemoval, final String reason) {
 		
		Folder parentFolder = folder.getFolder();
		Datacenter datacenter = folder.getDatacenter();
		Set<Long> 
		candidateDatacenters = plannedForRemoval.get(VmwareConstants.TYPE.VMWARE_DATACENTER),
		candidateFolders = plannedForRemoval.get(VmwareConstants.TYPE.VMWARE_FOLDER);

		if(datacenter != null && candidateDatacenters != null) {
			candidateDatacenters.remove(datacenter.getId());
		}
		
		if(parentFolder != null) {
			
			if(candidateFolders != null) {
				candidateFolders.remove(parentFolder.getId());
			}
			
			spareParents(parentFolder, plannedForRemoval, reason);
		}
		
		alerter.l7info(Options.prefixedBy(folder), "vmware.services.discovery.ict.sparing9", reason);
	}
	
	@Override
	protected void removeReferencedByMonitoring(Map<HasTypeId, Set<Long>> plannedForRemoval) throws MonitoringServiceException {
		
		// When the setting is true, nothing is spared for monitoring and items referenced by
		// monitoring can be removed; it defaults to false.
		boolean autoRemoveNotFound = settingsService.getBooleanValue("system.monitoring.auto.remove.inaccessible.item", false);
		
		if(!autoRemoveNotFound) {
			
			// The loop walks a deep copy because removeFromList removes ids from the sets in
			// plannedForRemoval while this loop is running.
			Map<HasTypeId, Set<Long>> copy = deepCopy(plannedForRemoval);
			
			for(Map.Entry<HasTypeId, Set<Long>> entry : copy.entrySet()) {
				
				Set<Long> idList = entry.getValue();
				
				if(idList != null && !idList.isEmpty()) {
					
					for(Long id : idList) {
						
						// The vid is rebuilt from the type key and id so the three services can be
						// asked about the item.
						String monitoringVid = InventoryTypeService.toVid(entry.getKey(), id);
					
						try {
							// Being referenced by any one of monitoring, an alert template or a
							// report is enough to spare the item and its related items.
							if(monitoringService.isMonitoringItem(monitoringVid, CommonConstants.HvType.VMWARE) || alertTemplateService.isAlertTemplateItem(monitoringVid, CommonConstants.HvType.VMWARE) || monitoringReportService.isReportItem(monitoringVid, CommonConstants.HvType.VMWARE)) {
								// in one session: what the spared item uses is loaded lazily
								gr.read(() -> removeFromList(monitoringVid, plannedForRemoval, Lang.get("services.discovery.ict.reason3")));
							}
						} catch(Throwable t) {
							alerter.error(t);
							// without the monitoring references nothing can be told safe to remove: keep everything this time
							plannedForRemoval.clear();
							return;
						}
					}
				}
			}
		}
	}
}
