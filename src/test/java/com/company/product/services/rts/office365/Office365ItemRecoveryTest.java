package com.company.product.services.rts.office365;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.plugin.factory.PluginConstants;
import com.company.product.api.plugin.factory.services.LogService;
import com.company.product.api.plugin.factory.services.plugin.PluginFactory;
import com.company.product.api.plugin.features.job.JobConstants;
import com.company.product.api.plugin.features.job.call.ExecuteJobRequest;
import com.company.product.api.plugin.features.job.model.JobObjectInfo;
import com.company.product.api.plugin.features.job.model.backup.BackupFinishedJobStateInfo;
import com.company.product.api.plugin.features.job.model.listeners.JobProgressListener;
import com.company.product.api.plugin.features.job.model.progress.JobStateInfo;
import com.company.product.api.plugin.features.repository.RepositoryConstants;
import com.company.product.api.plugin.features.repository.model.PluginBackupRepository;
import com.company.product.api.plugin.plugins.office365.job.backup.Office365BackupJob;
import com.company.product.api.services.recovery.call.CreateRequestDto;
import com.company.product.api.services.recovery.call.DownloadRequest;
import com.company.product.api.services.recovery.call.ForwardRequest;
import com.company.product.api.services.recovery.call.SearchRequest;
import com.company.product.api.services.recovery.dto.RecoverableItemDto;
import com.company.product.api.services.recovery.office365.call.Office365RecoveryRequest;
import com.company.product.bootstrap.ProgramInside;
import com.company.product.constants.CommonConstants;
import com.company.product.emulation.plugin.universal.transporter.TransporterServiceEmulator;
import com.company.product.hypervisors.office365.discovery.Office365DiscoveryBehindLicenceTest;
import com.company.product.services.backup.core.BackupService;
import com.company.product.services.backup.core.call.DiscoverBackupRepositoryRequest;
import com.company.product.services.backup.object.BackupObjectService;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.flr.FileLevelRecoverySessionTest;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.notification.EmailNotificationJobTest;
import com.company.product.services.rts.office365.core.service.Office365Service;
import com.company.product.services.savepoint.core.model.Savepoint;
import com.company.product.services.settings.core.SettingsService;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.slf4j.LoggerFactory;

import standins.office365.Office365StandInServer;

/**
 * A mailbox of the Microsoft 365 stand-in's tenant, discovered (its inventory item is found by its id) and
 * backed up by the Microsoft 365 job emulator into a repository of the program, is opened as a recovery session: its
 * folders and mails are listed and searched, a mail is downloaded, recovered into another mailbox and forwarded by
 * mail, and the session is listed and closed.
 */
class Office365ItemRecoveryTest {

    @TempDir
    Path dir;

    @Test
    void mailboxBackupIsListedSearchedDownloadedAndRecovered() throws Exception {
        String name = "m365-" + System.nanoTime();
        Office365StandInServer tenant = Office365DiscoveryBehindLicenceTest.startStandIn();
        try {
            recoverMailbox(name, tenant);
        } finally {
            Office365DiscoveryBehindLicenceTest.stopStandIn(tenant);
        }
    }

    private void recoverMailbox(String name, Office365StandInServer tenant) throws Exception {
        // addUser returns the user's id, which serves as the mailbox guid for discovery and as the
        // backup source item.
        String adele = tenant.addUser("Adele Vance");
        tenant.addItem(adele, "Inbox", "Quarterly plan", "megan@" + name + ".example.com", "The budget is approved.");
        tenant.addItem(adele, "Inbox", "Lunch", "alex@" + name + ".example.com", "Noon at the canteen?");
        tenant.addItem(adele, "Sent Items", "Re: Lunch", "adele@" + name + ".example.com", "Yes.");
        // Content is saved after all three mails are added; mails added later would not be in the
        // file the property names.
        tenant.saveContent(dir.resolve("tenant.json"));
        System.setProperty("office365.emulator.content", dir.resolve("tenant.json").toString());

        // The application is registered with user, mail read-write and mailbox settings
        // permissions, and the tenant built from it is then refreshed.
        Office365DiscoveryBehindLicenceTest.refresh(Office365DiscoveryBehindLicenceTest.create(name,
                tenant.registerApplication(name, "User.Read.All", "Mail.ReadWrite", "MailboxSettings.Read")));
        Office365Service service = ProgramInside.bean(Office365Service.class);
        // The guid with the EXCHANGE app type resolves to the mailbox's inventory id.
        String vid = ProgramInside.system(() -> service.getOffice365DiVidByGuid(null, adele, ApiConstants.RECOVERY_APP_TYPE.EXCHANGE));
        GenericResolver gr = ProgramInside.bean(GenericResolver.class);
        // A one-element array lets the lambda run by gr.read hand the name out, since a lambda
        // cannot assign a local variable.
        String[] discovered = new String[1];
        gr.read(() -> discovered[0] = ((Identifiable) InventoryUtils.getExisting(gr, vid)).getName());
        assertEquals("Adele Vance", discovered[0]);

        Savepoint sp = backup(name, adele);
        String session = ProgramInside.system(() -> service.createSession(new CreateRequestDto().setSavepointId(sp.getId())))
                .getSessionUuid();
        assertTrue(service.listSessions().stream().anyMatch(s -> s.getUuid().equals(session)));
        // With every argument null the listing returns the top-level folders. With Inbox and the
        // range 0 to 10 it returns that folder's two mails in the order they were added, and the
        // helper does not sort them.
        assertEquals("[Inbox, Sent Items]", names(service.list(session, null, null, null, null, null).getItems()));
        assertEquals("[Quarterly plan, Lunch]", names(service.list(session, "Inbox", null, null, 0, 10).getItems()));
        // search returns an id whose result comes from getListResult, and only the mail whose body
        // holds the word matches.
        String search = service.search(new SearchRequest().setSessionUuid(session).setSearchCondition("budget"));
        assertEquals("[Quarterly plan]", names(service.getListResult(session, search).getItems()));

        // The file is deleted after the check so the downloaded mail does not stay on disk.
        File mail = service.download(new DownloadRequest().setSessionUuid(session).setFileName("plan.eml")
                .setPaths(List.of("Inbox/Quarterly plan")));
        assertTrue(Files.readString(mail.toPath()).contains("The budget is approved."));
        Files.delete(mail.toPath());

        // The mail is recovered into another mailbox, which the transporter emulator writes under
        // office365/<target mailbox>/<folder>/<subject>.eml in the folder named after the job.
        service.recover((Office365RecoveryRequest) new Office365RecoveryRequest().setItems(new ArrayList<>(List.of("Inbox/Lunch")))
                .setTargetMailboxName("Megan").setSessionUuid(session));
        File recovered = new File(TransporterServiceEmulator.getTransporterEmulatorFolder(name + ".emu"), "office365/Megan/Inbox/Lunch.eml");
        assertTrue(Files.readString(recovered.toPath()).contains("Noon at the canteen?"));

        int smtp = EmailNotificationJobTest.startSmtpStandIn(dir.resolve("smtp"));
        SettingsService settings = ProgramInside.context().getBean("SettingsService", SettingsService.class);
        // The address is unique per run so waitForMail picks out this mail only.
        String to = "forward-33-" + System.nanoTime() + "@example.com";
        ProgramInside.system(() -> {
            settings.setValues("system.email.host", "127.0.0.1", "system.email.port", String.valueOf(smtp), "system.email.from",
                    "product@example.com", "system.email.to", "admin@example.com", "system.email.user", "mailer", "system.email.pass",
                    "mail-secret", "system.email.ssl", "NONE", "system.email.auth.method", "SMTP_TRADITIONAL");
            return service.forward(new ForwardRequest().setSessionUuid(session).setTo(List.of(to)).setSubject("Fw: plan")
                    .setPaths(List.of("Inbox/Quarterly plan")));
        });
        assertTrue(EmailNotificationJobTest.waitForMail(dir.resolve("smtp"), to).contains("The budget is approved."));

        // Once closed with false, the session no longer appears among the listed sessions.
        service.closeSession(session, false);
        assertTrue(service.listSessions().stream().noneMatch(s -> s.getUuid().equals(session)));
    }

    /** A repository of the program (made with another backup in it) and the mailbox backed up by the Microsoft 365 job emulator into a repository of the program, as the program lists it. */
    private static Savepoint backup(String name, String mailbox) throws Exception {
        // Another backup is made first only to obtain a real repository of the program; its uuid
        // and path are reused so the plugin job writes into it.
        Savepoint other = FileLevelRecoverySessionTest.backup(name);
        BackupRepository br = ProgramInside.system(() -> ProgramInside.bean(BackupObjectService.class).getBackupObject(other).getRepository());
        PluginBackupRepository pbr = new PluginBackupRepository().setUuid(br.getUuid()).setName(name).setType("LOCAL").setPath(br.getPath())
                .setDataStorageType(RepositoryConstants.DATA_STORAGE_TYPE.FOREVER_INCREMENTAL);
        // The listener keeps every report in order, and getLastReport gives null before the first
        // one.
        List<JobStateInfo> reports = new ArrayList<>();
        JobProgressListener progress = new JobProgressListener() {
            public boolean report(JobStateInfo s) { return reports.add(s); }
            public JobStateInfo getLastReport() { return reports.isEmpty() ? null : reports.getLast(); }
            public void reportTransportModes(Set<JobConstants.TRANSPORT_MODE> m, boolean s) { }
        };
        ((PluginFactory) CommonConstants.defaultDebugPluginFactory.getDeclaredConstructor().newInstance())
                .createPlugin(PluginConstants.PLUGIN_TYPE.OFFICE365).setLogService(new LogService() {
                    // The dump logger is the same test-class logger as the default one.
                    public org.slf4j.Logger getDefaultLogger() { return LoggerFactory.getLogger(Office365ItemRecoveryTest.class); }
                    public org.slf4j.Logger getDumpLogger() { return getDefaultLogger(); }
                }).getJobService().execute(new ExecuteJobRequest()
                        .setJob(new Office365BackupJob().setName(name).setTenantId(name).setSourceItem(new JobObjectInfo(mailbox, "Adele Vance"))
                                .setSourceItemType("MAILBOX").setTargetBackupRepository(pbr)
                                .setDiffTrackingMode(JobConstants.DIFF_TRACKING_MODE.PROPRIETARY))
                        .setJobProgressListener(progress).setCustomStateListener(s -> true).setJobStopListener(() -> false));
        // Reads the last report straight after execute returns, so the job must have reported its
        // finished state by then; its backup object uuid is what the program looks up.
        String boUuid = ((BackupFinishedJobStateInfo) reports.getLast()).getBackupObject().getUuid();
        return ProgramInside.system(() -> {
            // Discovering the repository makes the program register the backup the job wrote, and
            // its first savepoint is then returned.
            ProgramInside.bean(BackupService.class).discover(new DiscoverBackupRepositoryRequest().setBr(br));
            BackupObject bo = ProgramInside.bean(BackupObjectService.class).getBoByUuidAndRepository(boUuid, br);
            return ProgramInside.bean(BackupObjectService.class).getSavepoints(bo).get(0);
        });
    }

    /**
     * Keeps the service's order, unlike the sorted helper of the directory test, so the asserted
     * lists also check ordering.
     */
    private static String names(List<RecoverableItemDto> items) {
        return items.stream().map(RecoverableItemDto::getName).toList().toString();
    }
}
