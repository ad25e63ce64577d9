package com.company.product.emulation.plugin.proxmox;

import com.company.product.api.plugin.factory.services.LogService;
import com.company.product.api.plugin.factory.services.SettingsService;
import com.company.product.api.plugin.factory.services.localization.LocalizationService;
import com.company.product.api.plugin.factory.services.metadata.ProductMetadataService;
import com.company.product.api.plugin.factory.services.plugin.Plugin;
import com.company.product.api.plugin.features.job.JobService;
import com.company.product.api.plugin.misc.GenericException;
import com.company.product.api.plugin.misc.jvm.JvmArgumentsProvider;
import com.company.product.api.plugin.plugins.proxmox.plugin.ProxmoxPlugin;
import com.company.product.emulation.plugin.proxmox.job.ProxmoxJobEmulatorService;
import com.company.product.libs.proxmox.model.Snapshot;
import com.company.product.libs.proxmox.service.ProxmoxService;

/**
 * Emulator of the Proxmox VE plugin: its jobs make and change the machines on the Proxmox VE server itself (the
 * program's own Proxmox client against the server the job names), the disk data being emulated.
 */
public class ProxmoxPluginEmulator implements ProxmoxPlugin {

	private LogService ls;
	private ProductMetadataService pms;
	private LocalizationService locs;
	private JvmArgumentsProvider jvmArgumentsProvider;
	private SettingsService settingsService;

	@Override
	public Plugin setLogService(final LogService ls) {
		this.ls = ls;
		return this;
	}

	@Override
	public Plugin setLocalizationService(final LocalizationService locs) {
		this.locs = locs;
		return this;
	}

	@Override
	public Plugin setProductMetadataService(final ProductMetadataService pms) {
		this.pms = pms;
		return this;
	}

	@Override
	public Plugin setJvmArgumentsProvider(final JvmArgumentsProvider jvmArgumentsProvider) {
		this.jvmArgumentsProvider = jvmArgumentsProvider;
		return this;
	}

	@Override
	public Plugin setSettingsService(final SettingsService settingsService) {
		this.settingsService = settingsService;
		return this;
	}

	@Override
	public JobService getJobService() {
		return new ProxmoxJobEmulatorService(ls, pms, locs);
	}

	/**
	 * The server keeps no disk data of its own here, so rolling back checks that the VM has the snapshot.
	 */
	@Override
	public void rollbackVmToSnapshot(final ProxmoxService service, final String nodeId, final String vmId, final String snapshot)
			throws GenericException {
		try {
			for (Snapshot s : service.getSnapshots(nodeId, vmId)) {
				if (snapshot != null && snapshot.equals(s.getName())) {
					ls.getDefaultLogger().info("Emulator: Proxmox VM " + nodeId + "/" + vmId + " rolled back to " + snapshot);
					return;
				}
			}
		} catch (Exception e) {
			throw new GenericException(e);
		}
		throw new GenericException("snapshot '" + snapshot + "' of VM " + vmId + " not found");
	}
}
