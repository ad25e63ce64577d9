package com.company.product.emulation.plugin.nas;

import com.company.product.api.plugin.features.job.JobService;
import com.company.product.emulation.plugin.AbstractPluginEmulator;
import com.company.product.emulation.plugin.nas.job.NasJobEmulatorService;

/**
 * Emulated NAS plugin: its job service backs file shares up into the emulated repositories.
 */
public class NasPluginEmulator extends AbstractPluginEmulator {

	@Override
	public JobService getJobService() {
		return new NasJobEmulatorService(ls, pms, locs);
	}
}
