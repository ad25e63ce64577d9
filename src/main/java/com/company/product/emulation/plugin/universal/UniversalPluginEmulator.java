/*
 * Gives the host the universal plugin's three emulated services: transporter commands, tape
 * devices and file-backed repositories. Each getter builds a new emulator on every call. The
 * transporter emulator gets the inherited ls, the repository emulator also gets pms and locs, and
 * the tape emulator takes no arguments.
 */
package com.company.product.emulation.plugin.universal;

import com.company.product.api.plugin.features.repository.RepositoryService;
import com.company.product.api.plugin.features.tape.TapeService;
import com.company.product.api.plugin.features.transporter.TransporterService;
import com.company.product.api.plugin.plugins.universal.plugin.UniversalPlugin;
import com.company.product.emulation.plugin.AbstractPluginEmulator;
import com.company.product.emulation.plugin.universal.repository.UniversalRepositoryServiceEmulator;
import com.company.product.emulation.plugin.universal.tape.UniversalTapeServiceEmulator;
import com.company.product.emulation.plugin.universal.transporter.TransporterServiceEmulator;

/**
 * Emulated universal plugin: transporter commands, tape devices and repositories kept as folders and files
 * of this machine.
 */
public class UniversalPluginEmulator extends AbstractPluginEmulator implements UniversalPlugin {

	@Override
	public TransporterService getTransporterService() {
		return new TransporterServiceEmulator(ls);
	}

	@Override
	public TapeService getTapeService() {
		return new UniversalTapeServiceEmulator();
	}

	@Override
	public RepositoryService getRepositoryService() {
		// A new instance per call still sees the same repositories, because folders, locks and the
		// write guard are static in the repository emulator.
		return new UniversalRepositoryServiceEmulator(ls, pms, locs);
	}
}
