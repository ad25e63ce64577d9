/*
 * Emulates tape hardware on the local file system. Each transporter host gets its own folder under
 * a configurable base. Inside it, subfolders with fixed name prefixes stand for standalone drives,
 * libraries, library drives and slots, and JSON text files hold the drive, library and cartridge
 * metadata. listDevices scans that folder to build the device list, while getTapeLibraryService
 * and getTapeDriveService hand out per-device emulators cached in static maps for the life of the
 * process. Static helpers read and rewrite cartridge files, route lock, unlock and backup metadata
 * calls to the drive or library emulator by backup location type, and keep a process-wide map from
 * custom state bytes to UUIDs.
 */
package com.company.product.emulation.plugin.universal.tape;

import com.company.product.api.plugin.factory.PluginConstants;
import com.company.product.api.plugin.features.repository.model.AbstractPluginBackupObject;
import com.company.product.api.plugin.features.tape.TapeConstants;
import com.company.product.api.plugin.features.tape.TapeException;
import com.company.product.api.plugin.features.tape.TapeService;
import com.company.product.api.plugin.features.tape.call.GetTapeDriveServiceRequest;
import com.company.product.api.plugin.features.tape.call.GetTapeLibraryServiceRequest;
import com.company.product.api.plugin.features.tape.call.ListDevicesRequest;
import com.company.product.api.plugin.features.tape.call.ListDevicesResponse;
import com.company.product.api.plugin.features.tape.drive.TapeDriveService;
import com.company.product.api.plugin.features.tape.library.TapeLibraryService;
import com.company.product.api.plugin.features.tape.model.PluginTapeBackupLocation;
import com.company.product.api.plugin.features.tape.model.PluginTapeCartridge;
import com.company.product.api.plugin.features.tape.model.PluginTapeCartridgeIdentifier;
import com.company.product.api.plugin.features.tape.model.PluginTapeDriveIdentifier;
import com.company.product.api.plugin.features.tape.model.PluginTapeLibrary;
import com.company.product.api.plugin.features.tape.model.PluginTapeLibraryBackupLocation;
import com.company.product.api.plugin.features.tape.model.PluginTapeLibraryDrive;
import com.company.product.api.plugin.features.tape.model.PluginTapeLibraryIdentifier;
import com.company.product.api.plugin.features.tape.model.PluginTapeStandaloneDrive;
import com.company.product.api.plugin.features.tape.model.PluginTapeStandaloneDriveBackupLocation;
import com.company.product.api.plugin.plugins.aws.repository.model.AwsPluginBackupObject;
import com.company.product.api.plugin.plugins.hyperv.repository.model.HypervPluginBackupObject;
import com.company.product.api.plugin.plugins.nutanix.repository.model.NutanixPluginBackupObject;
import com.company.product.api.plugin.plugins.proxmox.repository.model.ProxmoxPluginBackupObject;
import com.company.product.api.plugin.plugins.office365.model.Office365PluginBackupObject;
import com.company.product.api.plugin.plugins.physical.repository.model.PhysicalPluginBackupObject;
import com.company.product.api.plugin.plugins.vmware.repository.model.VmwarePluginBackupObject;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.utils.serialization.RuntimeTypeAdapterFactory;
import com.company.product.utils.serialization.SerializationUtils;
import com.google.gson.Gson;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Holds no instance state; every map and the serializer are static, so all instances share one
 * view of emulated devices.
 */
public class UniversalTapeServiceEmulator implements TapeService {

	/**
	 * Name of the system property that overrides the base emulator folder in
	 * getTapeEmulatorFolder.
	 */
	private static final String SYSTEM_PROPERTY_TAPE_EMULATOR_FOLDER = "tape.emulator.folder";
	/**
	 * Folder and file name prefixes below are matched with startsWith or equals against directory
	 * listings, so renaming one changes which folders are recognised.
	 */
	public static String LIBRARY_FOLDER_START_WITH = "library_";
	public static String LIBRARY_DRIVE_FOLDER_START_WITH = "drive_";
	/**
	 * Any folder starting with slot_normal_ or slot_mail_ also starts with slot_, so a slot_
	 * prefix match takes in both kinds.
	 */
	public static String LIBRARY_SLOT_FOLDER_START_WITH = "slot_";
	public static String LIBRARY_NORMAL_SLOT_FOLDER_START_WITH = "slot_normal_";
	public static String LIBRARY_MAIL_SLOT_FOLDER_START_WITH = "slot_mail_";
	public static String LIBRARY_METADATA_FILE = "library.txt";
	public static String DRIVE_METADATA_FILE = "drive.txt";
	public static String ST_DRIVE_FOLDER_START_WITH = "stdrive_";
	public static String ST_DRIVE_METADATA_FILE = "stdrive.txt";
	public static String DETACHED_FOLDER_START_WITH = "detached_";
	public static String CARTRIDGE_METADATA_FILE = "cartridge.txt";
	public static String CARTRIDGE_EJECT_FILE = "ejected_cartridge.txt";

	/**
	 * Writes and reads a "hypervisor" field on each backup object so that Gson can rebuild the
	 * right subclass from cartridge JSON; a backup object whose value is not registered here
	 * cannot be read back as a subtype.
	 */
	private static final RuntimeTypeAdapterFactory<AbstractPluginBackupObject> pboFactory = RuntimeTypeAdapterFactory
			.of(AbstractPluginBackupObject.class, "hypervisor")
			.registerSubtype(VmwarePluginBackupObject.class, PluginConstants.HV_TYPE.VMWARE.toString())
			.registerSubtype(AwsPluginBackupObject.class, PluginConstants.HV_TYPE.AWS.toString())
			.registerSubtype(HypervPluginBackupObject.class, PluginConstants.HV_TYPE.HYPERV.toString())
			.registerSubtype(NutanixPluginBackupObject.class, PluginConstants.HV_TYPE.NUTANIX.toString())
			.registerSubtype(ProxmoxPluginBackupObject.class, PluginConstants.HV_TYPE.PROXMOX.toString())
			.registerSubtype(Office365PluginBackupObject.class, PluginConstants.HV_TYPE.OFFICE365.toString())
			.registerSubtype(PhysicalPluginBackupObject.class, PluginConstants.HV_TYPE.PHYSICAL.toString());

	/**
	 * Pretty printing keeps the metadata files readable; the subtype factory is what lets
	 * TapeCartridgeEmulator.backupObjects round-trip as concrete classes.
	 */
	private static final Gson gson = SerializationUtils.createGsonSerializer().setPrettyPrinting()
			.registerTypeAdapterFactory(pboFactory).create();
	/**
	 * Drive emulators keyed by drive identifier, created on first request and reused afterwards;
	 * lookups depend on the identifier's equals and hashCode.
	 */
	private static final Map<PluginTapeDriveIdentifier, UniversalTapeDriveServiceEmulator> ST_DRIVE_SERVICE = new HashMap<PluginTapeDriveIdentifier, UniversalTapeDriveServiceEmulator>();

	private static Map<PluginTapeLibraryIdentifier, UniversalTapeLibraryServiceEmulator> LIBRARY_SERVICE = new HashMap<PluginTapeLibraryIdentifier, UniversalTapeLibraryServiceEmulator>();

	/**
	 * Savepoint lookup table keyed by the content of custom state byte arrays; it lives only in
	 * memory for the process.
	 */
	private static Map<CustomStateEmulator, CustomStateEmulatorValue> mapCustomStateSavepoint = new HashMap<>();

	public UniversalTapeServiceEmulator() {
	}

	@Override
	public ListDevicesResponse listDevices(ListDevicesRequest request) throws TapeException {
		// The host from the request selects the per-host subfolder; a missing folder yields empty
		// drive and library lists, not an error.
		File thFolder = new File(UniversalTapeServiceEmulator.getTapeEmulatorFolder(
				(request.getHostInfo().getHost())));
		if (!thFolder.exists()) {
			return new ListDevicesResponse(Collections.emptyList(), Collections.emptyList());
		}

		// Each stdrive_ folder must contain stdrive.txt, or get() throws NoSuchElementException;
		// an IOException while reading leaves a null entry in the list.
		List<PluginTapeStandaloneDrive> drives = Arrays.stream(thFolder.listFiles(File::isDirectory))
				.filter(file -> file.getName().startsWith(ST_DRIVE_FOLDER_START_WITH))
				.map(file -> {
					File metadata = Arrays.stream(file.listFiles(File::isFile))
							.filter(file1 -> file1.getName().equals(ST_DRIVE_METADATA_FILE))
							.findFirst().get();
					PluginTapeStandaloneDrive drive = null;
					try {
						drive = gson.fromJson(
								FileUtils.readFileToString(metadata, StandardCharsets.UTF_8),
								PluginTapeStandaloneDrive.class);
					} catch (IOException e) {
						e.printStackTrace();
					}
					return drive;
				})
				.collect(Collectors.toList());

		// Libraries are built lazily, so the drives list is only extended when collect runs, which
		// is before the final reverse.
		Collection<PluginTapeLibrary> libraries = Arrays.stream(thFolder.listFiles(File::isDirectory))
				.filter(libraryFolder -> libraryFolder.getName().startsWith(LIBRARY_FOLDER_START_WITH))
				.map(libraryFolder -> {
					// As with drives, a library folder without library.txt makes get() throw; a
					// read failure returns a null library.
					File libraryFile = Arrays.stream(libraryFolder.listFiles(File::isFile))
							.filter(file -> file.getName().equals(LIBRARY_METADATA_FILE))
							.findFirst().get();
					PluginTapeLibrary library = null;
					try {
						library = gson.fromJson(
								FileUtils.readFileToString(libraryFile, StandardCharsets.UTF_8),
								PluginTapeLibrary.class);
						// The identifier is rebuilt with the names of the drive_ subfolders, e.g.
						// folders drive_0 and drive_1 give drive paths [drive_0, drive_1],
						// replacing whatever drive list the stored JSON had.
						List<String> drivePaths = Arrays.stream(libraryFolder.listFiles(File::isDirectory))
								.filter(slotOrDriveFolder -> slotOrDriveFolder.getName()
										.startsWith(LIBRARY_DRIVE_FOLDER_START_WITH))
								.map(driveFolder -> driveFolder.getName())
								.collect(Collectors.toList());
						PluginTapeLibraryIdentifier identifier = new PluginTapeLibraryIdentifier(
								library.getIdentifier().getUuid(), library.getIdentifier().getPath(), drivePaths);
						library.setIdentifier(identifier);

						boolean canDetected = false;
						if (canDetected) {
							List<PluginTapeLibraryDrive> libraryDrives = Arrays.stream(
									libraryFolder.listFiles(File::isDirectory))
									.filter(slotOrDriveFolder -> slotOrDriveFolder.getName()
											.startsWith(LIBRARY_DRIVE_FOLDER_START_WITH))
									.map(driveFolder -> {
										File metadata = Arrays.stream(driveFolder.listFiles(File::isFile))
												.filter(driveFile -> driveFile.getName().equals(DRIVE_METADATA_FILE))
												.findAny().get();
										PluginTapeLibraryDrive drive = null;
										try {
											drive = gson.fromJson(
													FileUtils.readFileToString(metadata, StandardCharsets.UTF_8),
													PluginTapeLibraryDrive.class);
										} catch (IOException e) {
											e.printStackTrace();
										}
										return drive;
									})
									.collect(Collectors.toList());
							Collections.reverse(libraryDrives);
							library.setDrives(libraryDrives);
						} else {
							// Each library drive's drive.txt is read as a standalone drive record
							// and appended to the top-level drives list, so callers see library
							// drives alongside standalone ones.
							List<PluginTapeStandaloneDrive> sdDrives = Arrays.stream(
									libraryFolder.listFiles(File::isDirectory))
									.filter(slotOrDriveFolder -> slotOrDriveFolder.getName()
											.startsWith(LIBRARY_DRIVE_FOLDER_START_WITH))
									.map(driveFolder -> {
										File metadata = Arrays.stream(driveFolder.listFiles(File::isFile))
												.filter(driveFile -> driveFile.getName().equals(DRIVE_METADATA_FILE))
												.findAny().get();
										PluginTapeStandaloneDrive drive = null;
										try {
											drive = gson.fromJson(
													FileUtils.readFileToString(metadata, StandardCharsets.UTF_8),
													PluginTapeStandaloneDrive.class);
										} catch (IOException e) {
											e.printStackTrace();
										}
										return drive;
									})
									.collect(Collectors.toList());
							drives.addAll(sdDrives);
						}

					} catch (IOException e) {
						e.printStackTrace();
					}
					return library;
				})
				.collect(Collectors.toList());

		// Standalone drives are added first and library drives appended after, so reversing puts
		// the library drives first, each group in reverse of directory listing order.
		Collections.reverse(drives);
		return new ListDevicesResponse(drives, libraries);
	}

	@Override
	public TapeLibraryService getTapeLibraryService(GetTapeLibraryServiceRequest request) throws TapeException {
		// Creates one library emulator per identifier on first request and returns the cached one
		// afterwards; the host info of later requests is not used.
		if (LIBRARY_SERVICE.get(request.getLibrary()) == null) {
			LIBRARY_SERVICE.put(request.getLibrary(),
					new UniversalTapeLibraryServiceEmulator(request.getLibrary(), request.getHostInfo()));
		}
		return LIBRARY_SERVICE.get(request.getLibrary());
	}

	@Override
	public TapeDriveService getTapeDriveService(GetTapeDriveServiceRequest request) throws TapeException {
		// Same get-or-create caching as for libraries, keyed by drive identifier.
		if (ST_DRIVE_SERVICE.get(request.getDrive()) == null) {
			ST_DRIVE_SERVICE.put(request.getDrive(),
					new UniversalTapeDriveServiceEmulator(request.getDrive(), request.getHostInfo()));
		}
		return ST_DRIVE_SERVICE.get(request.getDrive());
	}

	/**
	 * Routes the lock to the drive emulator for standalone locations and to the library emulator,
	 * with the target drive, for library locations; any other location type throws
	 * FeatureNotSupportedException.
	 */
	public static boolean lock(PluginTapeBackupLocation backupLocation) {
		if (backupLocation instanceof PluginTapeStandaloneDriveBackupLocation) {
			return UniversalTapeDriveServiceEmulator
					.lock(((PluginTapeStandaloneDriveBackupLocation) backupLocation).getDrive());
		} else if (backupLocation instanceof PluginTapeLibraryBackupLocation libLoc) {
			return UniversalTapeLibraryServiceEmulator.lock(libLoc.getLibrary(), libLoc.getDrive());
		} else {
			throw new FeatureNotSupportedException("TODO");
		}
	}

	/**
	 * Throws TapeException both when the file is missing and when it parses to null (for example
	 * an empty file, which Gson reads as null), so callers never get a null result.
	 */
	public static TapeCartridgeEmulator getCurrentCartridgeEmulator(String cartridgePath, String container, String containerPath) throws TapeException {
		File cartridgeFile = new File(cartridgePath);
		TapeCartridgeEmulator currentCartridge = null;
		if (cartridgeFile.exists()) {
			try {
				currentCartridge = gson.fromJson(
						FileUtils.readFileToString(cartridgeFile, StandardCharsets.UTF_8),
						TapeCartridgeEmulator.class);
			} catch (IOException e) {
				e.printStackTrace();
				throw new TapeException("Can not get current cartridge info in " + container + " : " + containerPath);
			}
		}
		if (currentCartridge == null) {
			throw new TapeException("No cartridge found in " + container + " : " + containerPath);
		}
		return currentCartridge;
	}

	/**
	 * Derives the identity read outcome from the identifier: a non-blank UUID gives VERIFIED_ID,
	 * while a null identifier, null, empty or whitespace UUID gives VERIFIED_NO_ID; the setter's
	 * return value is passed back.
	 */
	private static PluginTapeCartridge stampVerifiedOutcome(PluginTapeCartridge cartridge) {
		if (cartridge == null) {
			return null;
		}
		PluginTapeCartridgeIdentifier identifier = cartridge.getIdentifier();
		boolean hasIdentity = identifier != null && StringUtils.isNotBlank(identifier.getUuid());
		return cartridge.setIdentityReadOutcome(hasIdentity
				? TapeConstants.IDENTITY_READ_OUTCOME.VERIFIED_ID
				: TapeConstants.IDENTITY_READ_OUTCOME.VERIFIED_NO_ID);
	}

	/**
	 * A null path gives a blank cartridge marked VERIFIED_NO_ID, and a missing file gives null.
	 * Every other failure, including an interrupted sleep or a parse error, surfaces as
	 * TapeException.
	 */
	public static PluginTapeCartridge getCartridgeInfo(String cartridgePath) throws TapeException {
		try {
			if (cartridgePath == null) {
				return new PluginTapeCartridge()
						.setIdentifier(new PluginTapeCartridgeIdentifier())
						.setIdentityReadOutcome(TapeConstants.IDENTITY_READ_OUTCOME.VERIFIED_NO_ID);
			}
			File cartridgeFile = new File(cartridgePath);
			// Blocks the calling thread for five seconds on every call with a non-null path.
			TimeUnit.SECONDS.sleep(5);
			TapeCartridgeEmulator cartridgeEmulator = null;
			if (!cartridgeFile.exists()) {
				return null;
			}
			cartridgeEmulator = gson.fromJson(
					FileUtils.readFileToString(cartridgeFile, StandardCharsets.UTF_8),
					TapeCartridgeEmulator.class);
			return cartridgeEmulator.getCartridge();
		} catch (Throwable t) {
			t.printStackTrace();
			throw new TapeException("Can not get cartridge info");
		}
	}

	/**
	 * Reads the cartridge file, sets the new and previous UUIDs, marks content SUPPORTED and
	 * writes the whole record back, keeping the stored backup objects; a missing file surfaces as
	 * TapeException.
	 */
	public static void initializeCartridge(String cartridgeFilePath, String cartridgeUuid, String previousCartridgeUuid) throws TapeException {
		File cartridgeFile = new File(cartridgeFilePath);
		try {
			TapeCartridgeEmulator cartridgeEmulator = gson.fromJson(
					FileUtils.readFileToString(cartridgeFile, StandardCharsets.UTF_8),
					TapeCartridgeEmulator.class);
			cartridgeEmulator.getCartridge().getIdentifier().setUuid(cartridgeUuid);
			cartridgeEmulator.getCartridge().getIdentifier().setPreviousUuid(previousCartridgeUuid);
			cartridgeEmulator.getCartridge().setContent(TapeConstants.TAPE_CARTRIDGE_CONTENT.SUPPORTED);
			FileUtils.writeStringToFile(cartridgeFile, gson.toJson(cartridgeEmulator), StandardCharsets.UTF_8);
		} catch (IOException e) {
			e.printStackTrace();
			throw new TapeException("Can not init cartridge");
		}
	}

	public static void eraseCartridge(PluginTapeCartridge currentCartridge,
									  TapeConstants.TAPE_CARTRIDGE_ERASE_TYPE eraseType,
									  String cartridgeFilePath, PluginTapeCartridgeIdentifier identifier) throws TapeException {
		try {
			File cartridgeFile = new File(cartridgeFilePath);
			TapeCartridgeEmulator cartridgeEmulator = gson.fromJson(
					FileUtils.readFileToString(cartridgeFile, StandardCharsets.UTF_8),
					TapeCartridgeEmulator.class);

			// The caller's identifier object is changed in place, with both UUIDs cleared and the
			// barcode copied from currentCartridge, and then stored on the cartridge.
			identifier.setUuid(null);
			identifier.setPreviousUuid(null);
			identifier.setBarcode(currentCartridge.getIdentifier().getBarcode());
			cartridgeEmulator.getCartridge().setIdentifier(identifier);
			// After erase the cartridge is empty, read-write and has no backup objects, which
			// getBackupObjects will later present as an empty list.
			cartridgeEmulator.getCartridge()
					.setContent(TapeConstants.TAPE_CARTRIDGE_CONTENT.EMPTY)
					.setAccessType(TapeConstants.TAPE_CARTRIDGE_ACCESS_TYPE.RW);
			cartridgeEmulator.setBackupObjects(null);
			FileUtils.writeStringToFile(cartridgeFile, gson.toJson(cartridgeEmulator), StandardCharsets.UTF_8);
		} catch (Throwable t) {
			t.printStackTrace();
			throw new TapeException("Can not erase cartridge");
		}

	}

	/**
	 * Mirrors lock: the same location types are routed to the same emulator, and anything else
	 * throws.
	 */
	public static void unlock(PluginTapeBackupLocation backupLocation) {
		if (backupLocation instanceof PluginTapeStandaloneDriveBackupLocation) {
			UniversalTapeDriveServiceEmulator
					.unlock(((PluginTapeStandaloneDriveBackupLocation) backupLocation).getDrive());
		} else if (backupLocation instanceof PluginTapeLibraryBackupLocation libLoc) {
			UniversalTapeLibraryServiceEmulator.unlock(libLoc.getLibrary(), libLoc.getDrive());
		} else {
			throw new FeatureNotSupportedException("TODO");
		}
	}

	/**
	 * Backup metadata for a location comes from the drive or library emulator according to the
	 * location subtype.
	 */
	public static TapeCartridgeEmulator getMetadata(PluginTapeBackupLocation backupLocation) throws TapeException {
		if (backupLocation instanceof PluginTapeStandaloneDriveBackupLocation) {
			return UniversalTapeDriveServiceEmulator.getBackups((PluginTapeStandaloneDriveBackupLocation) backupLocation);
		} else if (backupLocation instanceof PluginTapeLibraryBackupLocation) {
			return UniversalTapeLibraryServiceEmulator.getBackups((PluginTapeLibraryBackupLocation) backupLocation);
		} else {
			throw new FeatureNotSupportedException("TODO");
		}
	}

	public static void updateRepo(PluginTapeBackupLocation backupLocation, TapeCartridgeEmulator backup) throws TapeException {
		if (backupLocation instanceof PluginTapeStandaloneDriveBackupLocation) {
			UniversalTapeDriveServiceEmulator.updateBackup((PluginTapeStandaloneDriveBackupLocation) backupLocation,
					backup);
		} else if (backupLocation instanceof PluginTapeLibraryBackupLocation) {
			UniversalTapeLibraryServiceEmulator.updateBackup((PluginTapeLibraryBackupLocation) backupLocation,
					backup);
		} else {
			throw new FeatureNotSupportedException("TODO");
		}
	}

	/**
	 * Both supported location types read the UUID from the location's own cartridge; other types
	 * throw.
	 */
	public static String getCartridgeUuid(PluginTapeBackupLocation backupLocation) {
		if (backupLocation instanceof PluginTapeStandaloneDriveBackupLocation) {
			return backupLocation.getCartridge().getUuid();
		} else if (backupLocation instanceof PluginTapeLibraryBackupLocation) {
			return backupLocation.getCartridge().getUuid();
		} else {
			throw new FeatureNotSupportedException("TODO");
		}
	}

	/**
	 * Classifies by count: null or empty gives EMPTY, one to three objects give NOT_EMPTY, and
	 * four or more give FULL, e.g. 3 gives NOT_EMPTY and 4 gives FULL.
	 */
	public static TapeConstants.SUPPORTED_CONTENT_STATE getSupportedContentState(Collection<AbstractPluginBackupObject> backupObjects) {
		TapeConstants.SUPPORTED_CONTENT_STATE supportedContentState;
		if (backupObjects == null || backupObjects.isEmpty()) {
			supportedContentState = TapeConstants.SUPPORTED_CONTENT_STATE.EMPTY;
		} else {
			if (backupObjects.size() > 3) {
				supportedContentState = TapeConstants.SUPPORTED_CONTENT_STATE.FULL;
			} else {
				supportedContentState = TapeConstants.SUPPORTED_CONTENT_STATE.NOT_EMPTY;
			}
		}
		return supportedContentState;
	}

	/**
	 * JSON shape of a cartridge metadata file: the cartridge description plus the backup objects
	 * stored on it.
	 */
	public static class TapeCartridgeEmulator {
		private PluginTapeCartridge cartridge;
		private List<AbstractPluginBackupObject> backupObjects;

		/**
		 * Every read re-stamps the identity read outcome from the current identifier, so a stored
		 * outcome in the JSON is overridden.
		 */
		public PluginTapeCartridge getCartridge() {
			return UniversalTapeServiceEmulator.stampVerifiedOutcome(cartridge);
		}

		public TapeCartridgeEmulator setCartridge(PluginTapeCartridge cartridge) {
			this.cartridge = cartridge;
			return this;
		}

		/**
		 * Creates an empty list on first access so that callers can add to it even after a null
		 * was stored or read.
		 */
		public List<AbstractPluginBackupObject> getBackupObjects() {
			if (backupObjects == null) {
				backupObjects = new ArrayList<>();
			}
			return backupObjects;
		}

		public TapeCartridgeEmulator setBackupObjects(List<AbstractPluginBackupObject> backupObjects) {
			this.backupObjects = backupObjects;
			return this;
		}

		/**
		 * Adds only when no equal object is present; an equal entry already in the list is left as
		 * it is, not replaced.
		 */
		public void addOrUpdateBackupObject(AbstractPluginBackupObject abo) {
			if (!getBackupObjects().contains(abo)) {
				getBackupObjects().add(abo);
			}
		}

		/**
		 * Keys by backup object UUID; when two objects share a UUID, the later one in the list
		 * wins.
		 */
		public Map<String, AbstractPluginBackupObject> getMap() {
			Map<String, AbstractPluginBackupObject> map = new HashMap<>(getBackupObjects().size());
			for (AbstractPluginBackupObject pbo : getBackupObjects()) {
				map.put(pbo.getUuid(), pbo);
			}
			return map;
		}

	}

	/**
	 * Map key that wraps raw custom state bytes; equality and hash use the array contents, so two
	 * wrappers holding equal bytes find the same saved entry.
	 */
	public static class CustomStateEmulator {
		private byte[] customState;

		public byte[] getCustomState() {
			return customState;
		}

		/**
		 * Stores the given array reference; changing its bytes after it is used as a map key
		 * changes its hash and breaks later lookups.
		 */
		public void setCustomState(byte[] customState) {
			this.customState = customState;
		}

		@Override
		public boolean equals(Object o) {
			if (this == o) return true;
			if (o == null || getClass() != o.getClass()) return false;

			CustomStateEmulator that = (CustomStateEmulator) o;

			return Arrays.equals(customState, that.customState);
		}

		@Override
		public int hashCode() {
			return Arrays.hashCode(customState);
		}
	}

	/**
	 * Saved value for a custom state: the tape UUID, backup object UUID and savepoint UUID.
	 */
	public static class CustomStateEmulatorValue {
		private String tapeUuid;
		private String boUuid;
		private String spUuid;

		public CustomStateEmulatorValue(String tapeUuid, String boUuid, String spUuid) {
			this.boUuid = boUuid;
			this.tapeUuid = tapeUuid;
			this.spUuid = spUuid;
		}

		public String getTapeUuid() {
			return tapeUuid;
		}

		public CustomStateEmulatorValue setTapeUuid(String tapeUuid) {
			this.tapeUuid = tapeUuid;
			return this;
		}

		public String getBoUuid() {
			return boUuid;
		}

		public CustomStateEmulatorValue setBoUuid(String boUuid) {
			this.boUuid = boUuid;
			return this;
		}

		public String getSpUuid() {
			return spUuid;
		}

		public CustomStateEmulatorValue setSpUuid(String spUuid) {
			this.spUuid = spUuid;
			return this;
		}
	}


	/**
	 * Putting an equal custom state again replaces the earlier value.
	 */
	public static void saveCustomState(CustomStateEmulator customState, CustomStateEmulatorValue customStateValue) {
		mapCustomStateSavepoint.put(customState, customStateValue);
	}

	public static CustomStateEmulatorValue getByCustomState(CustomStateEmulator customState) {
		return mapCustomStateSavepoint.get(customState);
	}

	public static void removeCustomState(CustomStateEmulator customState) {
		mapCustomStateSavepoint.remove(customState);
	}

	/**
	 * Normalises empty UUIDs to null on both arguments in place before comparing, so an empty and
	 * a null UUID compare equal and the caller sees the changed identifiers.
	 */
	public static boolean isCartridgeTheSame(PluginTapeCartridgeIdentifier identifier1, PluginTapeCartridgeIdentifier identifier2) {
		resetCartridgeIdentifier(identifier1);
		resetCartridgeIdentifier(identifier2);
		return identifier1.equals(identifier2);
	}

	/**
	 * Treats null as an empty string, so null and "" are the same cartridge, while two distinct
	 * non-empty UUIDs are not.
	 */
	public static boolean isCartridgeTheSame(String uuid1, String uuid2) {
		uuid1 = (uuid1 == null) ? "" : uuid1;
		uuid2 = (uuid2 == null) ? "" : uuid2;
		return uuid1.equals(uuid2);
	}

	private static void resetCartridgeIdentifier(
			PluginTapeCartridgeIdentifier identifier
	) {
		if (identifier.getUuid() == null || identifier.getUuid().isEmpty()) {
			identifier.setUuid(null);
		}
		if (identifier.getPreviousUuid() == null || identifier.getPreviousUuid().isEmpty()) {
			identifier.setPreviousUuid(null);
		}
	}

	/**
	 * Prints the folder that would be used for a sample host, which shows the effect of the system
	 * property.
	 */
	public static void main(String[] args) throws Exception {
		System.out.println(getTapeEmulatorFolder("203.0.113.1"));
	}

	/**
	 * Uses the tape.emulator.folder property when it is set and non-empty, otherwise a built-in
	 * default, then appends the host and returns an absolute path; e.g. property /tmp/tapes and
	 * host h1 give /tmp/tapes/h1 on Unix, since File drops the doubled and trailing slashes.
	 */
	public static String getTapeEmulatorFolder(String transporterHost) {
		String commandLineParameter = System.getProperty(SYSTEM_PROPERTY_TAPE_EMULATOR_FOLDER);
		String emulatorFolder = StringUtils.isEmpty(commandLineParameter) ? "D:/Vendor/Tape/emulator/" : commandLineParameter;
		File folder = new File(emulatorFolder + "/" + transporterHost + "/");
		return folder.getAbsolutePath();
	}

}
