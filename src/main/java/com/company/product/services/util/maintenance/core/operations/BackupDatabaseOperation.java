/*
 * Runs one backup pass. It reads the dialect from the userdata settings and stops for a non-H2
 * database. Otherwise it has H2 write a timestamped zip through a native query in a new write
 * transaction, then prunes older backup zips by name order. Every failure leaves as a
 * MaintenanceServiceException.
 */
package com.company.product.services.util.maintenance.core.operations;

import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.settings.core.UserdataSettingsServiceImpl;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.maintenance.core.MaintenanceServiceException;
import com.company.product.services.util.storage.core.StorageFolderService;

import java.io.File;
import java.util.Arrays;
import java.util.Comparator;

import org.apache.commons.lang3.StringUtils;
import org.hibernate.SessionFactory;
import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Backs the embedded (H2) database of the current tenant up into the "backup-data" folder (H2's
 * BACKUP TO, a consistent zip taken while the product runs) and keeps the latest KEEP backups.
 * An external database is backed up by its own administrators, so nothing is done then.
 */
@Component
public class BackupDatabaseOperation {

	public static final int KEEP = 3;
	public static final String PREFIX = "database-backup-";

	@Autowired
	private GenericResolver gr;

	@Autowired
	@Qualifier("sessionFactory")
	private SessionFactory sessionFactory;

	@Autowired
	private StorageFolderService storageFolderService;

	@Autowired
	@Qualifier("AlerterMain")
	private Alerter alerter;

	public void run() throws MaintenanceServiceException {
		try {
			String dialect = new UserdataSettingsServiceImpl().getValue("database.dialect");
			// An empty or null dialect counts as the embedded database; only a named dialect
			// without "h2" in it returns early.
			if (StringUtils.isNotEmpty(dialect) && !dialect.toLowerCase().contains("h2")) {
				return;
			}
			File folder = storageFolderService.getFolder("backup-data");
			// The pattern puts the most significant field first, so name order equals time order,
			// which the pruning below relies on.
			File target = new File(folder, PREFIX + DateTimeFormat.forPattern("yyyyMMdd-HHmmss").print(DateTime.now()) + ".zip");
			String path = target.getAbsolutePath();
			alerter.l7info("services.maintenance.database.backup.start", path);
			// The path is bound as a parameter rather than spliced into the SQL, and writeInNew
			// gives the statement its own transaction.
			gr.writeInNew(() -> sessionFactory.getCurrentSession().createNativeQuery("BACKUP TO :file").setParameter("file", path).executeUpdate());
			File[] backups = folder.listFiles((dir, name) -> name.startsWith(PREFIX) && name.endsWith(".zip"));
			if (backups != null && backups.length > KEEP) {
				// Newest first by name, so indices 0 to KEEP-1 survive; with 5 backups and KEEP 3,
				// indices 3 and 4 are deleted, and the new backup is among the survivors.
				Arrays.sort(backups, Comparator.comparing(File::getName).reversed());
				for (int i = KEEP; i < backups.length; i++) {
					// A failed delete is only logged; the backup still counts as done.
					if (!backups[i].delete()) {
						alerter.l7warn("services.maintenance.database.backup.cannot.delete", backups[i].getAbsolutePath());
					}
				}
			}
			alerter.l7info("services.maintenance.database.backup.done", path, target.length());
		} catch (MaintenanceServiceException e) {
			// Rethrown as it is, so the catch-all below does not wrap it a second time.
			throw e;
		} catch (Throwable t) {
			throw new MaintenanceServiceException(t);
		}
	}
}
