package com.company.product.emulation.plugin.vmware;

import com.company.product.utils.serialization.SerializationUtils;
import com.google.gson.Gson;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;

/**
 * Emulated VMware (and Hyper-V) hosts: each host is a folder of this machine (under the folder of the system property
 * {@value #SYSTEM_PROPERTY_VMWARE_EMULATOR_FOLDER}, by default "vmware-emulator" in the temporary folder) and
 * each machine made on it (recovered, flash-booted or a replica with its restore points) a sub-folder
 * "vm_&lt;managed object id&gt;" holding its description file.
 */
public final class VmwareHostEmulator {

	public static final String SYSTEM_PROPERTY_VMWARE_EMULATOR_FOLDER = "vmware.emulator.folder";
	public static final String VM_FOLDER_START_WITH = "vm_";
	public static final String VM_METADATA_FILE = "vm.txt";

	private static final Gson GSON = SerializationUtils.createGsonSerializer().setPrettyPrinting().create();

	/**
	 * Managed object ids handed out in this process continue from the highest one found on disk.
	 */
	private static final AtomicLong NEXT_ID = new AtomicLong(-1);

	private VmwareHostEmulator() {
	}

	/**
	 * A machine made on an emulated host.
	 */
	public static class EmulatedVm {
		private String morId;
		private String name;
		private String host;
		private String sourceBackupObject;
		private String sourceSavepoint;
		private boolean poweredOn;
		private boolean flashBoot;
		private DateTime created;
		private Map<String, String> diskMapping;
		private Map<String, String> nicMapping;
		private String replicaOf;
		private List<String> restorePoints;

		public String getMorId() {
			return morId;
		}

		public String getName() {
			return name;
		}

		public String getHost() {
			return host;
		}

		public String getSourceBackupObject() {
			return sourceBackupObject;
		}

		public String getSourceSavepoint() {
			return sourceSavepoint;
		}

		public boolean isPoweredOn() {
			return poweredOn;
		}

		public boolean isFlashBoot() {
			return flashBoot;
		}

		public DateTime getCreated() {
			return created;
		}

		public Map<String, String> getDiskMapping() {
			return diskMapping == null ? Collections.emptyMap() : diskMapping;
		}

		public Map<String, String> getNicMapping() {
			return nicMapping == null ? Collections.emptyMap() : nicMapping;
		}

		/**
		 * The machine this one is a replica of, or null.
		 */
		public String getReplicaOf() {
			return replicaOf;
		}

		/**
		 * The restore points (snapshots) replication runs made on this replica, oldest first.
		 */
		public List<String> getRestorePoints() {
			return restorePoints == null ? Collections.emptyList() : restorePoints;
		}
	}

	public static File getVmwareEmulatorFolder() {
		final String property = System.getProperty(SYSTEM_PROPERTY_VMWARE_EMULATOR_FOLDER);
		return StringUtils.isEmpty(property)
				? new File(System.getProperty("java.io.tmpdir"), "vmware-emulator")
				: new File(property).getAbsoluteFile();
	}

	/**
	 * Makes a machine on the host and returns its managed object id.
	 */
	public static synchronized EmulatedVm createVm(final String host, final String name, final String sourceBackupObject,
			final String sourceSavepoint, final boolean poweredOn, final boolean flashBoot,
			final Map<String, String> diskMapping, final Map<String, String> nicMapping) throws IOException {
		return createVm(host, "vm-" + nextId(), name, sourceBackupObject, sourceSavepoint, poweredOn, flashBoot,
				diskMapping, nicMapping);
	}

	/**
	 * Makes a machine of the given id on the host (a Hyper-V host names its machines by a UUID).
	 */
	public static synchronized EmulatedVm createVm(final String host, final String id, final String name,
			final String sourceBackupObject, final String sourceSavepoint, final boolean poweredOn, final boolean flashBoot,
			final Map<String, String> diskMapping, final Map<String, String> nicMapping) throws IOException {
		final EmulatedVm vm = new EmulatedVm();
		vm.morId = id;
		vm.name = name;
		vm.host = hostFolderName(host);
		vm.sourceBackupObject = sourceBackupObject;
		vm.sourceSavepoint = sourceSavepoint;
		vm.poweredOn = poweredOn;
		vm.flashBoot = flashBoot;
		vm.created = DateTime.now();
		vm.diskMapping = diskMapping;
		vm.nicMapping = nicMapping;
		write(host, vm);
		return vm;
	}

	/**
	 * Makes a powered-off replica of a source machine on the host, without restore points yet.
	 */
	public static synchronized EmulatedVm createReplica(final String host, final String name, final String sourceVm)
			throws IOException {
		return createReplica(host, "vm-" + nextId(), name, sourceVm);
	}

	/**
	 * As {@link #createReplica(String, String, String)}, with the id of the replica given.
	 */
	public static synchronized EmulatedVm createReplica(final String host, final String id, final String name,
			final String sourceVm) throws IOException {
		final EmulatedVm vm = createVm(host, id, name, null, null, false, false, null, null);
		vm.replicaOf = sourceVm;
		vm.restorePoints = new ArrayList<>();
		write(host, vm);
		return vm;
	}

	/**
	 * Adds a restore point to the machine and returns its id; null when the host has no machine of that id.
	 */
	public static synchronized String addRestorePoint(final String host, final String morId) throws IOException {
		final EmulatedVm vm = getVm(host, morId);
		if (vm == null) {
			return null;
		}
		final String id = "snapshot-" + nextId();
		vm.restorePoints = new ArrayList<>(vm.getRestorePoints());
		vm.restorePoints.add(id);
		write(host, vm);
		return id;
	}

	/**
	 * As {@link #addRestorePoint(String, String)}; a replica written from a backup's recovery point (null for one
	 * written from a machine) records that point as the one it was made from.
	 */
	public static synchronized String addRestorePoint(final String host, final String morId, final String sourceSavepoint)
			throws IOException {
		final EmulatedVm vm = getVm(host, morId);
		if (vm != null && sourceSavepoint != null) {
			vm.sourceSavepoint = sourceSavepoint;
			write(host, vm);
		}
		return addRestorePoint(host, morId);
	}

	/**
	 * Starts the machine; false when the host has no machine of that id.
	 */
	public static synchronized boolean powerOn(final String host, final String morId) throws IOException {
		final EmulatedVm vm = getVm(host, morId);
		if (vm == null) {
			return false;
		}
		vm.poweredOn = true;
		write(host, vm);
		return true;
	}

	private static void write(final String host, final EmulatedVm vm) throws IOException {
		final File file = new File(vmFolder(host, vm.morId), VM_METADATA_FILE);
		FileUtils.forceMkdirParent(file);
		FileUtils.writeStringToFile(file, GSON.toJson(vm), StandardCharsets.UTF_8);
	}

	/**
	 * The machine, or null when the host has no machine of that id.
	 */
	public static synchronized EmulatedVm getVm(final String host, final String morId) throws IOException {
		final File file = new File(vmFolder(host, morId), VM_METADATA_FILE);
		if (!file.exists()) {
			return null;
		}
		return GSON.fromJson(FileUtils.readFileToString(file, StandardCharsets.UTF_8), EmulatedVm.class);
	}

	/**
	 * Removes the machine; false when there was none.
	 */
	public static synchronized boolean removeVm(final String host, final String morId) throws IOException {
		final File folder = vmFolder(host, morId);
		if (!folder.exists()) {
			return false;
		}
		FileUtils.deleteDirectory(folder);
		return true;
	}

	private static File vmFolder(final String host, final String morId) {
		return new File(new File(getVmwareEmulatorFolder(), hostFolderName(host)), VM_FOLDER_START_WITH + morId);
	}

	private static String hostFolderName(final String host) {
		return StringUtils.isEmpty(host) ? "default" : host.replaceAll("[^A-Za-z0-9._-]", "_");
	}

	private static long nextId() {
		if (NEXT_ID.get() < 0) {
			long max = 1000;
			final File[] hosts = getVmwareEmulatorFolder().listFiles(File::isDirectory);
			if (hosts != null) {
				for (File hostFolder : hosts) {
					final File[] vms = hostFolder.listFiles(f -> f.getName().startsWith(VM_FOLDER_START_WITH + "vm-"));
					if (vms == null) {
						continue;
					}
					for (File vm : vms) {
						try {
							max = Math.max(max, Long.parseLong(vm.getName().substring((VM_FOLDER_START_WITH + "vm-").length())));
						} catch (NumberFormatException e) {
							// not a folder of this emulator
						}
					}
				}
			}
			NEXT_ID.compareAndSet(-1, max);
		}
		return NEXT_ID.incrementAndGet();
	}
}
