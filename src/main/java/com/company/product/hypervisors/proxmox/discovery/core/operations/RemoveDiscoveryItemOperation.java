/*
 * Deletes a discovery item and everything recorded under it inside one gr.write call, children
 * before parents. The order is the VMs and networks of each host, the host links of storages, the
 * cluster storages, the pools, the hosts, the cluster and then the item. Hosts are collected both
 * from the item and from its cluster. Any failure is wrapped in ProxmoxDiscoveryServiceException.
 */
package com.company.product.hypervisors.proxmox.discovery.core.operations;

import com.company.product.hypervisors.proxmox.discovery.core.exception.ProxmoxDiscoveryServiceException;
import com.company.product.hypervisors.proxmox.discovery.core.model.Network;
import com.company.product.hypervisors.proxmox.discovery.core.model.ProxmoxCluster;
import com.company.product.hypervisors.proxmox.discovery.core.model.ProxmoxDiscoveryItem;
import com.company.product.hypervisors.proxmox.discovery.core.model.ProxmoxHost;
import com.company.product.hypervisors.proxmox.discovery.core.model.ProxmoxPool;
import com.company.product.hypervisors.proxmox.discovery.core.model.ProxmoxStorage;
import com.company.product.hypervisors.proxmox.discovery.core.model.VirtualMachine;
import com.company.product.services.core.dao.Restriction;
import com.company.product.services.util.logging.Options;

import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Component;

/**
 * Removes a Proxmox discovery item with everything recorded under it: VMs, networks, storages,
 * pools, hosts and the cluster.
 */
@Component("ProxmoxRemoveDiscoveryItemOperation")
public class RemoveDiscoveryItemOperation extends AbstractProxmoxDiscoveryOperation {

	public void run(ProxmoxDiscoveryItem discoveryItem) throws ProxmoxDiscoveryServiceException {
		try {
			gr.write(() -> {
				ProxmoxDiscoveryItem di = gr.reattach(discoveryItem);
				// An item that no longer exists makes the call a no-op.
				if (di == null) {
					return;
				}
				alerter.l7info(Options.prefixedBy(di), "proxmox.services.discovery.item.remove", di.getName());
				ProxmoxCluster cluster = gr.getSingleByAttribute(ProxmoxCluster.class, null, ProxmoxCluster.COLUMN_DI, di);
				// Copied into a new list so the cluster's hosts can be appended to it.
				List<ProxmoxHost> hosts = new ArrayList<>(gr.getMultipleByAttribute(ProxmoxHost.class, null, "discoveryItem", di));
				if (cluster != null) {
					hosts.addAll(gr.getMultipleByAttribute(ProxmoxHost.class, null, "cluster", cluster));
				}
				for (ProxmoxHost host : hosts) {
					gr.remove(gr.getMultipleByAttribute(VirtualMachine.class, null, "host", host));
					gr.remove(gr.getMultipleByAttribute(Network.class, null, Network.COLUMN_HOST, host));
					// A storage shared with other hosts only loses this host. It is deleted once
					// no host is left and it belongs to no cluster; cluster storages are deleted
					// below.
					for (ProxmoxStorage storage : gr.getMultipleByAttribute(ProxmoxStorage.class, Restriction.withAlias("hosts"), "hosts.id", host.getId())) {
						storage.getHosts().removeIf(h -> h.getId().equals(host.getId()));
						if (storage.getHosts().isEmpty() && storage.getCluster() == null) {
							gr.remove(storage);
						} else {
							gr.save(storage);
						}
					}
				}
				if (cluster != null) {
					gr.remove(gr.getMultipleByAttribute(ProxmoxStorage.class, null, "cluster", cluster));
				}
				gr.remove(gr.getMultipleByAttribute(ProxmoxPool.class, null, "discoveryItem", di));
				// Hosts are removed only after the VMs, networks and storage links that point to
				// them.
				gr.remove(hosts);
				if (cluster != null) {
					gr.remove(cluster);
				}
				gr.remove(di);
			});
		} catch (Throwable t) {
			throw new ProxmoxDiscoveryServiceException(t);
		}
	}
}
