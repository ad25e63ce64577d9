package com.company.product.emulation.plugin.vcloud;

import com.company.product.api.plugin.plugins.vcloud.management.EsxManagementService;
import com.company.product.api.plugin.plugins.vcloud.plugin.VcloudPlugin;
import com.company.product.emulation.plugin.AbstractPluginEmulator;

/**
 * Emulated Cloud Director plugin: ESX management through {@link EsxManagementServiceEmulator}.
 */
public class VcloudPluginEmulator extends AbstractPluginEmulator implements VcloudPlugin {

	@Override
	public EsxManagementService getEsxManagementService() {
		return new EsxManagementServiceEmulator(ls);
	}
}
