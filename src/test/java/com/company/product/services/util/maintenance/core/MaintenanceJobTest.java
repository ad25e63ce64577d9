package com.company.product.services.util.maintenance.core;

import static com.company.product.services.util.schedule.core.PlatformBackgroundServicesTest.runNow;
import static com.company.product.services.util.schedule.core.PlatformBackgroundServicesTest.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.company.product.bootstrap.ProgramInside;
import com.company.product.bootstrap.RunningProgram;
import com.company.product.constants.CommonConstants;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.dao.Restriction;
import com.company.product.services.credential.core.model.Credential;
import com.company.product.services.event.core.EventService;
import com.company.product.services.event.core.model.Event;
import com.company.product.services.i18n.Lang;
import com.company.product.services.settings.core.SettingsService;
import com.company.product.services.settings.core.UserdataSettingsServiceImpl;
import com.company.product.services.util.maintenance.core.call.CreateExportBundleRequest;
import com.company.product.services.util.maintenance.core.events.EventError196;
import com.company.product.services.util.maintenance.core.events.EventError239;
import com.company.product.services.util.maintenance.core.model.ExportState;
import com.company.product.services.util.maintenance.core.model.ImportState;
import com.company.product.services.util.maintenance.core.operations.BackupDatabaseOperation;
import com.company.product.services.util.schedule.model.ScheduleMetadata;
import com.company.product.services.util.storage.core.StorageFolderService;
import com.company.product.updater.database.DatabaseManagementService;
import com.company.product.utils.CommonUtils;
import com.company.product.utils.Utils;
import com.company.product.utils.hibernate.encryption.EncryptedString;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.apache.commons.codec.binary.Base64;
import org.hibernate.SessionFactory;
import org.joda.time.DateTime;
import org.junit.jupiter.api.Test;

/**
 * A configuration bundle exported (in the background for download, and protected by a stored password), the passwords forgotten (also from the console), the
 * plain bundle imported back and the password restored from it; a protected bundle opens only with its password.
 * The hourly tasks: the embedded database backed up inside its night window, the free-space and JVM-memory alarms
 * raised below their thresholds and dismissed above them, a free-space alarm dismissed today not raised again.
 */
class MaintenanceJobTest {

    @Test
    void exportForgetPasswordsAndImportBack() throws Exception {
        MaintenanceService maintenance = ProgramInside.bean(MaintenanceService.class);
        GenericResolver gr = ProgramInside.bean(GenericResolver.class);
        String suffix = "-80-" + System.nanoTime();
        Credential account = credential(gr, "account" + suffix, "account-secret");
        Credential key = credential(gr, "bundle-key" + suffix, "bundle-secret");

        assertTrue(ProgramInside.system(maintenance::estimateExportBundle).getEstimatedSize().signum() > 0);
        // made in the background and kept for download, as the console asks for it
        assertNull(ProgramInside.system(() -> maintenance.createExportBundle(new CreateExportBundleRequest().setAsync(true))));
        ExportState exported = waitFor(() -> {
            ExportState s = maintenance.getExportState();
            return s.getState() == ExportState.STATE.RUNNING ? null : s;
        }, 60);
        assertEquals(ExportState.STATE.SUCCEEDED, exported.getState(), exported.getFailureReason());
        File plain = ProgramInside.system(maintenance::getExportBundle);
        assertEquals(plain.getName(), exported.getFileName());
        File encrypted = ProgramInside.system(() -> maintenance.createExportBundle(
                new CreateExportBundleRequest().setTarget(CreateExportBundleRequest.TARGET.FILE).setProtectionPasswordId(key.getId())));
        assertTrue(plain.getName().endsWith(".zip") && encrypted.getName().endsWith(".bundle"), plain + " " + encrypted);
        assertFalse(maintenance.isExportBundleEncrypted(plain));

        // a protected bundle: attached, it opens with its password only
        ProgramInside.system(() -> maintenance.attachToImport(copy(encrypted), "protected.bundle"));
        assertTrue(maintenance.getImportState().isEncrypted());
        assertTrue(ProgramInside.system(() -> maintenance.isMatchedPassword(key.getId())));
        assertFalse(ProgramInside.system(() -> maintenance.isMatchedPassword(account.getId())));

        ProgramInside.system(() -> {
            maintenance.forgetAllPasswords();
            return null;
        });
        assertNull(password(gr, account));

        ImportState state = importCopy(maintenance, plain, "plain.zip");
        assertEquals(ImportState.STATE.SUCCEEDED, state.getState(), state.getFailureReason());
        assertEquals("account-secret", waitFor(() -> password(gr, account), 30));
        assertFalse(MaintenanceWatchdog.isInMaintenanceMode());
        ProgramInside.system(() -> {
            maintenance.dismissExport();
            return null;
        });
        assertFalse(plain.exists());
        assertTrue(encrypted.delete());
        assertThrows(MaintenanceServiceException.class, () -> ProgramInside.system(maintenance::getExportBundle));
    }

    /**
     * From the console: forgetting the passwords erases the stored credentials' secrets (a password, a private key and
     * its key password); the credentials stay.
     */
    @Test
    void consoleForgetsPasswordsAndKeepsTheCredentials() throws Exception {
        GenericResolver gr = ProgramInside.bean(GenericResolver.class);
        Credential account = credential(gr, "forget-80-" + System.nanoTime(), "forgotten-secret");
        Credential key = ProgramInside.system(() -> gr.saveInNew(new Credential().setName("forget-key-" + System.nanoTime())
                .setType(CommonConstants.CREDENTIAL_TYPE.PRIVATE_KEY).setUsername("root").setPrivateKey("-----BEGIN OPENSSH PRIVATE KEY-----")
                .setKeyPassword("key-secret")));
        assertTrue(RunningProgram.inside().rpc("MaintenanceManagement", "forgetAllPasswords").contains("\"result\":null"));
        assertNull(password(gr, account));
        assertEquals("null null null", ProgramInside.system(() -> gr.readAndReturnInNew(new com.company.product.services.core.closure.ExecuteAndReturnClosure() {
            @Override
            @SuppressWarnings("unchecked")
            public <T> T execute() {
                Credential stored = gr.get(Credential.class, key.getId());
                return (T) (stored.getPassword() + " " + stored.getPrivateKey() + " " + stored.getKeyPassword());
            }
        })));
        assertEquals(account.getName(), ProgramInside.system(() -> gr.readAndReturnInNew(new com.company.product.services.core.closure.ExecuteAndReturnClosure() {
            @Override
            @SuppressWarnings("unchecked")
            public <T> T execute() {
                return (T) gr.get(Credential.class, account.getId()).getName();
            }
        })));
    }

    /**
     * This installation stands for another one while the bundle is imported: it has a key of its own, and the import
     * leaves it with the bundle's, so the bundle's encrypted values (passwords, users' password hashes) read.
     */
    @Test
    void bundleImportedIntoAnotherInstallationBringsItsKey() throws Exception {
        MaintenanceService maintenance = ProgramInside.bean(MaintenanceService.class);
        GenericResolver gr = ProgramInside.bean(GenericResolver.class);
        Credential account = credential(gr, "source-80-" + System.nanoTime(), "source-secret");
        File bundle = ProgramInside.system(() -> maintenance.createExportBundle(new CreateExportBundleRequest()
                .setTarget(CreateExportBundleRequest.TARGET.FILE)));
        UserdataSettingsServiceImpl settings = new UserdataSettingsServiceImpl();
        String key = settings.getValue(DatabaseManagementService.SETTING_ENCRYPTION_KEY);
        try {
            settings.setValue(DatabaseManagementService.SETTING_ENCRYPTION_KEY, Base64.encodeBase64String(("other-" + System.nanoTime()).getBytes()));
            CommonUtils.setupDatabaseEncryptionPassword();
            ImportState state = importCopy(maintenance, bundle, "other.zip");
            assertEquals(ImportState.STATE.SUCCEEDED, state.getState(), state.getFailureReason());
            assertEquals(key, settings.getValue(DatabaseManagementService.SETTING_ENCRYPTION_KEY));
            // read from the tables, not from the entity cache
            assertEquals(List.of("source-secret"), column(gr, "SELECT Password FROM Credentials WHERE Id = " + account.getId()));
            column(gr, "SELECT Password FROM Users WHERE Password IS NOT NULL");
        } finally {
            settings.setValue(DatabaseManagementService.SETTING_ENCRYPTION_KEY, key);
            CommonUtils.setupDatabaseEncryptionPassword();
            ProgramInside.system(() -> {
                maintenance.dismissImport();
                return null;
            });
            assertTrue(bundle.delete());
        }
    }

    /** A bundle whose branding part cannot be written fails to import and leaves the installation its own key. */
    @Test
    void failedImportKeepsTheInstallationKey() throws Exception {
        MaintenanceService maintenance = ProgramInside.bean(MaintenanceService.class);
        File bundle = ProgramInside.system(() -> maintenance.createExportBundle(new CreateExportBundleRequest()
                .setTarget(CreateExportBundleRequest.TARGET.FILE)));
        File broken = new File(bundle.getParentFile(), "broken-64-" + System.nanoTime() + ".zip");
        try (ZipFile in = new ZipFile(bundle); ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(broken.toPath()))) {
            for (ZipEntry e : Collections.list(in.entries())) {
                out.putNextEntry(new ZipEntry(e.getName()));
                in.getInputStream(e).transferTo(out);
            }
            // a file, then a file inside a folder of the same name
            for (String name : List.of("branding-settings/0/logo", "branding-settings/0/logo/small.png")) {
                out.putNextEntry(new ZipEntry(name));
                out.write(1);
            }
        }
        UserdataSettingsServiceImpl settings = new UserdataSettingsServiceImpl();
        String key = settings.getValue(DatabaseManagementService.SETTING_ENCRYPTION_KEY);
        String own = Base64.encodeBase64String(("own-" + System.nanoTime()).getBytes());
        try {
            settings.setValue(DatabaseManagementService.SETTING_ENCRYPTION_KEY, own);
            CommonUtils.setupDatabaseEncryptionPassword();
            assertEquals(ImportState.STATE.FAILED, importCopy(maintenance, broken, "broken.zip").getState());
            assertEquals(own, settings.getValue(DatabaseManagementService.SETTING_ENCRYPTION_KEY));
        } finally {
            settings.setValue(DatabaseManagementService.SETTING_ENCRYPTION_KEY, key);
            CommonUtils.setupDatabaseEncryptionPassword();
            ProgramInside.system(() -> {
                maintenance.dismissImport();
                return null;
            });
            assertTrue(bundle.delete() && broken.delete());
        }
    }

    /**
     * A task of the program still reading the database while a bundle is imported does not keep the old database
     * open: the import replaces it, so a credential saved after the export is gone.
     */
    @Test
    void importReplacesTheDatabaseThatATaskStillReads() throws Exception {
        MaintenanceService maintenance = ProgramInside.bean(MaintenanceService.class);
        GenericResolver gr = ProgramInside.bean(GenericResolver.class);
        File bundle = ProgramInside.system(() -> maintenance.createExportBundle(new CreateExportBundleRequest()
                .setTarget(CreateExportBundleRequest.TARGET.FILE)));
        Credential later = credential(gr, "later-80-" + System.nanoTime(), "later-secret");
        CountDownLatch reading = new CountDownLatch(1);
        Thread task = new Thread(() -> {
            try {
                ProgramInside.system(() -> gr.readAndReturnInNew(new com.company.product.services.core.closure.ExecuteAndReturnClosure() {
                    @Override
                    public <T> T execute() {
                        gr.get(Credential.class, later.getId());
                        reading.countDown();
                        Utils.sleepPeacefully(3000);
                        return null;
                    }
                }));
            } catch (Exception closedWithTheDatabase) {
                // the task's connection is closed by the import
            }
        });
        task.start();
        reading.await();
        ImportState state = importCopy(maintenance, bundle, "held.zip");
        assertEquals(ImportState.STATE.SUCCEEDED, state.getState(), state.getFailureReason());
        task.join();
        assertEquals(List.of(), column(gr, "SELECT Password FROM Credentials WHERE Id = " + later.getId()));
        ProgramInside.system(() -> {
            maintenance.dismissImport();
            return null;
        });
        assertTrue(bundle.delete());
    }

    /** Attaches a copy of the bundle in place of the one attached before, imports it and waits for the import to end. */
    private static ImportState importCopy(MaintenanceService maintenance, File bundle, String name) throws Exception {
        ProgramInside.system(() -> {
            maintenance.dismissImport();
            maintenance.attachToImport(copy(bundle), name);
            maintenance.startImport(true, false, null);
            return null;
        });
        return waitFor(() -> {
            ImportState s = maintenance.getImportState();
            return s.getState() == ImportState.STATE.RUNNING ? null : s;
        }, 60);
    }

    /** The decrypted values of an encrypted column. */
    private static List<String> column(GenericResolver gr, String sql) throws Exception {
        SessionFactory sessionFactory = ProgramInside.context().getBean("sessionFactory", SessionFactory.class);
        return ProgramInside.system(() -> gr.readAndReturnInNew(new com.company.product.services.core.closure.ExecuteAndReturnClosure() {
            @Override
            @SuppressWarnings("unchecked")
            public <T> T execute() {
                return (T) ((List<byte[]>) sessionFactory.getCurrentSession().createNativeQuery(sql).list()).stream()
                        .map(EncryptedString::decrypt).toList();
            }
        }));
    }

    @Test
    void hourlyTasksBackUpTheDatabaseAndRaiseAndDismissAlarms() throws Exception {
        File folder = ProgramInside.bean(StorageFolderService.class).getFolder("backup-data");
        long start = System.currentTimeMillis() - 1000;
        ScheduleMetadata task = runNow(Lang.get("services.maintenance.database.task.name"));
        // hourly, but only inside the night window
        assertTrue(task.getNextRun().isAfterNow() && task.getSchedule().isInWindow(task.getNextRun()), task.getNextRunTz());
        File backup = waitFor(() -> {
            File[] files = folder.listFiles((d, n) -> n.startsWith(BackupDatabaseOperation.PREFIX) && n.endsWith(".zip"));
            for (File f : files == null ? new File[0] : files) {
                // complete once its zip directory is written
                try (ZipFile zip = new ZipFile(f)) {
                    if (f.lastModified() >= start && zip.size() > 0) {
                        return f;
                    }
                } catch (java.io.IOException stillWritten) {
                    // not complete yet
                }
            }
            return null;
        }, 60);
        assertTrue(backup.length() > 1000, backup.getName());

        SettingsService settings = ProgramInside.context().getBean("SettingsService", SettingsService.class);
        String freeSpace = Lang.get("services.maintenance.check.free.space.task.name");
        alarm(settings, "system.product.min.free.space.byte", String.valueOf(Long.MAX_VALUE / 2), freeSpace, EventError239.class, false);
        Event dismissed = alarm(settings, "system.product.min.free.space.byte", "1", freeSpace, EventError239.class, true);
        // an alarm dismissed less than a day ago holds the free-space check back
        ProgramInside.system(() -> {
            settings.setValue("system.product.min.free.space.byte", String.valueOf(Long.MAX_VALUE / 2));
            return null;
        });
        runNow(freeSpace);
        runNow(freeSpace);
        Event latest = latest(EventError239.class);
        assertTrue(latest.getId().equals(dismissed.getId()) && latest.getDismissed());
        String memory = Lang.get("services.maintenance.check.jvm.memory");
        alarm(settings, "system.product.free.memory.threshold", "1.5", memory, EventError196.class, false);
        alarm(settings, "system.product.free.memory.threshold", "0", memory, EventError196.class, true);
        ProgramInside.system(() -> {
            settings.removeValue("system.product.min.free.space.byte");
            settings.removeValue("system.product.free.memory.threshold");
            return null;
        });
    }

    /** Sets the threshold, runs the check task and waits for its alarm to be raised (or dismissed). */
    private static Event alarm(SettingsService settings, String setting, String value, String task, Class<?> alarm, boolean dismissed)
            throws Exception {
        ProgramInside.system(() -> {
            settings.setValue(setting, value);
            return null;
        });
        DateTime since = DateTime.now().minusSeconds(1);
        runNow(task);
        return waitFor(() -> {
            Event latest = latest(alarm);
            return latest != null && latest.getDismissed() == dismissed && !latest.getUpdated().isBefore(since) ? latest : null;
        }, 60);
    }

    private static Event latest(Class<?> alarm) throws Exception {
        GenericResolver gr = ProgramInside.bean(GenericResolver.class);
        return ProgramInside.system(() -> {
            Event[] latest = new Event[1];
            gr.read(() -> latest[0] = gr.getSingleByAttribute(Event.class, Restriction.desc("id").max(1), "name", EventService.getName(alarm)));
            return latest[0];
        });
    }

    private static Credential credential(GenericResolver gr, String name, String password) throws Exception {
        return ProgramInside.system(() -> gr.saveInNew(new Credential().setName(name).setType(CommonConstants.CREDENTIAL_TYPE.PASSWORD)
                .setUsername("user").setPassword(password)));
    }

    private static String password(GenericResolver gr, Credential credential) throws Exception {
        return ProgramInside.system(() -> gr.readAndReturnInNew(new com.company.product.services.core.closure.ExecuteAndReturnClosure() {
            @Override
            @SuppressWarnings("unchecked")
            public <T> T execute() {
                return (T) gr.get(Credential.class, credential.getId()).getPassword();
            }
        }));
    }

    private static File copy(File bundle) throws Exception {
        File copy = File.createTempFile("bundle-80-", ".bin", bundle.getParentFile());
        Files.copy(bundle.toPath(), copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
        return copy;
    }
}
