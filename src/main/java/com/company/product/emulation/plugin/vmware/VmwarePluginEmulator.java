/*
 * Exposes the VMware plugin's job and real-time replication services as emulators. Each call
 * builds a new emulator object, from the plugin's inherited ls, pms and locs or from the
 * replication request.
 */
package com.company.product.emulation.plugin.vmware;

import com.company.product.api.plugin.features.job.JobService;
import com.company.product.api.plugin.features.realtime.replication.RealtimeReplicationService;
import com.company.product.api.plugin.features.realtime.replication.call.GetRealtimeReplicationServiceRequest;
import com.company.product.api.plugin.plugins.vmware.plugin.VmwarePlugin;
import com.company.product.emulation.plugin.AbstractPluginEmulator;
import com.company.product.emulation.plugin.vmware.job.VmwareJobEmulatorService;
import com.company.product.emulation.plugin.vmware.realtime.RealtimeReplicationServiceEmulator;

/**
 * Emulated VMware plugin: jobs run in {@link VmwareJobEmulatorService}, real-time replication components in
 * {@link RealtimeReplicationServiceEmulator}.
 */
public class VmwarePluginEmulator extends AbstractPluginEmulator implements VmwarePlugin {

	@Override
	public JobService getJobService() {
		// The emulated hosts this service changes live in files (VmwareHostEmulator), so a fresh
		// instance per call loses no machines.
		return new VmwareJobEmulatorService(ls, pms, locs);
	}

	@Override
	public RealtimeReplicationService getRealtimeReplicationService(final GetRealtimeReplicationServiceRequest request) {
		// Each request gets its own emulator, built for that request.
		return new RealtimeReplicationServiceEmulator(ls, request);
	}
}
