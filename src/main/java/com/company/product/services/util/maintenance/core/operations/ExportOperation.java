/*
 * Drives exports through a lock-guarded ExportState and one remembered download bundle. Both
 * public entry points call start to claim RUNNING, then export collects data from the migrations
 * in module-name order. It writes the metadata, the encryption key and each migration's entries
 * into a zip, optionally encrypts it, and records success. Any throwable goes through fail into
 * FAILED. Progress is 10 after collection, 10 to 90 while migrations write, and 100 at the end.
 */
package com.company.product.services.util.maintenance.core.operations;

import com.company.product.constants.CommonConstants;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.credential.core.services.CredentialService;
import com.company.product.services.i18n.Lang;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.settings.core.SettingsService;
import com.company.product.services.settings.core.UserdataSettingsServiceImpl;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.maintenance.core.MaintenanceServiceException;
import com.company.product.services.util.maintenance.core.call.CreateExportBundleRequest;
import com.company.product.services.util.maintenance.core.call.EstimateExportBundleResponse;
import com.company.product.services.util.maintenance.core.interfaces.AbstractProductMigration;
import com.company.product.services.util.maintenance.core.interfaces.MigrationCallState;
import com.company.product.services.util.maintenance.core.model.ExportBundleMetadata;
import com.company.product.services.util.maintenance.core.model.ExportState;
import com.company.product.services.util.storage.core.StorageFolderService;
import com.company.product.services.util.task.TaskExecutorService;
import com.company.product.services.util.version.VersionService;
import com.company.product.updater.database.DatabaseManagementService;
import com.company.product.utils.serialization.SerializationUtils;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.hibernate.SessionFactory;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Component;

/**
 * Makes configuration export bundles: a zip with the bundle metadata and what every product
 * migration (database, branding, ...) writes, optionally encrypted with a stored password. One
 * export runs at a time; the latest bundle made for download is kept in the "export-data" folder
 * until dismissed.
 */
@Component
public class ExportOperation {

	public static final String EXPORT_FOLDER = "export-data";

	@Autowired
	private ApplicationContext applicationContext;

	@Autowired
	private StorageFolderService storageFolderService;

	@Autowired
	private TaskExecutorService taskExecutorService;

	@Autowired
	private CredentialService credentialService;

	@Autowired
	private GenericResolver gr;

	@Autowired
	@Qualifier("sessionFactory")
	private SessionFactory sessionFactory;

	@Autowired
	private MultitenancyInfoService multitenancyInfoService;

	@Autowired
	@Qualifier("SettingsService")
	private SettingsService settingsService;

	@Autowired
	@Qualifier("AlerterMain")
	private Alerter alerter;

	/**
	 * Guards state and exportBundle; each access to either goes through it, including the ones
	 * from the background task.
	 */
	private final Object lock = new Object();
	/**
	 * Replaced on start and delete, changed in place by progress, fail and success.
	 */
	private ExportState state = new ExportState();
	@N
	private File exportBundle;

	public ExportState getExportState() {
		synchronized (lock) {
			// A copy, so callers see a consistent snapshot and cannot change the live object.
			return state.copy();
		}
	}

	private List<AbstractProductMigration> migrations() {
		// Every AbstractProductMigration bean in the context; sorting by module name fixes one
		// order for collecting and writing, the same order the import uses.
		List<AbstractProductMigration> list = new ArrayList<>(applicationContext.getBeansOfType(AbstractProductMigration.class).values());
		list.sort(Comparator.comparing(AbstractProductMigration::getModuleName));
		return list;
	}

	public EstimateExportBundleResponse estimateExportBundle() throws MaintenanceServiceException {
		try {
			BigInteger size = BigInteger.ZERO;
			for (AbstractProductMigration migration : migrations()) {
				size = size.add(migration.estimateSize());
			}
			long free = storageFolderService.getFolder(EXPORT_FOLDER).getUsableSpace();
			// The bundle is reported as fitting only when the estimate is strictly below the
			// usable space.
			return new EstimateExportBundleResponse(size, free, size.compareTo(BigInteger.valueOf(free)) < 0);
		} catch (Throwable t) {
			throw new MaintenanceServiceException(t);
		}
	}

	/**
	 * Makes a bundle: in the caller's thread (returning the file), or in the background (returning
	 * null; the state tells the outcome).
	 */
	@N
	public File createExportBundle(CreateExportBundleRequest request) throws MaintenanceServiceException {
		// Claims RUNNING before choosing the thread, so a second request fails here even while the
		// first is still queued.
		start();
		if (request.isAsync()) {
			// Runs as the master system account; finish records any failure in the state, and the
			// caller learns the outcome only by polling.
			taskExecutorService.queue(Lang.get("services.maintenance.export.task.name"), BasicAccountInfo.createMasterSystem(), factory -> finish(request));
			return null;
		}
		try {
			return export(request);
		} catch (Throwable t) {
			fail(t);
			// Keeps a MaintenanceServiceException as it is and wraps anything else.
			throw t instanceof MaintenanceServiceException m ? m : new MaintenanceServiceException(t);
		}
	}

	/**
	 * Makes a bundle in the caller's thread; failures are recorded in the state and give null.
	 */
	@N
	public File runExport(CreateExportBundleRequest request) {
		try {
			start();
		} catch (MaintenanceServiceException e) {
			alerter.error(e);
			return null;
		}
		return finish(request);
	}

	@N
	private File finish(CreateExportBundleRequest request) {
		try {
			return export(request);
		} catch (Throwable t) {
			fail(t);
			return null;
		}
	}

	private void start() throws MaintenanceServiceException {
		synchronized (lock) {
			// Any other state, FAILED and SUCCEEDED included, may start over; the fresh state
			// drops the earlier file name, size and reason.
			if (state.getState() == ExportState.STATE.RUNNING) {
				throw new MaintenanceServiceException(Lang.get("services.maintenance.export.already.running"));
			}
			state = new ExportState().setState(ExportState.STATE.RUNNING);
		}
	}

	private void fail(Throwable t) {
		alerter.error(t);
		synchronized (lock) {
			// String.valueOf turns a null message into the text "null", so the reason is never
			// null after a failure.
			state.setState(ExportState.STATE.FAILED).setFailureReason(String.valueOf(t.getMessage()));
		}
	}

	/**
	 * The state changes under the lock, but the listener is called outside it, so a slow listener
	 * does not hold up state readers.
	 */
	private void progress(@N ProgressListener listener, int value) {
		synchronized (lock) {
			state.setProgress(value);
		}
		if (listener != null) {
			listener.report(value);
		}
	}

	private File export(CreateExportBundleRequest request) throws Exception {
		ProgressListener listener = request.getProgressListener();
		List<AbstractProductMigration> migrations = migrations();
		String dialect = new UserdataSettingsServiceImpl().getValue("database.dialect");
		// Same rule as the metadata's database type: an empty dialect, or one containing h2, means
		// the embedded database.
		if (StringUtils.isEmpty(dialect) || dialect.toLowerCase().contains("h2")) {
			// the embedded database keeps recent changes in memory for a moment: written to its file now, the bundle's copy of the file holds them
			gr.writeInNew(() -> sessionFactory.getCurrentSession().createNativeQuery("CHECKPOINT SYNC").executeUpdate());
		}
		Map<AbstractProductMigration, MigrationCallState> states = new LinkedHashMap<>();
		for (AbstractProductMigration migration : migrations) {
			// Every migration gathers its data before any writing starts; the LinkedHashMap keeps
			// the sorted order for the write loop.
			states.put(migration, migration.collectExportData());
		}
		progress(listener, 10);

		File folder = storageFolderService.getFolder(EXPORT_FOLDER);
		// The client's offset in milliseconds names the file in the user's local time, for example
		// 3600000 gives +01:00; without an offset, UTC is used.
		DateTimeZone zone = request.getClientTimeOffsetToUtc() == null ? DateTimeZone.UTC : DateTimeZone.forOffsetMillis(request.getClientTimeOffsetToUtc().intValue());
		String stamp = "export-bundle-" + DateTimeFormat.forPattern("yyyy-MM-dd-HHmmss").print(DateTime.now(zone));
		String baseName = stamp;
		// a second bundle made within the same second gets its own name instead of replacing the first
		for (int n = 2; new File(folder, baseName + ".zip").exists() || new File(folder, baseName + ".bundle").exists(); n++) {
			// With stamp S taken, the loop tries S-2, S-3 and so on until neither a .zip nor a
			// .bundle of that name exists, so plain and encrypted names cannot clash.
			baseName = stamp + "-" + n;
		}
		File zip = new File(folder, baseName + ".zip");
		ExportBundleMetadata metadata = createMetadata();

		// Resources close in reverse order, so the ZipOutputStream finishes the zip before the
		// file stream closes.
		try (OutputStream out = Files.newOutputStream(zip.toPath()); ZipOutputStream zos = new ZipOutputStream(out)) {
			zos.putNextEntry(new ZipEntry(ExportBundleFormat.METADATA_ENTRY));
			zos.write(SerializationUtils.getSharedGsonInstance().toJson(metadata, ExportBundleMetadata.class).getBytes(StandardCharsets.UTF_8));
			zos.closeEntry();
			zos.putNextEntry(new ZipEntry(ExportBundleFormat.ENCRYPTION_KEY_ENTRY));
			// Written as UTF-8 text exactly as the userdata settings hold it; the import reads it
			// back the same way.
			zos.write(new UserdataSettingsServiceImpl().getValue(DatabaseManagementService.SETTING_ENCRYPTION_KEY).getBytes(StandardCharsets.UTF_8));
			zos.closeEntry();
			int done = 0;
			for (Map.Entry<AbstractProductMigration, MigrationCallState> entry : states.entrySet()) {
				alerter.l7info("services.maintenance.export.module", entry.getKey().getModuleName());
				entry.getKey().exportTo(zos, entry.getValue());
				done++;
				// Integer math from 10 to 90: with 4 migrations the steps are 30, 50, 70 and 90;
				// Math.max only keeps the divisor from being zero.
				progress(listener, 10 + 80 * done / Math.max(1, states.size()));
			}
		}

		File result = zip;
		if (request.getProtectionPasswordId() != null) {
			// The password comes from the stored credential; the plain zip is removed once the
			// .bundle is written, leaving one file.
			String password = credentialService.get(request.getProtectionPasswordId()).getPassword();
			File encrypted = new File(folder, baseName + ".bundle");
			ExportBundleFormat.encrypt(zip, encrypted, password);
			FileUtils.deleteQuietly(zip);
			result = encrypted;
		}
		progress(listener, 100);

		synchronized (lock) {
			if (request.getTarget() == CreateExportBundleRequest.TARGET.DOWNLOAD) {
				// Only download bundles are remembered; the previous one is deleted unless it is
				// the same file, so only the latest download bundle is kept.
				if (exportBundle != null && !exportBundle.equals(result)) {
					FileUtils.deleteQuietly(exportBundle);
				}
				exportBundle = result;
			}
			// SUCCEEDED is recorded for every target, with the size of the final, possibly
			// encrypted, file.
			state.setState(ExportState.STATE.SUCCEEDED).setFileName(result.getName()).setSize(result.length());
		}
		alerter.l7info("services.maintenance.export.done", result.getAbsolutePath(), result.length());
		return result;
	}

	private ExportBundleMetadata createMetadata() throws IOException {
		// Enabled tenants including the master; when there are none, the current tenant id is
		// used, so the list is never empty.
		List<String> tenants = new ArrayList<>(multitenancyInfoService.getEnabledLocalTenantsWithMaster().keySet());
		if (tenants.isEmpty()) {
			tenants.add(MultitenancyInfoService.getTenantIdentifierEvenIfEmpty());
		}
		String dialect = new UserdataSettingsServiceImpl().getValue("database.dialect");
		return new ExportBundleMetadata().setUuid(UUID.randomUUID().toString())
				.setCreated(DateTime.now())
				.setFormatVersion(ExportBundleFormat.FORMAT_VERSION)
				.setDeploymentUuid(settingsService.getValue("system.product.instance.uuid"))
				.setMtEnabled(MultitenancyInfoService.isMultitenancyModeEnabled())
				.setProductVersion(VersionService.getProductVersion())
				.setCurrentTenant(MultitenancyInfoService.getTenantIdentifierEvenIfEmpty())
				.setTenantsPresent(tenants)
				.setDatabaseType((StringUtils.isEmpty(dialect) || dialect.toLowerCase().contains("h2") ? CommonConstants.DATABASE_TYPE.INTERNAL : CommonConstants.DATABASE_TYPE.POSTGRESQL).name());
	}

	/**
	 * Deletes the bundle kept for download.
	 */
	public void deleteExportBundle() throws MaintenanceServiceException {
		synchronized (lock) {
			if (state.getState() == ExportState.STATE.RUNNING) {
				throw new MaintenanceServiceException(Lang.get("services.maintenance.export.already.running"));
			}
			if (exportBundle != null) {
				FileUtils.deleteQuietly(exportBundle);
				exportBundle = null;
			}
			// Back to IDLE, which also clears a failure reason.
			state = new ExportState();
		}
	}

	/**
	 * The bundle kept for download.
	 */
	public File getExportBundle() throws MaintenanceServiceException {
		synchronized (lock) {
			// A remembered file that no longer exists on disk counts as no bundle.
			if (exportBundle == null || !exportBundle.isFile()) {
				throw new MaintenanceServiceException(Lang.get("services.maintenance.export.no.bundle"));
			}
			return exportBundle;
		}
	}
}
