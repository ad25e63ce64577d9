/*
 * Runs an import lifecycle held in a lock-guarded ImportState plus the attached file.
 * attachToImport moves the upload into place and sets ATTACHED; startImport claims RUNNING and
 * queues runImport. runImport decrypts if needed, validates with every migration, switches to the
 * bundle's encryption key in maintenance mode and runs each migration's import, restoring the
 * previous key on failure. It ends in SUCCEEDED or FAILED and sends a finished event.
 */
package com.company.product.services.util.maintenance.core.operations;

import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.core.annotations.N;
import com.company.product.services.credential.core.services.CredentialService;
import com.company.product.services.event.EventConstants;
import com.company.product.services.i18n.Lang;
import com.company.product.services.settings.core.UserdataSettingsServiceImpl;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.maintenance.core.MaintenanceServiceException;
import com.company.product.services.util.maintenance.core.MaintenanceWatchdog;
import com.company.product.services.util.maintenance.core.events.BundleImportFinishedEvent;
import com.company.product.services.util.maintenance.core.interfaces.AbstractProductMigration;
import com.company.product.services.util.maintenance.core.model.ExportBundleMetadata;
import com.company.product.services.util.maintenance.core.model.ImportState;
import com.company.product.services.util.storage.core.StorageFolderService;
import com.company.product.services.util.task.TaskExecutorService;
import com.company.product.updater.database.DatabaseManagementService;
import com.company.product.utils.CommonUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.io.FileUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Component;

/**
 * Imports a configuration export bundle: the bundle is attached (kept in the "import-data"
 * folder), then the import checks it with every product migration and, in maintenance mode,
 * lets each read its part back. An encrypted bundle needs the stored password it was made with.
 */
@Component
public class ImportOperation {

	public static final String IMPORT_FOLDER = "import-data";

	@Autowired
	private ApplicationContext applicationContext;

	@Autowired
	private StorageFolderService storageFolderService;

	@Autowired
	private TaskExecutorService taskExecutorService;

	@Autowired
	private CredentialService credentialService;

	@Autowired
	@Qualifier("AlerterMain")
	private Alerter alerter;

	/**
	 * Guards state and attached across the request threads and the background import.
	 */
	private final Object lock = new Object();
	private ImportState state = new ImportState();
	@N
	private File attached;

	public ImportState getImportState() {
		synchronized (lock) {
			return state.copy();
		}
	}

	/**
	 * Keeps an uploaded bundle for import (replacing one attached before) and returns where it
	 * is kept; null when an import is running or the file cannot be kept.
	 */
	@N
	public File attachToImport(File file, String originalName) {
		synchronized (lock) {
			if (state.getState() == ImportState.STATE.RUNNING) {
				alerter.l7warn("services.maintenance.import.already.running");
				return null;
			}
			try {
				File folder = storageFolderService.getFolder(IMPORT_FOLDER);
				// A fixed name, so attaching again replaces the earlier upload in place.
				File target = new File(folder, "import-bundle.bin");
				// REPLACE_EXISTING overwrites a bundle attached earlier; the upload is moved, not
				// copied.
				Files.move(file.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
				attached = target;
				// Encryption is read from the file's leading bytes right after the move.
				state = new ImportState().setState(ImportState.STATE.ATTACHED).setOriginalName(originalName).setEncrypted(ExportBundleFormat.isEncrypted(target));
				return target;
			} catch (Throwable t) {
				// A failed move or header read is logged and gives null, and the state stays as it
				// was.
				alerter.error(t);
				return null;
			}
		}
	}

	public boolean isExportBundleEncrypted(File targetFile) {
		try {
			return ExportBundleFormat.isEncrypted(targetFile);
		} catch (IOException e) {
			alerter.error(e);
			// An unreadable file is reported as not encrypted.
			return false;
		}
	}

	/**
	 * Whether the stored password opens the attached (encrypted) bundle.
	 */
	public boolean isMatchedPassword(Long protectionPasswordId) throws MaintenanceServiceException {
		File bundle = requireAttached();
		try {
			// A wrong password gives false rather than an exception; a failing credential lookup
			// is wrapped.
			return ExportBundleFormat.matchesPassword(bundle, credentialService.get(protectionPasswordId).getPassword());
		} catch (Throwable t) {
			throw new MaintenanceServiceException(t);
		}
	}

	/**
	 * Starts importing the attached bundle in the background. isMigration and resetCustomState
	 * are recorded in the log; the migrations decide from the bundle what to take.
	 */
	public void startImport(boolean isMigration, boolean resetCustomState, @N Long protectionPasswordId) throws MaintenanceServiceException {
		File bundle;
		synchronized (lock) {
			// Taken under the same lock as the state change, so attach and dismiss cannot swap the
			// file in between; requireAttached locks again, which a Java monitor allows on the
			// same thread.
			bundle = requireAttached();
			if (state.getState() == ImportState.STATE.RUNNING) {
				throw new MaintenanceServiceException(Lang.get("services.maintenance.import.already.running"));
			}
			// Keeps the original name and encryption flag from the attach, and clears the reason
			// of an earlier failed attempt.
			state.setState(ImportState.STATE.RUNNING).setFailureReason(null);
		}
		// Falls back to the stored file's name when no original name was given.
		String name = state.getOriginalName() == null ? bundle.getName() : state.getOriginalName();
		alerter.l7info("services.maintenance.import.start", name, isMigration, resetCustomState);
		// The lambda captures the file chosen under the lock.
		taskExecutorService.queue(Lang.get("services.maintenance.import.task.name"), BasicAccountInfo.createMasterSystem(), factory -> runImport(bundle, name, protectionPasswordId));
	}

	private void runImport(File bundle, String name, @N Long protectionPasswordId) {
		File zipFile = bundle;
		boolean decrypted = false;
		try {
			// Encryption is decided from the file itself again at run time.
			if (ExportBundleFormat.isEncrypted(bundle)) {
				if (protectionPasswordId == null) {
					throw new MaintenanceServiceException(Lang.get("services.maintenance.import.password.required"));
				}
				// The plain zip goes beside the bundle, for example import-bundle.bin.zip, and is
				// deleted in the outer finally.
				zipFile = new File(bundle.getParentFile(), bundle.getName() + ".zip");
				ExportBundleFormat.decrypt(bundle, zipFile, credentialService.get(protectionPasswordId).getPassword());
				decrypted = true;
			}
			// Same order as the export: sorted by module name.
			List<AbstractProductMigration> migrations = new ArrayList<>(applicationContext.getBeansOfType(AbstractProductMigration.class).values());
			migrations.sort(Comparator.comparing(AbstractProductMigration::getModuleName));
			try (ZipFile zip = new ZipFile(zipFile)) {
				ExportBundleMetadata metadata = ExportBundleFormat.readMetadata(zip);
				// Every migration validates before any imports, so one rejection stops the import
				// before maintenance mode and before any data changes.
				for (AbstractProductMigration migration : migrations) {
					migration.validate(zip, metadata);
				}
				// Entered only after validation passes, and left in the finally below whatever
				// happens.
				MaintenanceWatchdog.enterMaintenanceMode(Lang.getEnglish("services.maintenance.import.task.name"));
				// Saved before the switch, so the catch below can put it back.
				String previousKey = new UserdataSettingsServiceImpl().getValue(DatabaseManagementService.SETTING_ENCRYPTION_KEY);
				try {
					// the bundle's encrypted values are read with the key they were written with
					ZipEntry key = zip.getEntry(ExportBundleFormat.ENCRYPTION_KEY_ENTRY);
					// A bundle without the key entry keeps the current key.
					if (key != null) {
						try (InputStream in = zip.getInputStream(key)) {
							new UserdataSettingsServiceImpl().setValue(DatabaseManagementService.SETTING_ENCRYPTION_KEY, new String(in.readAllBytes(), StandardCharsets.UTF_8));
						}
						CommonUtils.setupDatabaseEncryptionPassword();
					}
					for (AbstractProductMigration migration : migrations) {
						alerter.l7info("services.maintenance.import.module", migration.getModuleName());
						migration.importFrom(zip, metadata);
					}
				} catch (Throwable t) {
					// a failed import leaves the data the previous key was written with
					new UserdataSettingsServiceImpl().setValue(DatabaseManagementService.SETTING_ENCRYPTION_KEY, previousKey);
					CommonUtils.setupDatabaseEncryptionPassword();
					// Rethrown so the outer catch marks FAILED and sends the failure event.
					throw t;
				} finally {
					MaintenanceWatchdog.exitMaintenanceMode();
				}
			}
			// Reached only when every migration's import returned without throwing.
			synchronized (lock) {
				state.setState(ImportState.STATE.SUCCEEDED);
			}
			alerter.eventInfo(EventConstants.SOURCE.MAINTENANCE, new BundleImportFinishedEvent(name, true, null));
		} catch (Throwable t) {
			alerter.error(t);
			synchronized (lock) {
				// The attached file stays, so the import can be started again or dismissed.
				state.setState(ImportState.STATE.FAILED).setFailureReason(String.valueOf(t.getMessage()));
			}
			alerter.eventError(EventConstants.SOURCE.MAINTENANCE, new BundleImportFinishedEvent(name, false, t.getMessage()));
		} finally {
			// Only the decrypted copy is deleted; the attached bundle is kept.
			if (decrypted) {
				FileUtils.deleteQuietly(zipFile);
			}
		}
	}

	/**
	 * Forgets the attached bundle (not while an import runs).
	 */
	public void dismissImport() throws MaintenanceServiceException {
		synchronized (lock) {
			if (state.getState() == ImportState.STATE.RUNNING) {
				throw new MaintenanceServiceException(Lang.get("services.maintenance.import.already.running"));
			}
			if (attached != null) {
				FileUtils.deleteQuietly(attached);
				attached = null;
			}
			state = new ImportState();
		}
	}

	private File requireAttached() throws MaintenanceServiceException {
		synchronized (lock) {
			// A file removed from disk counts as nothing attached.
			if (attached == null || !attached.isFile()) {
				throw new MaintenanceServiceException(Lang.get("services.maintenance.import.no.bundle"));
			}
			return attached;
		}
	}
}
