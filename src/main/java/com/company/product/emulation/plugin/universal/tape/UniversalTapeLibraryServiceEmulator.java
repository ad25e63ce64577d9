/*
 * Serves the library calls for one emulated tape library whose state lives entirely in folders: a
 * cartridge exists where its metadata file lies, and loading or unloading moves that file between
 * a slot folder and a drive folder. Every instance call first resolves the library folder through
 * folder() and, for drive calls, the drive folder through driveFolder(); both throw
 * TAPE_DEVICE_NOT_OPENED when the path is not a directory. Inventory calls scan the folder names
 * through fillLibraryInfo. Scan, initialize and erase work on the cartridge file in a drive folder
 * and hand the content work to UniversalTapeServiceEmulator. The static lock, unlock, getBackups
 * and updateBackup methods serve backup jobs per library drive without an instance.
 */
package com.company.product.emulation.plugin.universal.tape;

import com.company.product.api.plugin.features.repository.model.AbstractPluginBackupObject;
import com.company.product.api.plugin.features.tape.TapeConstants;
import com.company.product.api.plugin.features.tape.TapeException;
import com.company.product.api.plugin.features.tape.call.TapeResponse;
import com.company.product.api.plugin.features.tape.library.TapeLibraryService;
import com.company.product.api.plugin.features.tape.library.call.AttachLibraryRequest;
import com.company.product.api.plugin.features.tape.library.call.AttachLibraryResponse;
import com.company.product.api.plugin.features.tape.library.call.DetachLibraryRequest;
import com.company.product.api.plugin.features.tape.library.call.EraseCartridgeRequest;
import com.company.product.api.plugin.features.tape.library.call.GetDriveInfoRequest;
import com.company.product.api.plugin.features.tape.library.call.GetDriveInfoResponse;
import com.company.product.api.plugin.features.tape.library.call.GetLibraryInfoRequest;
import com.company.product.api.plugin.features.tape.library.call.GetLibraryInfoResponse;
import com.company.product.api.plugin.features.tape.library.call.InitializeCartridgeRequest;
import com.company.product.api.plugin.features.tape.library.call.LoadCartridgeRequest;
import com.company.product.api.plugin.features.tape.library.call.ScanCartridgeRequest;
import com.company.product.api.plugin.features.tape.library.call.UnloadCartridgeRequest;
import com.company.product.api.plugin.features.tape.library.call.ScanCartridgeResponse;
import com.company.product.api.plugin.features.tape.model.PluginTapeCartridge;
import com.company.product.api.plugin.features.tape.model.PluginTapeCartridgeIdentifier;
import com.company.product.api.plugin.features.tape.model.PluginTapeDriveIdentifier;
import com.company.product.api.plugin.features.tape.model.PluginTapeLibrary;
import com.company.product.api.plugin.features.tape.model.PluginTapeLibraryBackupLocation;
import com.company.product.api.plugin.features.tape.model.PluginTapeLibraryDrive;
import com.company.product.api.plugin.features.tape.model.PluginTapeLibraryIdentifier;
import com.company.product.api.plugin.features.tape.model.PluginTapeLibrarySlot;
import com.company.product.api.plugin.features.tape.model.PluginTapeStandaloneDrive;
import com.company.product.api.plugin.features.transporter.model.TransporterHostInfo;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.commons.io.FileUtils;

/**
 * Emulated tape library: the folder "library_*" of the transporter's emulator folder, described in
 * {@value UniversalTapeServiceEmulator#LIBRARY_METADATA_FILE}, with a folder per drive ("drive_N"), per
 * normal slot ("slot_normal_N") and per mail slot ("slot_mail_N"). A cartridge is the file
 * {@value UniversalTapeServiceEmulator#CARTRIDGE_METADATA_FILE} in the folder that holds it, so loading a
 * cartridge moves that file from a slot folder into a drive folder.
 */
public class UniversalTapeLibraryServiceEmulator implements TapeLibraryService {

	/**
	 * One fair lock per "library/drive" key from keyOf, shared by the whole process; it is
	 * separate from the stand-alone drive emulator's map.
	 */
	private static final Map<String, ReentrantLock> LOCKS = new ConcurrentHashMap<>();

	private final PluginTapeLibraryIdentifier library;
	private final TransporterHostInfo hostInfo;

	public UniversalTapeLibraryServiceEmulator(final PluginTapeLibraryIdentifier library, final TransporterHostInfo hostInfo) {
		this.library = library;
		this.hostInfo = hostInfo;
	}

	@Override
	public AttachLibraryResponse attach(final AttachLibraryRequest request) throws TapeException {
		final AttachLibraryResponse response = new AttachLibraryResponse();
		// The inventory is filled first, so a missing library folder fails before the metadata
		// read.
		fillLibraryInfo(response);
		final PluginTapeLibrary info = TapeEmulatorFiles.read(
				new File(folder(), UniversalTapeServiceEmulator.LIBRARY_METADATA_FILE), PluginTapeLibrary.class);
		// The identifier is always overwritten with the requested one, so the response names the
		// library as the caller did, whatever the file says.
		response.setLibrary(info == null ? new PluginTapeLibrary().setIdentifier(library) : info.setIdentifier(library));
		request.report(100);
		return response;
	}

	@Override
	public TapeResponse detach(final DetachLibraryRequest request) throws TapeException {
		// Detach only checks that the library folder still exists; nothing on disk changes.
		folder();
		request.report(100);
		return new TapeResponse();
	}

	@Override
	public GetLibraryInfoResponse getLibraryInfo(final GetLibraryInfoRequest request) throws TapeException {
		final GetLibraryInfoResponse response = new GetLibraryInfoResponse();
		fillLibraryInfo(response);
		request.report(100);
		return response;
	}

	@Override
	public GetDriveInfoResponse getDriveInfo(final GetDriveInfoRequest request) throws TapeException {
		final File driveFolder = driveFolder(request.getDrive());
		// Library drives are described by DRIVE_METADATA_FILE, not by the stand-alone
		// ST_DRIVE_METADATA_FILE; without it the drive has only its identifier and its index.
		final PluginTapeStandaloneDrive described = TapeEmulatorFiles.read(
				new File(driveFolder, UniversalTapeServiceEmulator.DRIVE_METADATA_FILE), PluginTapeStandaloneDrive.class);
		final PluginTapeLibraryDrive drive = new PluginTapeLibraryDrive()
				.setIdentifier(request.getDrive())
				.setIndex(TapeEmulatorFiles.indexOf(driveFolder.getName()));
		if (described != null) {
			drive.setVendor(described.getVendor()).setModel(described.getModel()).setSerialNumber(described.getSerialNumber());
		}
		final GetDriveInfoResponse response = new GetDriveInfoResponse();
		// cartridgeIn gives null for an empty drive, so the response then carries no cartridge.
		response.setDrive(drive).setCartridge(cartridgeIn(driveFolder));
		request.report(100);
		return response;
	}

	@Override
	public TapeResponse loadCartridge(final LoadCartridgeRequest request) throws TapeException {
		final PluginTapeLibrarySlot slot = request.getSlot();
		// The slot folder name is a type prefix plus the index: the mail prefix for MAIL_SLOT and
		// the normal prefix for any other type, e.g. normal slot 3 is "slot_normal_3". The folder
		// itself is not checked, so a missing slot also reports "No cartridge in slot".
		final File slotFolder = new File(folder(), (slot.getType() == TapeConstants.TAPE_SLOT_TYPE.MAIL_SLOT
				? UniversalTapeServiceEmulator.LIBRARY_MAIL_SLOT_FOLDER_START_WITH
				: UniversalTapeServiceEmulator.LIBRARY_NORMAL_SLOT_FOLDER_START_WITH) + slot.getIndex());
		final File from = new File(slotFolder, UniversalTapeServiceEmulator.CARTRIDGE_METADATA_FILE);
		final File to = new File(driveFolder(request.getDrive()), UniversalTapeServiceEmulator.CARTRIDGE_METADATA_FILE);
		// The source is checked before the destination: an empty slot is an argument error, while
		// a full drive is TAPE_DRIVE_BUSY.
		if (!from.exists()) {
			throw new TapeException("No cartridge in slot " + slot.getIndex()).setReason(TapeConstants.REASON.INCORRECT_ARGUMENT);
		}
		if (to.exists()) {
			throw new TapeException("Drive " + request.getDrive().getPath() + " is not empty").setReason(TapeConstants.REASON.TAPE_DRIVE_BUSY);
		}
		try {
			// Moving the file carries the cartridge's identity and backups with it; the slot is
			// empty afterwards.
			FileUtils.moveFile(from, to);
		} catch (IOException e) {
			// Any I/O failure of the move is reported as a media changer fault.
			throw new TapeException("Can not load cartridge", e).setReason(TapeConstants.REASON.TAPE_BAD_MEDIA_CHANGER);
		}
		request.report(100);
		return new TapeResponse();
	}

	@Override
	public TapeResponse unloadCartridge(final UnloadCartridgeRequest request) throws TapeException {
		final PluginTapeLibrarySlot slot = request.getSlot();
		// Mirror of loadCartridge: the same slot folder naming, with the drive as source and the
		// slot as destination.
		final File slotFolder = new File(folder(), (slot.getType() == TapeConstants.TAPE_SLOT_TYPE.MAIL_SLOT
				? UniversalTapeServiceEmulator.LIBRARY_MAIL_SLOT_FOLDER_START_WITH
				: UniversalTapeServiceEmulator.LIBRARY_NORMAL_SLOT_FOLDER_START_WITH) + slot.getIndex());
		final File from = new File(driveFolder(request.getDrive()), UniversalTapeServiceEmulator.CARTRIDGE_METADATA_FILE);
		final File to = new File(slotFolder, UniversalTapeServiceEmulator.CARTRIDGE_METADATA_FILE);
		// An empty drive is TAPE_DRIVE_EMPTY and a full slot is an argument error, checked in that
		// order.
		if (!from.exists()) {
			throw new TapeException("No cartridge in drive " + request.getDrive().getPath()).setReason(TapeConstants.REASON.TAPE_DRIVE_EMPTY);
		}
		if (to.exists()) {
			throw new TapeException("Slot " + slot.getIndex() + " is not empty").setReason(TapeConstants.REASON.INCORRECT_ARGUMENT);
		}
		try {
			FileUtils.moveFile(from, to);
		} catch (IOException e) {
			throw new TapeException("Can not unload cartridge", e).setReason(TapeConstants.REASON.TAPE_BAD_MEDIA_CHANGER);
		}
		request.report(100);
		return new TapeResponse();
	}

	@Override
	public ScanCartridgeResponse scanCartridge(final ScanCartridgeRequest request) throws TapeException {
		final File driveFolder = driveFolder(request.getDrive());
		// The label passed for messages is the drive folder's name, where the stand-alone drive
		// passes its path.
		final UniversalTapeServiceEmulator.TapeCartridgeEmulator content = UniversalTapeServiceEmulator.getCurrentCartridgeEmulator(
				new File(driveFolder, UniversalTapeServiceEmulator.CARTRIDGE_METADATA_FILE).getPath(), "drive", driveFolder.getName());
		final PluginTapeCartridge cartridge = content.getCartridge();
		// Same rule as the stand-alone scan: the uuid is compared only when both the request and
		// the cartridge supply one.
		if (request.getCartridgeUuid() != null && cartridge.getIdentifier() != null
				&& !UniversalTapeServiceEmulator.isCartridgeTheSame(request.getCartridgeUuid(), cartridge.getIdentifier().getUuid())) {
			throw new TapeException("Another cartridge is in drive " + driveFolder.getName())
					.setReason(TapeConstants.REASON.INCORRECT_ARGUMENT);
		}
		cartridge.setSupportedContentState(UniversalTapeServiceEmulator.getSupportedContentState(content.getBackupObjects()));
		final ScanCartridgeResponse response = new ScanCartridgeResponse();
		response.setCartridge(cartridge).setBackupObjects(new ArrayList<AbstractPluginBackupObject>(content.getBackupObjects()));
		request.report(100);
		return response;
	}

	@Override
	public TapeResponse initializeCartridge(final InitializeCartridgeRequest request) throws TapeException {
		// A cartridge must be loaded; rewriting its content with the new and previous uuids is
		// left to UniversalTapeServiceEmulator.initializeCartridge.
		final File file = new File(driveFolder(request.getDrive()), UniversalTapeServiceEmulator.CARTRIDGE_METADATA_FILE);
		if (!file.exists()) {
			throw new TapeException("No cartridge found in drive : " + request.getDrive().getPath());
		}
		UniversalTapeServiceEmulator.initializeCartridge(file.getPath(), request.getCartridgeUuid(), request.getPreviousCartridgeUuid());
		request.report(100);
		return new TapeResponse();
	}

	@Override
	public TapeResponse eraseCartridge(final EraseCartridgeRequest request) throws TapeException {
		final File driveFolder = driveFolder(request.getDrive());
		final File file = new File(driveFolder, UniversalTapeServiceEmulator.CARTRIDGE_METADATA_FILE);
		final UniversalTapeServiceEmulator.TapeCartridgeEmulator content = UniversalTapeServiceEmulator.getCurrentCartridgeEmulator(
				file.getPath(), "drive", driveFolder.getName());
		// A request without a cartridge identifier gets an empty one, so eraseCartridge always
		// receives a non-null identifier.
		final PluginTapeCartridgeIdentifier identifier = request.getCartridge() == null
				? new PluginTapeCartridgeIdentifier() : request.getCartridge();
		UniversalTapeServiceEmulator.eraseCartridge(content.getCartridge(), request.getEraseType(), file.getPath(), identifier);
		request.report(100);
		return new TapeResponse();
	}

	/**
	 * Locks the drive of the library for a job; waits up to a minute.
	 */
	public static boolean lock(final PluginTapeLibraryIdentifier library, final PluginTapeDriveIdentifier drive) {
		// Waiting jobs get the lock in order of arrival; two drives of one library have different
		// keys, so they lock independently.
		return TapeEmulatorFiles.tryLock(LOCKS.computeIfAbsent(keyOf(library, drive), k -> new ReentrantLock(true)));
	}

	public static void unlock(final PluginTapeLibraryIdentifier library, final PluginTapeDriveIdentifier drive) {
		TapeEmulatorFiles.unlock(LOCKS.get(keyOf(library, drive)));
	}

	/**
	 * The cartridge in the drive of the location, with its backups.
	 */
	public static UniversalTapeServiceEmulator.TapeCartridgeEmulator getBackups(final PluginTapeLibraryBackupLocation location)
			throws TapeException {
		// The drive folder is the library's device folder plus the drive path, and neither is
		// checked to be a directory.
		final File driveFolder = new File(TapeEmulatorFiles.deviceFolder(location.getHostInfo(), location.getLibrary().getPath()),
				location.getDrive().getPath());
		return UniversalTapeServiceEmulator.getCurrentCartridgeEmulator(
				new File(driveFolder, UniversalTapeServiceEmulator.CARTRIDGE_METADATA_FILE).getPath(), "drive", driveFolder.getName());
	}

	/**
	 * Writes the cartridge of the location back into its drive folder.
	 */
	public static void updateBackup(final PluginTapeLibraryBackupLocation location,
			final UniversalTapeServiceEmulator.TapeCartridgeEmulator backup) throws TapeException {
		final File driveFolder = new File(TapeEmulatorFiles.deviceFolder(location.getHostInfo(), location.getLibrary().getPath()),
				location.getDrive().getPath());
		final File file = new File(driveFolder, UniversalTapeServiceEmulator.CARTRIDGE_METADATA_FILE);
		// Only the file's existence is checked; the backup overwrites whatever cartridge file the
		// drive holds.
		if (!file.exists()) {
			throw new TapeException("No cartridge found in drive : " + driveFolder.getName());
		}
		// The state is recomputed from the backups just before writing, as in the stand-alone
		// drive.
		backup.getCartridge().setSupportedContentState(UniversalTapeServiceEmulator.getSupportedContentState(backup.getBackupObjects()));
		TapeEmulatorFiles.write(file, backup);
	}

	private void fillLibraryInfo(final GetLibraryInfoResponse response) throws TapeException {
		// Only subfolders are listed; when listFiles fails and returns null, the inventory comes
		// out empty instead of failing.
		final File[] folders = folder().listFiles(File::isDirectory);
		final List<File> sorted = folders == null ? new ArrayList<>() : new ArrayList<>(Arrays.asList(folders));
		// Folders are sorted by index, with the name breaking ties, so the slot list follows index
		// order whatever order listFiles returns.
		sorted.sort(Comparator.comparingInt((File f) -> TapeEmulatorFiles.indexOf(f.getName())).thenComparing(File::getName));
		final List<PluginTapeLibrarySlot> slots = new ArrayList<>();
		// TreeMaps keep each occupancy map in ascending index order.
		final Map<Integer, String> occupiedDrives = new TreeMap<>();
		final Map<Integer, String> occupiedMailSlots = new TreeMap<>();
		final Map<Integer, String> occupiedNormalSlots = new TreeMap<>();
		for (File f : sorted) {
			final String name = f.getName();
			final int index = TapeEmulatorFiles.indexOf(name);
			final PluginTapeCartridge cartridge = cartridgeIn(f);
			// An occupied place whose cartridge has no identifier is still recorded, with a null
			// barcode.
			final String barcode = cartridge == null || cartridge.getIdentifier() == null ? null : cartridge.getIdentifier().getBarcode();
			// The drive prefix is tested first; drive folders feed only occupiedDrives and never
			// the slot list, and folders matching none of the prefixes are ignored.
			if (name.startsWith(UniversalTapeServiceEmulator.LIBRARY_DRIVE_FOLDER_START_WITH)) {
				if (cartridge != null) {
					occupiedDrives.put(index, barcode);
				}
			} else if (name.startsWith(UniversalTapeServiceEmulator.LIBRARY_MAIL_SLOT_FOLDER_START_WITH)) {
				// Every mail slot folder becomes a slot, empty or not; an empty one has a null
				// cartridge identifier.
				slots.add(new PluginTapeLibrarySlot(index, TapeConstants.TAPE_SLOT_TYPE.MAIL_SLOT, cartridge == null ? null : cartridge.getIdentifier()));
				if (cartridge != null) {
					occupiedMailSlots.put(index, barcode);
				}
			} else if (name.startsWith(UniversalTapeServiceEmulator.LIBRARY_NORMAL_SLOT_FOLDER_START_WITH)) {
				// Normal slot folders are handled like mail slots, with the NORMAL_SLOT type.
				slots.add(new PluginTapeLibrarySlot(index, TapeConstants.TAPE_SLOT_TYPE.NORMAL_SLOT, cartridge == null ? null : cartridge.getIdentifier()));
				if (cartridge != null) {
					occupiedNormalSlots.put(index, barcode);
				}
			}
		}
		// The same slot list carries both slot types, interleaved in folder sort order.
		response.setSlots(slots).setOccupiedDrives(occupiedDrives).setOccupiedMailSlots(occupiedMailSlots)
				.setOccupiedNormalSlots(occupiedNormalSlots);
	}

	/**
	 * Shared by the inventory and getDriveInfo; it returns null when the folder holds no readable
	 * cartridge file.
	 */
	private static PluginTapeCartridge cartridgeIn(final File folder) throws TapeException {
		final UniversalTapeServiceEmulator.TapeCartridgeEmulator content = TapeEmulatorFiles.read(
				new File(folder, UniversalTapeServiceEmulator.CARTRIDGE_METADATA_FILE),
				UniversalTapeServiceEmulator.TapeCartridgeEmulator.class);
		return content == null ? null : content.getCartridge();
	}

	private File folder() throws TapeException {
		final File folder = TapeEmulatorFiles.deviceFolder(hostInfo, library.getPath());
		if (!folder.isDirectory()) {
			throw new TapeException("No tape library " + library.getPath()).setReason(TapeConstants.REASON.TAPE_DEVICE_NOT_OPENED);
		}
		return folder;
	}

	private File driveFolder(final PluginTapeDriveIdentifier drive) throws TapeException {
		// The drive path is used as a child folder name inside the library folder.
		final File folder = new File(folder(), drive.getPath());
		if (!folder.isDirectory()) {
			throw new TapeException("No drive " + drive.getPath() + " in library " + library.getPath())
					.setReason(TapeConstants.REASON.TAPE_DEVICE_NOT_OPENED);
		}
		return folder;
	}

	private static String keyOf(final PluginTapeLibraryIdentifier library, final PluginTapeDriveIdentifier drive) {
		// Each part is the uuid when present and the path otherwise. Example: library uuid "L1"
		// with a drive that has a null uuid and path "drive_0" gives the key "L1/drive_0".
		return (library.getUuid() != null ? library.getUuid() : String.valueOf(library.getPath())) + "/"
				+ (drive.getUuid() != null ? drive.getUuid() : String.valueOf(drive.getPath()));
	}
}
