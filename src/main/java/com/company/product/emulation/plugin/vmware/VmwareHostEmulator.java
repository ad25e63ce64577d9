package com.company.product.emulation.plugin.vmware;

import com.company.product.utils.serialization.SerializationUtils;
import com.google.gson.Gson;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;

/**
 * Emulated VMware hosts: each host is a folder of this machine (under the folder of the system property
 * {@value #SYSTEM_PROPERTY_VMWARE_EMULATOR_FOLDER}, by default "vmware-emulator" in the temporary folder) and
 * each machine made on it a sub-folder "vm_&lt;managed object id&gt;" holding its description file.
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
		final EmulatedVm vm = new EmulatedVm();
		vm.morId = "vm-" + nextId();
		vm.name = name;
		vm.host = hostFolderName(host);
		vm.sourceBackupObject = sourceBackupObject;
		vm.sourceSavepoint = sourceSavepoint;
		vm.poweredOn = poweredOn;
		vm.flashBoot = flashBoot;
		vm.created = DateTime.now();
		vm.diskMapping = diskMapping;
		vm.nicMapping = nicMapping;
		final File file = new File(vmFolder(host, vm.morId), VM_METADATA_FILE);
		FileUtils.forceMkdirParent(file);
		FileUtils.writeStringToFile(file, GSON.toJson(vm), StandardCharsets.UTF_8);
		return vm;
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
