/*
 * Keeps ESX management calls as plain text files in the emulated host folders that
 * VmwareHostEmulator roots. Creating a snapshot appends a tab-separated line (id, name, time,
 * description) to the machine's snapshot file. Reverting only checks that a line with the
 * requested name exists. Destroying a network appends its name and time to a per-host list. Host
 * and machine ids become file names by replacing every character other than a letter, digit, dot,
 * underscore or dash with an underscore, and a missing host maps to the folder "default".
 */
package com.company.product.emulation.plugin.vcloud;

import com.company.product.api.plugin.factory.services.LogService;
import com.company.product.api.plugin.plugins.vcloud.management.EsxManagementService;
import com.company.product.api.plugin.plugins.vcloud.management.call.CreateVmSnapshotRequest;
import com.company.product.api.plugin.plugins.vcloud.management.call.CreateVmSnapshotResponse;
import com.company.product.api.plugin.plugins.vcloud.management.call.DestroyNetworkRequest;
import com.company.product.api.plugin.plugins.vcloud.management.call.RevertVmFromSnapshotRequest;
import com.company.product.api.plugin.plugins.vcloud.management.call.RevertVmFromSnapshotResponse;
import com.company.product.api.plugin.plugins.vmware.common.VmwareHypervisorHostInfo;
import com.company.product.emulation.plugin.vmware.VmwareHostEmulator;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;

/**
 * Emulated ESX management behind a Cloud Director. The snapshots of a machine are the lines of the file
 * "snapshots_&lt;machine&gt;.txt" in the emulated host's folder ({@link VmwareHostEmulator}); removed networks
 * are recorded in "removed-networks.txt" of the host folder.
 */
public class EsxManagementServiceEmulator implements EsxManagementService {

	/**
	 * Name of the per-host file that destroyNetwork appends to, one line per call.
	 */
	static final String REMOVED_NETWORKS_FILE = "removed-networks.txt";

	private final LogService ls;

	public EsxManagementServiceEmulator(final LogService ls) {
		this.ls = ls;
	}

	@Override
	public CreateVmSnapshotResponse createVmSnapshot(final CreateVmSnapshotRequest request) {
		try {
			final File file = snapshotsFile(request.getHostInfo(), request.getVmMorId());
			// The host folder may not exist yet for a machine seen for the first time; the CREATE
			// option below makes the file but not its parent folders.
			Files.createDirectories(file.getParentFile().toPath());
			// The id is one more than the number of lines already in the file, so an absent file
			// gives "snapshot-1" and a file of two lines gives "snapshot-3".
			final String snapshotMorId = "snapshot-" + (file.exists() ? Files.readAllLines(file.toPath()).size() + 1 : 1);
			// A null description is written as an empty field, so every line still has four
			// tab-separated fields.
			Files.writeString(file.toPath(), snapshotMorId + "\t" + request.getSnapshotName() + "\t" + DateTime.now()
					+ "\t" + StringUtils.defaultString(request.getDescription()) + System.lineSeparator(),
					StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
			ls.getDefaultLogger().info("Emulator: snapshot '" + request.getSnapshotName() + "' of " + request.getVmMorId());
			return new CreateVmSnapshotResponse().setSuccess(true).setSnapshotMorId(snapshotMorId);
		} catch (IOException e) {
			// An I/O error is handed back inside the response rather than thrown.
			return new CreateVmSnapshotResponse().setSuccess(false).setException(e);
		}
	}

	/**
	 * Succeeds when the machine has a snapshot of that name.
	 */
	@Override
	public RevertVmFromSnapshotResponse revertVmFromSnapshot(final RevertVmFromSnapshotRequest request) {
		try {
			final File file = snapshotsFile(request.getHostInfo(), request.getVmMorId());
			// A machine with no snapshot file has no snapshots, so the revert fails below instead
			// of throwing.
			final List<String> snapshots = file.exists() ? Files.readAllLines(file.toPath(), StandardCharsets.UTF_8) : List.of();
			// The second tab-separated field is compared with the requested name exactly and
			// case-sensitively; lines with fewer than two fields are skipped, and a null name
			// never matches.
			final boolean found = snapshots.stream().map(line -> line.split("\t"))
					.anyMatch(parts -> parts.length > 1 && parts[1].equals(request.getSnapshotName()));
			if (!found) {
				// A missing snapshot is also reported as a failed response, not thrown.
				return new RevertVmFromSnapshotResponse().setSuccess(false)
						.setException(new IllegalStateException("No snapshot '" + request.getSnapshotName() + "' of " + request.getVmMorId()));
			}
			// No state of the machine changes; the revert is only logged.
			ls.getDefaultLogger().info("Emulator: reverted " + request.getVmMorId() + " to '" + request.getSnapshotName() + "'");
			return new RevertVmFromSnapshotResponse().setSuccess(true);
		} catch (IOException e) {
			return new RevertVmFromSnapshotResponse().setSuccess(false).setException(e);
		}
	}

	@Override
	public void destroyNetwork(final DestroyNetworkRequest request) {
		// A request without a host or host info resolves to a null host, which hostFolder maps to
		// "default".
		final String host = request.getHost() == null || request.getHost().getHostInfo() == null ? null
				: request.getHost().getHostInfo().getHost();
		final File file = new File(hostFolder(host), REMOVED_NETWORKS_FILE);
		try {
			Files.createDirectories(file.getParentFile().toPath());
			// Nothing is deduplicated: destroying the same network twice adds two lines.
			Files.writeString(file.toPath(), request.getName() + "\t" + DateTime.now() + System.lineSeparator(),
					StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
		} catch (IOException e) {
			// The failure is only logged, and the method returns normally.
			ls.getDefaultLogger().error("Emulator: cannot record removed network " + request.getName(), e);
		}
	}

	private static File snapshotsFile(final VmwareHypervisorHostInfo hostInfo, final String vmMorId) {
		// String.valueOf turns a null id into "null", giving "snapshots_null.txt"; an id such as
		// "vm:1/2" becomes "snapshots_vm_1_2.txt".
		return new File(hostFolder(hostInfo == null ? null : hostInfo.getHost()), "snapshots_" + String.valueOf(vmMorId).replaceAll("[^A-Za-z0-9._-]", "_") + ".txt");
	}

	private static File hostFolder(final String host) {
		return new File(VmwareHostEmulator.getVmwareEmulatorFolder(),
				host == null ? "default" : host.replaceAll("[^A-Za-z0-9._-]", "_"));
	}
}
