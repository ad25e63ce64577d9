/*
 * Serves the tape drive calls for one emulated stand-alone drive from the files in its device
 * folder, which TapeEmulatorFiles.deviceFolder resolves from the transporter host and the drive
 * path. The instance calls go through folder(), which fails with TAPE_DEVICE_NOT_OPENED when that
 * path is not a directory, and then read the drive and cartridge metadata files. attach and
 * getDriveInfo return the same data. The static methods serve backup jobs without an instance:
 * lock and unlock bracket a job with one fair lock per drive key, shared by the whole process, and
 * getBackups and updateBackup read and rewrite the cartridge file of a backup location.
 */
package com.company.product.emulation.plugin.universal.tape;

import com.company.product.api.plugin.features.repository.model.AbstractPluginBackupObject;
import com.company.product.api.plugin.features.tape.TapeConstants;
import com.company.product.api.plugin.features.tape.TapeException;
import com.company.product.api.plugin.features.tape.drive.TapeDriveService;
import com.company.product.api.plugin.features.tape.drive.call.AttachDriveRequest;
import com.company.product.api.plugin.features.tape.drive.call.AttachDriveResponse;
import com.company.product.api.plugin.features.tape.drive.call.DetachDriveRequest;
import com.company.product.api.plugin.features.tape.drive.call.DetachDriveResponse;
import com.company.product.api.plugin.features.tape.drive.call.GetDriveInfoRequest;
import com.company.product.api.plugin.features.tape.drive.call.GetDriveInfoResponse;
import com.company.product.api.plugin.features.tape.drive.call.ScanCartridgeRequest;
import com.company.product.api.plugin.features.tape.drive.call.ScanCartridgeResponse;
import com.company.product.api.plugin.features.tape.model.PluginTapeCartridge;
import com.company.product.api.plugin.features.tape.model.PluginTapeDriveIdentifier;
import com.company.product.api.plugin.features.tape.model.PluginTapeStandaloneDrive;
import com.company.product.api.plugin.features.tape.model.PluginTapeStandaloneDriveBackupLocation;
import com.company.product.api.plugin.features.transporter.model.TransporterHostInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Emulated stand-alone tape drive: the folder "stdrive_*" of the transporter's emulator folder, with the drive
 * described in {@value UniversalTapeServiceEmulator#ST_DRIVE_METADATA_FILE} and the cartridge in it (identity
 * and backups) in {@value UniversalTapeServiceEmulator#CARTRIDGE_METADATA_FILE}. A drive whose folder holds
 * no cartridge file is empty.
 */
public class UniversalTapeDriveServiceEmulator implements TapeDriveService {

	/**
	 * One lock per drive key from keyOf, static so that every instance and every backup job in
	 * this JVM shares it; entries are created on the first lock and this class never removes them.
	 */
	private static final Map<String, ReentrantLock> LOCKS = new ConcurrentHashMap<>();

	private final PluginTapeDriveIdentifier drive;
	private final TransporterHostInfo hostInfo;

	public UniversalTapeDriveServiceEmulator(final PluginTapeDriveIdentifier drive, final TransporterHostInfo hostInfo) {
		this.drive = drive;
		this.hostInfo = hostInfo;
	}

	@Override
	public AttachDriveResponse attach(final AttachDriveRequest request) throws TapeException {
		// Reports 30 before the file reads and 100 after them, so progress moves even though the
		// whole call is two small reads.
		request.report(30);
		final AttachDriveResponse response = new AttachDriveResponse();
		// readDrive and readCartridge each call folder(), so a missing drive folder fails here; an
		// empty drive gives a null cartridge rather than an error.
		response.setDrive(readDrive()).setCartridge(readCartridge());
		request.report(100);
		return response;
	}

	@Override
	public DetachDriveResponse detach(final DetachDriveRequest request) throws TapeException {
		// A detached drive keeps its folder; the product simply stops using it.
		folder();
		request.report(100);
		return new DetachDriveResponse();
	}

	@Override
	public GetDriveInfoResponse getDriveInfo(final GetDriveInfoRequest request) throws TapeException {
		final GetDriveInfoResponse response = new GetDriveInfoResponse();
		response.setDrive(readDrive()).setCartridge(readCartridge());
		request.report(100);
		return response;
	}

	@Override
	public ScanCartridgeResponse scanCartridge(final ScanCartridgeRequest request) throws TapeException {
		// Unlike readCartridge, this reads through getCurrentCartridgeEmulator, with the drive
		// path as the label for its messages, and needs the backup list as well as the cartridge.
		final UniversalTapeServiceEmulator.TapeCartridgeEmulator content = UniversalTapeServiceEmulator.getCurrentCartridgeEmulator(
				new File(folder(), UniversalTapeServiceEmulator.CARTRIDGE_METADATA_FILE).getPath(), "drive", drive.getPath());
		final PluginTapeCartridge cartridge = content.getCartridge();
		// The uuid check is skipped when the request names no uuid or the cartridge has no
		// identifier, so an unidentified cartridge is scanned whatever uuid was asked for.
		if (request.getCartridgeUuid() != null && cartridge.getIdentifier() != null
				&& !UniversalTapeServiceEmulator.isCartridgeTheSame(request.getCartridgeUuid(), cartridge.getIdentifier().getUuid())) {
			throw new TapeException("Another cartridge is in drive " + drive.getPath())
					.setReason(TapeConstants.REASON.INCORRECT_ARGUMENT);
		}
		// The supported content state is recomputed from the backup objects on every scan instead
		// of being trusted from the file.
		cartridge.setSupportedContentState(UniversalTapeServiceEmulator.getSupportedContentState(content.getBackupObjects()));
		final ScanCartridgeResponse response = new ScanCartridgeResponse();
		// A new ArrayList copies the backup objects, so the response list is separate from the
		// list held by the emulator object.
		response.setCartridge(cartridge).setBackupObjects(new ArrayList<AbstractPluginBackupObject>(content.getBackupObjects()));
		request.report(100);
		return response;
	}

	/**
	 * Locks the drive for a job; waits up to a minute.
	 */
	public static boolean lock(final PluginTapeDriveIdentifier drive) {
		// Fair lock, so jobs waiting on the same drive get it in order of arrival; the boolean is
		// whatever tryLock reports.
		return TapeEmulatorFiles.tryLock(LOCKS.computeIfAbsent(keyOf(drive), k -> new ReentrantLock(true)));
	}

	public static void unlock(final PluginTapeDriveIdentifier drive) {
		// Unlock must be given an identifier that yields the same key as the one passed to lock:
		// the same uuid or, when the uuid is null, the same path.
		TapeEmulatorFiles.unlock(LOCKS.get(keyOf(drive)));
	}

	/**
	 * The cartridge in the drive of the location, with its backups.
	 */
	public static UniversalTapeServiceEmulator.TapeCartridgeEmulator getBackups(final PluginTapeStandaloneDriveBackupLocation location)
			throws TapeException {
		// Static path: the folder is resolved directly and is not checked with isDirectory as
		// folder() does.
		final File folder = TapeEmulatorFiles.deviceFolder(location.getHostInfo(), location.getDrive().getPath());
		return UniversalTapeServiceEmulator.getCurrentCartridgeEmulator(
				new File(folder, UniversalTapeServiceEmulator.CARTRIDGE_METADATA_FILE).getPath(), "drive", location.getDrive().getPath());
	}

	/**
	 * Writes the cartridge of the location back, after checking that it is still the cartridge in the drive.
	 */
	public static void updateBackup(final PluginTapeStandaloneDriveBackupLocation location,
			final UniversalTapeServiceEmulator.TapeCartridgeEmulator backup) throws TapeException {
		final File file = new File(TapeEmulatorFiles.deviceFolder(location.getHostInfo(), location.getDrive().getPath()),
				UniversalTapeServiceEmulator.CARTRIDGE_METADATA_FILE);
		// Reads the raw file; a null result means the drive holds no cartridge file.
		final UniversalTapeServiceEmulator.TapeCartridgeEmulator current = TapeEmulatorFiles.read(file,
				UniversalTapeServiceEmulator.TapeCartridgeEmulator.class);
		if (current == null) {
			throw new TapeException("No cartridge found in drive : " + location.getDrive().getPath());
		}
		// Identity is compared only when both the drive's cartridge and the backup's cartridge
		// carry identifiers, so a cartridge without an identifier in the drive accepts any backup.
		if (current.getCartridge() != null && current.getCartridge().getIdentifier() != null
				&& backup.getCartridge().getIdentifier() != null
				&& !UniversalTapeServiceEmulator.isCartridgeTheSame(backup.getCartridge().getIdentifier().getUuid(),
						current.getCartridge().getIdentifier().getUuid())) {
			throw new TapeException("Another cartridge is in drive " + location.getDrive().getPath())
					.setReason(TapeConstants.REASON.INCORRECT_ARGUMENT);
		}
		// The state is recomputed just before writing, so the stored state matches the backups
		// being written.
		backup.getCartridge().setSupportedContentState(UniversalTapeServiceEmulator.getSupportedContentState(backup.getBackupObjects()));
		TapeEmulatorFiles.write(file, backup);
	}

	private File folder() throws TapeException {
		final File folder = TapeEmulatorFiles.deviceFolder(hostInfo, drive.getPath());
		if (!folder.isDirectory()) {
			throw new TapeException("No tape drive " + drive.getPath()).setReason(TapeConstants.REASON.TAPE_DEVICE_NOT_OPENED);
		}
		return folder;
	}

	private PluginTapeStandaloneDrive readDrive() throws TapeException {
		final PluginTapeStandaloneDrive info = TapeEmulatorFiles.read(
				new File(folder(), UniversalTapeServiceEmulator.ST_DRIVE_METADATA_FILE), PluginTapeStandaloneDrive.class);
		// When there is no drive metadata, a bare drive holding only the requested identifier is
		// returned, so attach still succeeds on a folder that has no description.
		return info == null ? new PluginTapeStandaloneDrive().setIdentifier(drive) : info;
	}

	private PluginTapeCartridge readCartridge() throws TapeException {
		final UniversalTapeServiceEmulator.TapeCartridgeEmulator content = TapeEmulatorFiles.read(
				new File(folder(), UniversalTapeServiceEmulator.CARTRIDGE_METADATA_FILE),
				UniversalTapeServiceEmulator.TapeCartridgeEmulator.class);
		return content == null ? null : content.getCartridge();
	}

	private static String keyOf(final PluginTapeDriveIdentifier drive) {
		// Uuid first, path otherwise; String.valueOf turns a null path into "null". Example: uuid
		// null and path "stdrive_1" give the key "stdrive_1".
		return drive.getUuid() != null ? drive.getUuid() : String.valueOf(drive.getPath());
	}
}
