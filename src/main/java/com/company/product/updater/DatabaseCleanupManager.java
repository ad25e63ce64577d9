/*
 * Shrinks a tenant's embedded H2 database file once it grows past a fixed size. It dumps the
 * database to an SQL script, shuts it down, moves the file aside as a backup, and then imports the
 * script into a fresh file. A backup left behind by an earlier run is put back before the size is
 * measured. On failure the backup is restored, a static flag records the failure, and the error is
 * rethrown as DatabaseManagementServiceException.
 */
package com.company.product.updater;

import com.company.product.services.i18n.Lang;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.util.logging.SimpleLogger;
import com.company.product.updater.database.DatabaseConfiguration;
import com.company.product.updater.database.DatabaseManagementService;
import com.company.product.updater.database.DatabaseManagementServiceException;
import com.company.product.utils.RenderingUtils;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;

import org.apache.commons.io.FileUtils;
import org.h2.tools.RunScript;
import org.h2.tools.Script;

public class DatabaseCleanupManager {
    /**
     * 2147483648 is 2^31 bytes (2 GiB); a file exactly this size is still skipped, because the
     * check is "less than or equal".
     */
    private static final long DATABASE_CLEANUP_SIZE = 2147483648L;
    /**
     * Appended directly to the absolute database path, so the dump sits next to the database file
     * as "<path>(cleanup.dump.sql)".
     */
    private static final String DATABASE_DUMPING_SQL_FILE = "(cleanup.dump.sql)";
    private static final String BACKUP_FILE_EXTENSION = "(cleanup.backup)";
    /**
     * Static, so it is shared by every instance and readable without one; the shown code only ever
     * sets it to true.
     */
    private static volatile boolean isCleanupDatabaseFailed = false;
    private final DatabaseManagementService databaseManagementService;
    private final SimpleLogger logger;

    public DatabaseCleanupManager(DatabaseManagementService databaseManagementService, SimpleLogger logger) {
        this.databaseManagementService = databaseManagementService;
        this.logger = logger;
    }

    public void run(String tid) throws DatabaseManagementServiceException {
        DatabaseConfiguration dc = databaseManagementService
            .getConfigurationFor(tid, MultitenancyInfoService.isMasterTenant(tid));

        if (!dc.isEmbedded()) {
            return;
        }

        boolean shouldRestore = false;
        boolean keepBackup = false;
        File file = dc.getH2DatabaseFile();
        String filePath = file.getAbsolutePath();
        String backupFilePath = buildBackupFilePath(dc);
        String sqlDumpFilePath = buildSqlDumpFilePath(dc);

        // Puts back a backup left by an interrupted earlier cleanup, so the size check below
        // measures the real database and not a fresh import.
        restoreDatabaseFromBackup(dc);
        long totalSize = file.length();

        if (totalSize <= DATABASE_CLEANUP_SIZE) {
            logMessage("updater.cleanup.db.skipped", RenderingUtils.prettyBytes(DATABASE_CLEANUP_SIZE), tid);
            return;
        }

        try {
            logMessage("updater.cleanup.db.start", tid, RenderingUtils.prettyBytes(totalSize), filePath, backupFilePath, sqlDumpFilePath);
            logMessage("updater.cleanup.db.dump");

            // The empty option strings make Script write the whole database as SQL to the dump
            // path.
            try (Connection connection = DriverManager.getConnection(dc.getUrl(), dc.getUser(), dc.getPassword())) {
                Script.process(connection, sqlDumpFilePath, "", "");
            }

            logMessage("updater.cleanup.db.close");

            // SHUTDOWN closes the embedded database, so the file is released before it is moved.
            try (Connection connection = DriverManager.getConnection(dc.getUrl(), dc.getUser(), dc.getPassword())) {
                Statement statement = connection.createStatement();
                statement.execute("SHUTDOWN");
            }

            logMessage("updater.cleanup.db.move");
            FileUtils.moveFile(new File(filePath), new File(backupFilePath));
            // Set only after the move succeeds; if a failure happens earlier, the original file is
            // still in place and needs no restore.
            shouldRestore = true;

            logMessage("updater.cleanup.db.import");

            // With H2's default settings, connecting to the same URL after the move creates a new
            // empty database, which the script then fills.
            try (Connection connection = DriverManager.getConnection(dc.getUrl(), dc.getUser(), dc.getPassword());
                 FileReader fileReader = new FileReader(sqlDumpFilePath)) {

                RunScript.execute(connection, fileReader);
            }
        } catch (Exception e) {
            logMessage("updater.cleanup.db.failed");
            isCleanupDatabaseFailed = true;

            if (shouldRestore) {
                restoreDatabaseFromBackup(dc);
                // If the restore could not move the backup back, the backup still exists and is
                // kept.
                keepBackup = new File(backupFilePath).exists();
            }

            logMessage("updater.cleanup.db.recovery");
            throw new DatabaseManagementServiceException(e);
        } finally {
            logMessage("updater.cleanup.db.done", tid);

            // Runs on both success and failure; the backup is kept only if it could not be put back.
            FileUtils.deleteQuietly(new File(sqlDumpFilePath));
            if (!keepBackup) {
                FileUtils.deleteQuietly(new File(backupFilePath));
            }
        }
    }

    /**
     * Read through ProductUpdater.isCleanupDatabaseFailed.
     */
    public static boolean isCleanupDatabaseFailed() {
        return isCleanupDatabaseFailed;
    }

    private void logMessage(String key, Object... arguments) {
        logger.log(Lang.get(key, arguments));
    }

    /**
     * The backup is moved back only if the current database file is gone after deletion. A failed move
     * is only printed.
     */
    private void restoreDatabaseFromBackup(DatabaseConfiguration dc) {
        File file = dc.getH2DatabaseFile();
        String filePath = file.getAbsolutePath();
        File backupFile = new File(buildBackupFilePath(dc));

        if (backupFile.exists()) {
            try {
                boolean success = FileUtils.deleteQuietly(new File(filePath));

                // deleteQuietly returns false when the file is already absent, so the existence
                // check lets the move go ahead in that case too.
                if (success || !new File(filePath).exists()) {
                    FileUtils.moveFile(backupFile, new File(filePath));
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private String buildBackupFilePath(DatabaseConfiguration dc) {
        File file = dc.getH2DatabaseFile();
        String filePath = file.getAbsolutePath();
        return filePath + BACKUP_FILE_EXTENSION;
    }

    private String buildSqlDumpFilePath(DatabaseConfiguration dc) {
        File file = dc.getH2DatabaseFile();
        String filePath = file.getAbsolutePath();
        return filePath + DATABASE_DUMPING_SQL_FILE;
    }
}
