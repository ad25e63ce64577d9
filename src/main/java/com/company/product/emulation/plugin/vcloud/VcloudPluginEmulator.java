package com.company.product.emulation.plugin.vcloud;

import com.company.product.api.plugin.features.job.JobService;
import com.company.product.api.plugin.plugins.vcloud.management.EsxManagementService;
import com.company.product.api.plugin.plugins.vcloud.plugin.VcloudPlugin;
import com.company.product.emulation.plugin.AbstractPluginEmulator;
import com.company.product.emulation.plugin.vmware.job.VmwareJobEmulatorService;

/**
 * Emulated Cloud Director plugin: ESX management through {@link EsxManagementServiceEmulator}. Its jobs (backups and
 * recoveries of the VMs of vApps) run on the vSphere VMs of the backing vCenter, so its job service is the VMware
 * job emulator.
 */
public class VcloudPluginEmulator extends AbstractPluginEmulator implements VcloudPlugin {

	@Override
	public EsxManagementService getEsxManagementService() {
		return new EsxManagementServiceEmulator(ls);
	}

	@Override
	public JobService getJobService() {
		return new VmwareJobEmulatorService(ls, pms, locs);
	}
}
