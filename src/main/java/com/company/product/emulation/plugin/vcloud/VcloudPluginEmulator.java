/*
 * Supplies the Cloud Director plugin's services from emulators: ESX management from
 * EsxManagementServiceEmulator, and jobs from a subclass of the VMware job emulator that handles
 * only backup jobs itself. A backup job goes through the inherited doVmBackup with Cloud Director
 * backup object and savepoint types. The backup object is marked as a vApp when the job's source
 * metadata JSON has a "vmUuids" key, and as a VM otherwise. Every other job goes to the VMware
 * emulator unchanged.
 */
package com.company.product.emulation.plugin.vcloud;

import com.company.product.api.plugin.features.job.JobService;
import com.company.product.api.plugin.features.job.call.ExecuteJobRequest;
import com.company.product.api.plugin.features.job.model.Job;
import com.company.product.api.plugin.features.job.model.progress.JobStateInfo;
import com.company.product.api.plugin.features.repository.model.AbstractPluginBackupObject;
import com.company.product.api.plugin.features.repository.model.AbstractPluginSavepoint;
import com.company.product.api.plugin.misc.call.ExtendedCallResult;
import com.company.product.api.plugin.plugins.vcloud.management.EsxManagementService;
import com.company.product.api.plugin.plugins.vcloud.plugin.VcloudPlugin;
import com.company.product.api.plugin.plugins.vcloud.repository.model.VcloudPluginBackupObject;
import com.company.product.api.plugin.plugins.vcloud.repository.model.VcloudPluginSavepoint;
import com.company.product.api.plugin.plugins.vmware.job.backup.BackupJobImpl;
import com.company.product.emulation.plugin.AbstractPluginEmulator;
import com.company.product.emulation.plugin.vmware.job.VmwareJobEmulatorService;
import com.company.product.emulation.plugin.vmware.job.VmwareVmBackupFinishedJobStateInfoImpl;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;

/**
 * Emulated Cloud Director plugin: ESX management through {@link EsxManagementServiceEmulator}. Its jobs (backups and
 * recoveries of the VMs of vApps) run on the vSphere VMs of the backing vCenter, so its job service is the VMware
 * job emulator; a backup writes Cloud Director backup objects and savepoints, a vApp's (its metadata names its VMs)
 * or a VM's, each savepoint naming the vApp or VM it holds.
 */
public class VcloudPluginEmulator extends AbstractPluginEmulator implements VcloudPlugin {

	@Override
	public EsxManagementService getEsxManagementService() {
		// A new instance is made on each call; the snapshot and network state it keeps lives in
		// files, so nothing is lost between instances.
		return new EsxManagementServiceEmulator(ls);
	}

	@Override
	public JobService getJobService() {
		// An anonymous subclass, so that only backups behave differently; it is built from the
		// plugin's inherited ls, pms and locs.
		return new VmwareJobEmulatorService(ls, pms, locs) {
			@Override
			public ExtendedCallResult execute(final ExecuteJobRequest request) {
				// Recoveries, replications, copies and all other jobs run exactly as in the VMware
				// plugin.
				if (!(request.getJob() instanceof BackupJobImpl j)) {
					return super.execute(request);
				}
				// The parent's execute, which makes this call itself, is bypassed for backups, so
				// the call is repeated here.
				logEventsWhenNoListener(request);
				// Only the presence of the top-level "vmUuids" key in the UTF-8 JSON metadata
				// matters; null metadata means a single VM.
				final boolean vapp = j.getSourceVmMetadata() != null && JsonParser.parseString(new String(j.getSourceVmMetadata(),
						StandardCharsets.UTF_8)).getAsJsonObject().has("vmUuids");
				// Built from the job the same way as in the parent, where a null source VM gives a
				// null identifier and name; only the VmBackupKind differs.
				return doVmBackup(new VmBackup(j.getName(), j.getTargetBackupRepository(), j.getTargetBackupObject(),
						j.getSourceVm() == null ? null : j.getSourceVm().getIdentifier(),
						j.getSourceVm() == null ? null : j.getSourceVm().getName(), j.getDisks(), j.isFullBackup(),
						j.getSourceVmMetadata()), new VmBackupKind() {
					@Override
					public AbstractPluginBackupObject newBackupObject() {
						// The source type chosen from the vapp flag decides whether the backup
						// object is read as a vApp or a single VM.
						return new VcloudPluginBackupObject().setSourceType(vapp ? AbstractPluginBackupObject.SOURCE_TYPE.VCLOUD_VAPP
								: AbstractPluginBackupObject.SOURCE_TYPE.VCLOUD_VM);
					}

					@Override
					public AbstractPluginSavepoint newSavepoint(final String identifier) {
						// Records the identifier doVmBackup passes for the source; unlike the
						// VMware kind, no network adapters are attached.
						return new VcloudPluginSavepoint().setSourceIdentifier(identifier);
					}

					@Override
					public JobStateInfo finished(final Job.JobState state, final AbstractPluginBackupObject bo, final long copied,
							final String[] savepointUuids, final String reason) {
						// Uses the same final report type as VMware VM backups.
						return new VmwareVmBackupFinishedJobStateInfoImpl(state, bo, copied, savepointUuids, reason);
					}
				}, request.getJobProgressListener(), request.getCustomStateListener(), request.getJobStopListener(),
						request.getJobEventListener(), request);
			}
		};
	}
}
