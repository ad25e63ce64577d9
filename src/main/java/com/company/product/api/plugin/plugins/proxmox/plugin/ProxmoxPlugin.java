package com.company.product.api.plugin.plugins.proxmox.plugin;

import com.company.product.api.plugin.factory.services.plugin.Plugin;
import com.company.product.api.plugin.misc.GenericException;
import com.company.product.libs.proxmox.service.ProxmoxService;

/**
 * The Proxmox VE plugin.
 */
public interface ProxmoxPlugin extends Plugin {

	/**
	 * Rolls the machine back to the snapshot.
	 */
	void rollbackVmToSnapshot(ProxmoxService service, String nodeId, String vmId, String snapshot) throws GenericException;
}
