/*
 * Deletes the items listed in a discovery removal plan one type group at a time: VMs, then
 * storages, pools, networks and finally hosts. Each group is logged with its id set before
 * removal, and a failure inside one group goes to alerter.error so later groups still run. VMs
 * lose their transporter first, and storages still used by hosts that remain are dropped from the
 * plan. Each host has its transporter removed or kept and is detached from its storages before it
 * is removed. Failures outside those per-group catches surface as
 * ProxmoxDiscoveryServiceException.
 */
package com.company.product.hypervisors.proxmox.discovery.core.operations;

import com.company.product.hypervisors.proxmox.constants.ProxmoxConstants;
import com.company.product.hypervisors.proxmox.discovery.core.exception.ProxmoxDiscoveryServiceException;
import com.company.product.hypervisors.proxmox.discovery.core.model.Network;
import com.company.product.hypervisors.proxmox.discovery.core.model.ProxmoxHost;
import com.company.product.hypervisors.proxmox.discovery.core.model.ProxmoxPool;
import com.company.product.hypervisors.proxmox.discovery.core.model.ProxmoxStorage;
import com.company.product.hypervisors.proxmox.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.proxmox.discovery.core.services.StorageService;
import com.company.product.hypervisors.proxmox.transporter.core.ProxmoxTransporterHostService;
import com.company.product.services.core.model.HasTypeId;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.core.request.misc.OperationCheckResponse;
import com.company.product.services.hypervisor.core.operation.AbstractRemoveNotFoundItemsOperation;
import com.company.product.services.hypervisor.interfaces.DiscoveryItem;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.transporter.core.TransporterService;
import com.company.product.services.transporter.core.call.CanRemoveTransporterRequest;
import com.company.product.services.transporter.core.call.RemoveTransporterRequest;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.logging.Options;
import com.company.product.utils.CollectionUtils;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component("ProxmoxRemoveNotFoundItemsOperation")
public class RemoveNotFoundItemsOperation extends AbstractRemoveNotFoundItemsOperation {
	
	@Autowired private ProxmoxTransporterHostService proxmoxTransporterHostService;
	@Autowired private TransporterService transporterService;
	@Autowired private StorageService storageService;

	@Override
	@SuppressWarnings("unchecked")
	public void removeItems(DiscoveryItem di, Map<HasTypeId, Set<Long>> plannedForRemoval) throws ProxmoxDiscoveryServiceException {
		try {
			Set<Long> idList = plannedForRemoval.get(ProxmoxConstants.TYPE.PROXMOX_VM);
			if (idList != null && !idList.isEmpty()) {
				alerter.l7warn(Options.prefixedBy(di), "proxmox.services.discovery.ict.about.to.remove", idList.toString());
				try {
					// A failure for any single VM, such as a transporter removal, jumps to the
					// catch below and skips the bulk removal of every VM in the set.
					for (Long id : idList) {
						VirtualMachine target = gr.get(VirtualMachine.class, id);
						String vid = InventoryTypeService.toVid(target);
						
						// A transporter found by the VM's vid is removed with destroy false and
						// async false before the VMs themselves are removed.
						TransporterHost th = transporterService.getByVmVid(vid);
						if (th != null) {
							RemoveTransporterRequest removeTransporterRequest = new RemoveTransporterRequest().setInstance(th).setDestroy(false);
							removeTransporterRequest.setAsync(false);
							transporterService.remove(removeTransporterRequest);
						}
					}
					
					gr.remove(VirtualMachine.class, idList);
				} catch (Throwable t) {
					alerter.error(t);
				}
			}

			idList = plannedForRemoval.get(ProxmoxConstants.TYPE.PROXMOX_STORAGE);
			if (idList != null && !idList.isEmpty()) {
				
				// storages shared with hosts that stay are kept
				Set<Long> hostsBeingRemoved = plannedForRemoval.get(ProxmoxConstants.TYPE.PROXMOX_HOST);
				// removeIf edits the plan's own set, so a kept storage is also gone from
				// plannedForRemoval; for example, storages {3, 4} where 3 is shared with a
				// remaining host leaves {4}. A failed check also keeps the storage.
				idList.removeIf(storageId -> {
					try {
						if (storageService.isUsedByOtherHosts(storageId, hostsBeingRemoved)) {
							alerter.l7warn(Options.prefixedBy(di), "proxmox.services.storage.remove.skip.shared", storageId.toString());
							return true;
						}
					} catch (Throwable e) {
						alerter.error(e);
						return true;
					}
					
					return false;
				});
				
				// When every storage is kept, nothing is logged or removed.
				if (!idList.isEmpty()) {
					alerter.l7warn(Options.prefixedBy(di), "proxmox.services.discovery.ict.about.to.remove", idList.toString());
					try {
						gr.remove(ProxmoxStorage.class, idList);
					} catch (Throwable t) {
						alerter.error(t);
					}
				}
			}

			// Pools and, below, networks are removed in bulk with no per-item check.
			idList = plannedForRemoval.get(ProxmoxConstants.TYPE.PROXMOX_POOL);
			if (idList != null && !idList.isEmpty()) {
				alerter.l7warn(Options.prefixedBy(di), "proxmox.services.discovery.ict.about.to.remove", idList.toString());
				try {
					gr.remove(ProxmoxPool.class, idList);
				} catch (Throwable t) {
					alerter.error(t);
				}
			}

			idList = plannedForRemoval.get(ProxmoxConstants.TYPE.PROXMOX_NETWORK);
			if (idList != null && !idList.isEmpty()) {
				alerter.l7warn(Options.prefixedBy(di), "proxmox.services.discovery.ict.about.to.remove", idList.toString());
				try {
					gr.remove(Network.class, idList);
				} catch (Throwable t) {
					alerter.error(t);
				}
			}
			// removing host if needed
			idList = plannedForRemoval.get(ProxmoxConstants.TYPE.PROXMOX_HOST);
			if (idList != null && !idList.isEmpty()) {
				alerter.l7warn(Options.prefixedBy(di), "proxmox.services.discovery.ict.about.to.remove", idList.toString());
				for (Long hostId : idList) {
					ProxmoxHost host = gr.get(ProxmoxHost.class, hostId);

					// This lookup and the canRemove check run outside the per-host try, so a
					// failure in them escapes to the outer catch and stops processing of the
					// remaining hosts.
					TransporterHost th = proxmoxTransporterHostService.getTransporterOnProxmoxHost(host);
					boolean shouldKeepTransporter = false;
					boolean shouldRemoveTransporter = false;
					if (th != null) {
						OperationCheckResponse canRemoveResponse = transporterService.canRemove(new CanRemoveTransporterRequest()
								.setTransporterHost(th)
								.setSkippedVidList(CollectionUtils.arl(InventoryTypeService.toVid(host))));
						// If the check allows it, the transporter is removed; otherwise it stays
						// and only this host is taken out of its deployment info. With no
						// transporter, neither flag is set.
						if (canRemoveResponse.isCanProceed()) {
							shouldRemoveTransporter = true;
						} else {
							shouldKeepTransporter = true;
						}
					}
					try {
						if (shouldRemoveTransporter) {
							alerter.l7warn(Options.prefixedBy(di), "proxmox.services.discovery.ict.host.transporter.remove", host.getName());
							RemoveTransporterRequest request = new RemoveTransporterRequest().setInstance(th).setDestroy(false);
							request.setAsync(false);
							transporterService.remove(request);
						} else if (shouldKeepTransporter) {
							alerter.l7warn(Options.prefixedBy(di), "proxmox.services.discovery.ict.host.transporter.keep", host.getName());
							proxmoxTransporterHostService.removeProxmoxHostsFromDeploymentInfo(th, CollectionUtils.arl(host));
						}
						alerter.l7warn(Options.prefixedBy(di), "proxmox.services.discovery.ict.host.remove", host.getName());
						// Each storage linked to the host is edited in its own gr.write: the host
						// is dropped by id from its hosts, and the storage is logged and saved
						// only when something was removed.
						List<ProxmoxStorage> storages = storageService.getByHost(host);
						if (storages != null && !storages.isEmpty()) {
							for (ProxmoxStorage storage: storages) {
								gr.write(() -> {
									ProxmoxStorage storageToRemoveHost = gr.reattach(storage);
									if (storageToRemoveHost.getHosts().size() > 0 && storageToRemoveHost.getHosts().removeIf(h -> h.getId().equals(host.getId()))) {
										alerter.l7info(Options.prefixedBy(di), "proxmox.services.storage.related.remove.inaccessible.host", host.getUuid(), storageToRemoveHost.getName());
										gr.save(storageToRemoveHost);
									}
								});
							}
						}
						// The host is removed after its storages are detached; any failure in this
						// try is logged and the loop moves on to the next host.
						gr.remove(host);
					} catch (Throwable t) {
						alerter.error(t);
					}
				}
			}

		} catch (Throwable t) {
			throw new ProxmoxDiscoveryServiceException(t);
		}
	}
	
}
