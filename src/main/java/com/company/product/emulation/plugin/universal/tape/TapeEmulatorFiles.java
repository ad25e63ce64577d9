/*
 * Locates the folder of an emulated tape device and reads and writes its JSON files with one
 * shared Gson, which records the concrete backup object class in a "hypervisor" field so that
 * polymorphic objects survive a round trip. deviceFolder resolves a folder under a given
 * transporter host or else searches every host folder. read and write turn I/O and parse failures
 * into TapeException. tryLock and unlock wrap a ReentrantLock with a bounded wait and a release
 * that does nothing when the current thread holds no lock.
 */
package com.company.product.emulation.plugin.universal.tape;

import com.company.product.api.plugin.factory.PluginConstants;
import com.company.product.api.plugin.features.repository.model.AbstractPluginBackupObject;
import com.company.product.api.plugin.features.repository.model.SelfBackupPluginBackupObject;
import com.company.product.api.plugin.features.tape.TapeException;
import com.company.product.api.plugin.features.transporter.model.TransporterHostInfo;
import com.company.product.api.plugin.plugins.aws.repository.model.AwsPluginBackupObject;
import com.company.product.api.plugin.plugins.hyperv.repository.model.HypervPluginBackupObject;
import com.company.product.api.plugin.plugins.nutanix.repository.model.NutanixPluginBackupObject;
import com.company.product.api.plugin.plugins.proxmox.repository.model.ProxmoxPluginBackupObject;
import com.company.product.api.plugin.plugins.office365.model.Office365PluginBackupObject;
import com.company.product.api.plugin.plugins.physical.repository.model.PhysicalPluginBackupObject;
import com.company.product.api.plugin.plugins.vmware.repository.model.VmwarePluginBackupObject;
import com.company.product.utils.serialization.RuntimeTypeAdapterFactory;
import com.company.product.utils.serialization.SerializationUtils;
import com.google.gson.Gson;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.commons.io.FileUtils;

/**
 * File access shared by the emulated tape drive and library services: the folder of a device and reading
 * and writing its JSON files, in the same format as {@link UniversalTapeServiceEmulator}.
 */
final class TapeEmulatorFiles {

	/**
	 * How long a device lock waits for another job.
	 */
	static final long LOCK_TIMEOUT_SECONDS = 60;

	/**
	 * On write the factory adds a "hypervisor" property holding the subtype's HV_TYPE string, and
	 * on read it uses that value to pick the class, so a label not registered here fails to parse.
	 */
	private static final RuntimeTypeAdapterFactory<AbstractPluginBackupObject> PBO_FACTORY = RuntimeTypeAdapterFactory
			.of(AbstractPluginBackupObject.class, "hypervisor")
			.registerSubtype(VmwarePluginBackupObject.class, PluginConstants.HV_TYPE.VMWARE.toString())
			.registerSubtype(AwsPluginBackupObject.class, PluginConstants.HV_TYPE.AWS.toString())
			.registerSubtype(HypervPluginBackupObject.class, PluginConstants.HV_TYPE.HYPERV.toString())
			.registerSubtype(NutanixPluginBackupObject.class, PluginConstants.HV_TYPE.NUTANIX.toString())
			.registerSubtype(ProxmoxPluginBackupObject.class, PluginConstants.HV_TYPE.PROXMOX.toString())
			.registerSubtype(Office365PluginBackupObject.class, PluginConstants.HV_TYPE.OFFICE365.toString())
			.registerSubtype(PhysicalPluginBackupObject.class, PluginConstants.HV_TYPE.PHYSICAL.toString())
			.registerSubtype(SelfBackupPluginBackupObject.class, PluginConstants.HV_TYPE.NONE.toString());

	/**
	 * Gson instances are thread-safe, so this one static instance serves every caller, and pretty
	 * printing keeps the device files readable.
	 */
	static final Gson GSON = SerializationUtils.createGsonSerializer().setPrettyPrinting()
			.registerTypeAdapterFactory(PBO_FACTORY).create();

	private TapeEmulatorFiles() {
	}

	/**
	 * The folder of a device (a drive or library folder name) of the transporter. Without a transporter every
	 * transporter folder is searched, first match wins.
	 */
	static File deviceFolder(final TransporterHostInfo hostInfo, final String deviceFolderName) throws TapeException {
		// Without this check, new File would throw NullPointerException for a null child name.
		if (deviceFolderName == null) {
			throw new TapeException("No tape device path");
		}
		// A hostInfo whose host is null falls through to the search below.
		if (hostInfo != null && hostInfo.getHost() != null) {
			return new File(UniversalTapeServiceEmulator.getTapeEmulatorFolder(hostInfo.getHost()), deviceFolderName);
		}
		// The folder of any host name has the base folder as parent.
		final File base = new File(UniversalTapeServiceEmulator.getTapeEmulatorFolder("host")).getParentFile();
		// listFiles returns null when base is missing or unreadable, and the filter keeps only
		// directories.
		final File[] hosts = base == null ? null : base.listFiles(File::isDirectory);
		if (hosts != null) {
			for (File host : hosts) {
				final File candidate = new File(host, deviceFolderName);
				// If several hosts hold the same device name, the winner depends on the listing
				// order of the file system.
				if (candidate.isDirectory()) {
					return candidate;
				}
			}
		}
		throw new TapeException("No tape device " + deviceFolderName);
	}

	static <T> T read(final File file, final Class<T> type) throws TapeException {
		// A missing file means no saved state, so callers must handle null.
		if (!file.exists()) {
			return null;
		}
		try {
			// Gson also returns null for an empty file.
			return GSON.fromJson(FileUtils.readFileToString(file, StandardCharsets.UTF_8), type);
		} catch (IOException | RuntimeException e) {
			throw new TapeException("Can not read " + file.getName(), e);
		}
	}

	static void write(final File file, final Object content) throws TapeException {
		try {
			// Creates a missing device folder so the first write to a new device succeeds.
			FileUtils.forceMkdirParent(file);
			FileUtils.writeStringToFile(file, GSON.toJson(content), StandardCharsets.UTF_8);
		} catch (IOException e) {
			throw new TapeException("Can not write " + file.getName(), e);
		}
	}

	/**
	 * Waits up to {@value #LOCK_TIMEOUT_SECONDS} seconds for the lock.
	 */
	static boolean tryLock(final ReentrantLock lock) {
		try {
			// Returns false when the wait times out.
			return lock.tryLock(LOCK_TIMEOUT_SECONDS, TimeUnit.SECONDS);
		} catch (InterruptedException e) {
			// Restores the interrupt flag so callers can still see it, and reports an interrupt
			// the same way as a timeout.
			Thread.currentThread().interrupt();
			return false;
		}
	}

	static void unlock(final ReentrantLock lock) {
		// Lets a finally block call this after a failed or skipped tryLock without an
		// IllegalMonitorStateException. Each call releases one hold count.
		if (lock != null && lock.isHeldByCurrentThread()) {
			lock.unlock();
		}
	}

	/**
	 * The number after the last "_" of a folder name ("drive_2" gives 2), or -1.
	 */
	static int indexOf(final String folderName) {
		try {
			// "drive_2" gives 2. A name without "_" parses whole, so "3" gives 3. "drive_" or null
			// throws and gives -1.
			return Integer.parseInt(folderName.substring(folderName.lastIndexOf('_') + 1));
		} catch (RuntimeException e) {
			return -1;
		}
	}
}
