/*
 * Runs backup jobs end to end inside the running program and checks what they leave behind: the
 * execution step's logical steps with the last one reached, the event raised when the repository
 * is marked detached, the metadata on an encrypted point, and the items restorable from a mailbox
 * point. Each test discovers a source through its discovery service, then passes its inventory id
 * to backup or save. These store a BACKUP job through JobFacade and run the inventory check before
 * PhysicalJobRunTest.run executes it. The helpers step, encryptedRun and detachedRunEvent read
 * results back through GenericResolver inside ProgramInside.system.
 */
package com.company.product.services.job.run.processing.action.job.runExecutionSteps;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.services.job.management.dto.JobDto;
import com.company.product.api.services.recovery.call.CreateRequestDto;
import com.company.product.api.services.recovery.dto.RecoverableItemDto;
import com.company.product.bootstrap.ProgramInside;
import com.company.product.constants.CommonConstants;
import com.company.product.emulation.plugin.universal.repository.UniversalRepositoryServiceEmulator;
import com.company.product.hypervisors.office365.discovery.Office365DiscoveryBehindLicenceTest;
import com.company.product.hypervisors.physical.job.PhysicalJobRunTest;
import com.company.product.hypervisors.proxmox.discovery.core.ProxmoxDiscoveryService;
import com.company.product.hypervisors.proxmox.discovery.core.call.CreateProxmoxDiscoveryItemRequest;
import com.company.product.hypervisors.proxmox.discovery.core.model.ProxmoxDiscoveryItem;
import com.company.product.hypervisors.vmware.discovery.core.VmwareDiscoveryService;
import com.company.product.hypervisors.vmware.discovery.core.call.CreateVmwareDiscoveryItemRequest;
import com.company.product.hypervisors.vmware.discovery.core.model.VmwareDiscoveryItem;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.credential.core.model.Credential;
import com.company.product.services.event.core.model.Event;
import com.company.product.services.i18n.Lang;
import com.company.product.services.ict.IctService;
import com.company.product.services.ict.call.RunIctOnAllJobsRequest;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.executionStep.model.JobExecutionStep;
import com.company.product.services.job.jobExecution.model.JobExecution;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobObject;
import com.company.product.services.job.management.facade.JobFacade;
import com.company.product.services.job.run.jobRunner.VmwareBehindLicenceRunTest;
import com.company.product.services.rts.office365.core.service.Office365Service;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standins.office365.Office365StandInServer;
import standins.proxmox.ProxmoxStandInServer;

/**
 * Behind the repository licence check (the job objects' actions run from the one after their preconditions):
 * a VMware VM's and a Microsoft 365 mailbox's backup steps hold the logical steps of their hypervisor, with the last one
 * that the actions and the plugin reported. A Microsoft 365 backup into a repository the (emulated) plugin finds
 * detached: its notification becomes an event of the job, with its Microsoft 365 "learn more" text; likewise for a Proxmox VE
 * VM's backup (its transporter selected first). An encrypted VMware backup's new point keeps the metadata the plugin
 * reported through the savepoint metadata listener. A Microsoft 365 backup saved through the console without
 * calendar events backs the mailbox's mail up and none of its calendar events.
 */
public class BackupRunStepsAndEventsTest {

    /**
     * The nanoTime suffix makes the names of the jobs, discovery items and repositories created
     * here differ from those of an earlier run against the same program.
     */
    private static final String TAG = "bse" + System.nanoTime();

    /**
     * JUnit gives each test a new directory; the tenant content file is written here and its path
     * handed to the program through a system property.
     */
    @TempDir
    Path dir;

    @Test
    void vmwareAndMicrosoft365StepsShowTheirLogicalStepsAndNotificationsBecomeEvents() throws Exception {
        GenericResolver gr = ProgramInside.bean(GenericResolver.class);
        // Both runs of this test target this one repository, and detachedRunEvent later marks it
        // detached for a third run.
        BackupRepository repository = VmwareBehindLicenceRunTest.repository(TAG);
        String vm = ProgramInside.system(() -> {
            VmwareDiscoveryService vmware = ProgramInside.bean(VmwareDiscoveryService.class);
            VmwareDiscoveryItem di = vmware.create(new CreateVmwareDiscoveryItemRequest().setName(TAG + "-vc")
                    .setType(VmwareDiscoveryItem.TYPE.VC).setHost(TAG + "-vc.lab.local").setUsername("administrator@vsphere.local")
                    .setPassword("secret"));
            // The VM lookup below reads the inventory that this refresh fills, so it must come
            // after it.
            vmware.refresh(new com.company.product.hypervisors.vmware.discovery.core.call.RefreshDiscoveryItemRequest(di).setAfterChange(true));
            // A lambda cannot assign a local, so the one-element array carries the id out of
            // gr.read.
            String[] vid = new String[1];
            // Other discovery items can also hold a VM named web-01, so the filter keeps only this
            // item's; orElseThrow fails the test if discovery found none.
            gr.read(() -> vid[0] = gr.getMultipleByAttribute(com.company.product.hypervisors.vmware.discovery.core.model.VirtualMachine.class,
                    null, "name", "web-01").stream().filter(v -> di.getId().equals(v.getDiscoveryItem().getId()))
                    .map(InventoryTypeService::toVid).findFirst().orElseThrow());
            return vid[0];
        });
        // backup already asserts SUCCEEDED, with the hypervisor type as the failure message.
        JobExecution vmwareRun = backup(vm, "VMWARE", repository);
        // The expected text is the logical steps list, a space, then the last step reached: here
        // DATA_TRANSFER, not COMPLETE, which ends the list.
        assertEquals("INIT,WAIT_FOR_TRANSPORTER,BANDWIDTH_ALLOCATION,REMOVING_OLD_SNAPSHOTS,DATA_TRANSFER,EXCHANGE_LOGS_TRUNCATION,"
                + "SQL_SERVER_LOGS_TRUNCATION,APPLY_RETENTION_POLICY,VM_VERIFICATION,COMPLETE DATA_TRANSFER", step(vmwareRun));
        // run again encrypted: the new point's metadata carries the encryption information the emulated plugin reported
        // through the savepoint metadata listener (it names the backup it encrypted)
        String[] point = encryptedRun(vmwareRun.getJob().getId());
        // point[0] is the backup's uuid and point[1] the point's metadata text; the check looks
        // for the JSON pair "backupId":"<uuid>" and shows the whole metadata on failure.
        assertTrue(point[1].contains("\"backupId\":\"" + point[0] + "\""), point[1]);

        // The tenant server is stopped in the finally block even when an assertion fails.
        Office365StandInServer tenant = Office365DiscoveryBehindLicenceTest.startStandIn();
        try {
            // addUser returns the user's id, which the mailbox lookup below passes as its GUID.
            String adele = tenant.addUser("Adele Vance");
            tenant.addItem(adele, "Inbox", "Quarterly plan", "megan@" + TAG + ".example.com", "The budget is approved.");
            tenant.saveContent(dir.resolve("tenant.json"));
            // The property carries the saved content's path into the program before the discovery
            // refresh and the run.
            System.setProperty("office365.emulator.content", dir.resolve("tenant.json").toString());
            Office365DiscoveryBehindLicenceTest.refresh(Office365DiscoveryBehindLicenceTest.create(TAG,
                    tenant.registerApplication(TAG, "User.Read.All", "Mail.ReadWrite", "MailboxSettings.Read")));
            // The user's id resolves to the inventory id of the mailbox under the EXCHANGE app
            // type.
            String mailbox = ProgramInside.system(() -> ProgramInside.bean(Office365Service.class)
                    .getOffice365DiVidByGuid(null, adele, ApiConstants.RECOVERY_APP_TYPE.EXCHANGE));
            JobExecution je = backup(mailbox, "OFFICE365", repository);
            // The last step reached is MAILBOX_BACKUP_PROCESS_CONTENT, although the list goes on
            // to attachments and retention.
            assertEquals("INIT,WAIT_FOR_TRANSPORTER,CALCULATING_OBJECT_SIZE,MAILBOX_BACKUP_USER_DATA,MAILBOX_BACKUP_FOLDER_STRUCTURE,"
                    + "MAILBOX_BACKUP_PROCESS_CONTENT,MAILBOX_BACKUP_ATTACHMENT,APPLY_RETENTION_POLICY,COMPLETE MAILBOX_BACKUP_PROCESS_CONTENT", step(je));
            // This reruns the job just checked, now against the detached repository.
            String description = detachedRunEvent(je.getJob().getId(), repository);
            assertTrue(description.contains(Lang.get("notification.error18.text.office365.learn.more")), description);
        } finally {
            Office365DiscoveryBehindLicenceTest.stopStandIn(tenant);
        }
    }

    @Test
    void aMicrosoft365BackupSavedWithoutCalendarEventsBacksNoneUp() throws Exception {
        // A repository and discovery item under TAG + "m" keep this test apart from the first
        // one's.
        BackupRepository repository = VmwareBehindLicenceRunTest.repository(TAG + "m");
        Office365StandInServer tenant = Office365DiscoveryBehindLicenceTest.startStandIn();
        try {
            String adele = tenant.addUser("Adele Vance");
            tenant.addItem(adele, "Inbox", "Quarterly plan", "megan@" + TAG + ".example.com", "The budget is approved.");
            tenant.saveContent(dir.resolve("tenant.json"));
            // and a calendar event in her mailbox, of its kind
            JsonObject content = JsonParser.parseString(Files.readString(dir.resolve("tenant.json"))).getAsJsonObject();
            JsonObject event = new JsonObject();
            event.addProperty("folder", "Calendar");
            event.addProperty("name", "Budget review");
            event.addProperty("from", "megan@" + TAG + ".example.com");
            event.addProperty("text", "Room 4, at ten.");
            event.addProperty("kind", "calendarEvent");
            // The saved content maps each user id to an array of items, so this appends a Calendar
            // item of kind calendarEvent to the mailbox beside the Inbox mail.
            content.getAsJsonArray(adele).add(event);
            Files.writeString(dir.resolve("tenant.json"), content.toString());
            // The property is set only after the file holds the event, so the refresh and run read
            // both items.
            System.setProperty("office365.emulator.content", dir.resolve("tenant.json").toString());
            Office365DiscoveryBehindLicenceTest.refresh(Office365DiscoveryBehindLicenceTest.create(TAG + "m",
                    tenant.registerApplication(TAG + "m", "User.Read.All", "Mail.ReadWrite", "MailboxSettings.Read")));
            Office365Service service = ProgramInside.bean(Office365Service.class);
            String mailbox = ProgramInside.system(() -> service.getOffice365DiVidByGuid(null, adele, ApiConstants.RECOVERY_APP_TYPE.EXCHANGE));
            // The options map is passed as the job's options, as a console save without calendar
            // events does; backup passes null instead.
            JobExecution je = PhysicalJobRunTest.run(save(mailbox, "OFFICE365", repository, Map.of("backupCalendarEvents", false)));
            assertEquals(JobExecution.STATE.SUCCEEDED, je.getState());
            GenericResolver gr = ProgramInside.bean(GenericResolver.class);
            Long[] point = new Long[1];
            ProgramInside.system(() -> {
                // The job has a single source, so get(0) is its one job object; its target
                // resolves to the BackupObject whose last savepoint this run made.
                gr.read(() -> point[0] = ((BackupObject) InventoryUtils.get(gr, gr.getMultipleByAttribute(JobObject.class, null,
                        JobObject.JOB_FIELD, gr.get(Job.class, je.getJob().getId())).get(0).getTargetVid())).getLastSavepoint().getId());
                return null;
            });
            // The recovery session opens on that savepoint; its uuid is needed for the listing and
            // for closing it.
            String session = ProgramInside.system(() -> service.createSession(new CreateRequestDto().setSavepointId(point[0]))).getSessionUuid();
            try {
                // The top-level item names are joined by List.toString, so only an Inbox gives
                // "[Inbox]"; a backed-up Calendar folder would make it "[Inbox, Calendar]" or
                // similar and fail.
                assertEquals("[Inbox]", service.list(session, null, null, null, null, null).getItems().stream()
                        .map(RecoverableItemDto::getName).toList().toString());
            } finally {
                // closeSession runs even when the assertion fails, so the session is not left
                // open.
                service.closeSession(session, false);
            }
        } finally {
            Office365DiscoveryBehindLicenceTest.stopStandIn(tenant);
        }
    }

    @Test
    void aProxmoxRunsNotificationBecomesAnEvent() throws Exception {
        BackupRepository repository = VmwareBehindLicenceRunTest.repository(TAG + "p");
        ProxmoxStandInServer server = new ProxmoxStandInServer();
        int port;
        // Port 0 lets the operating system pick a free port; the socket closes when the try ends
        // so the server can bind that port.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        server.start(port);
        ProxmoxDiscoveryService proxmox = ProgramInside.bean(ProxmoxDiscoveryService.class);
        // Set inside the try and read in finally, so cleanup removes only what was created; they
        // stay null if a step failed first.
        ProxmoxDiscoveryItem[] item = new ProxmoxDiscoveryItem[1];
        Long[] jobId = new Long[1];
        try {
            GenericResolver gr = ProgramInside.bean(GenericResolver.class);
            String vm = ProgramInside.system(() -> {
                ProxmoxDiscoveryItem di = item[0] = proxmox.create(new CreateProxmoxDiscoveryItemRequest().setName(TAG + "-pve")
                        .setType(ProxmoxDiscoveryItem.TYPE.CLUSTER).setHost("127.0.0.1").setPort(port).setUsername("root@pam")
                        .setPassword("secret").setSshPort(22));
                proxmox.refresh(
                        new com.company.product.hypervisors.proxmox.discovery.core.call.RefreshDiscoveryItemRequest().setDiscoveryItem(di));
                String[] vid = new String[1];
                // These VMs reach their discovery item through their host, so the filter keeps
                // web-01 of this item only.
                gr.read(() -> vid[0] = gr.getMultipleByAttribute(com.company.product.hypervisors.proxmox.discovery.core.model.VirtualMachine.class,
                        null, "name", "web-01").stream().filter(v -> di.getId().equals(v.getHost().getDiscoveryItem().getId()))
                        .map(InventoryTypeService::toVid).findFirst().orElseThrow());
                return vid[0];
            });
            JobExecution je = backup(vm, "PROXMOX", repository);
            // Recorded before any assertion so the finally block removes the job even when the
            // event check fails.
            jobId[0] = je.getJob().getId();
            String description = detachedRunEvent(je.getJob().getId(), repository);
            // the text reads the job, the source, the reason and the learn-more text: no placeholder is left
            assertTrue(description.startsWith("Error18: " + je.getJob().getName() + ", ") && !description.contains("{"), description);
        } finally {
            // The server stops before the job and cluster are removed.
            server.stop();
            // the job and the cluster go: the other Proxmox tests of the run add the stand-in's cluster again
            ProgramInside.system(() -> {
                // Each removal is skipped when its id or item was never set.
                if (jobId[0] != null) {
                    ProgramInside.bean(JobFacade.class).remove(true, jobId[0]);
                }
                if (item[0] != null) {
                    proxmox.remove(item[0]);
                }
                return null;
            });
        }
    }

    /**
     * The job name adds nanoTime to TAG and the hypervisor type, so repeated saves of the same
     * source don't clash; options may be null. hvType must name a CommonConstants.HvType constant,
     * or valueOf throws IllegalArgumentException.
     */
    private static long save(String source, String hvType, BackupRepository repository, Map<String, Object> options) throws Exception {
        return ProgramInside.system(() -> {
            long id = ProgramInside.bean(JobFacade.class).save(new JobDto().setType("BACKUP").setName(TAG + "-" + hvType + "-" + System.nanoTime())
                    .setHvType(hvType).setSources(new String[] {source}).setTargetStorageVid(InventoryTypeService.toVid(repository))
                    .setOptions(options));
            // The inventory check runs for both discovery reasons, synchronously, over all jobs of
            // that hypervisor type before the id is returned for running.
            for (IctService.REASON reason : new IctService.REASON[] {IctService.REASON.AFTER_HYPERVISOR_DISCOVERY,
                    IctService.REASON.AFTER_REPOSITORY_DISCOVERY}) {
                ProgramInside.bean(IctService.class).runIctOnAllJobs(RunIctOnAllJobsRequest.sync(reason, CommonConstants.HvType.valueOf(hvType)));
            }
            return id;
        });
    }

    public static JobExecution backup(String source, String hvType, BackupRepository repository) throws Exception {
        // No options are saved, so the job keeps its defaults.
        JobExecution je = PhysicalJobRunTest.run(save(source, hvType, repository, null));
        assertEquals(JobExecution.STATE.SUCCEEDED, je.getState(), hvType);
        return je;
    }

    /** Runs the job again, encrypted with a password: its backup's uuid and the metadata of the backup's new point. */
    private static String[] encryptedRun(long jobId) throws Exception {
        GenericResolver gr = ProgramInside.bean(GenericResolver.class);
        ProgramInside.system(() -> {
            // A PASSWORD credential under TAG becomes the job's encryption password; the option is
            // set inside gr.write so the change is stored before the rerun.
            Credential password = gr.saveInNew(new Credential().setName(TAG).setType(CommonConstants.CREDENTIAL_TYPE.PASSWORD)
                    .setUsername("backup").setPassword("secret"));
            gr.write(() -> gr.get(Job.class, jobId).getJobOptions().setEncryptionPasswordId(password.getId()));
            return null;
        });
        // The run must succeed before its point is read, or the last savepoint would still be the
        // unencrypted one.
        assertEquals(JobExecution.STATE.SUCCEEDED, PhysicalJobRunTest.run(jobId).getState());
        return ProgramInside.system(() -> {
            String[] found = new String[2];
            gr.read(() -> {
                // The job has one source, so get(0) is its only job object.
                JobObject jo = gr.getMultipleByAttribute(JobObject.class, null, JobObject.JOB_FIELD, gr.get(Job.class, jobId)).get(0);
                // The target vid resolves to the job's backup; the cast fails if it is not a
                // BackupObject.
                BackupObject bo = (BackupObject) InventoryUtils.get(gr, jo.getTargetVid());
                found[0] = bo.getUuid();
                // The last savepoint is the point the encrypted run just made.
                found[1] = bo.getLastSavepoint().getMetadata();
            });
            return found;
        });
    }

    /** The logical steps of the run's (one) job object and the one it reached last. */
    private static String step(JobExecution je) throws Exception {
        GenericResolver gr = ProgramInside.bean(GenericResolver.class);
        // The run backed up one object, so get(0) is its step.
        JobExecutionStep step = ProgramInside.system(() -> gr.getMultipleByAttribute(JobExecutionStep.class, null, "jobExecution", je)).get(0);
        // For example, "INIT,...,COMPLETE DATA_TRANSFER" lists every logical step, then the step
        // reached last.
        return step.getLogicalSteps() + " " + step.getLogicalStep();
    }

    /** Runs the job while the plugin finds its repository detached: the description of the job's event of its notification (error18). */
    private static String detachedRunEvent(long jobId, BackupRepository repository) throws Exception {
        // The marker is an empty file named by UniversalRepositoryServiceEmulator.DETACHED_FILE in
        // the repository's "repository" folder.
        Path detached = Path.of(repository.getPath(), "repository", UniversalRepositoryServiceEmulator.DETACHED_FILE);
        // The folder may not exist yet; createDirectories does nothing if it does.
        Files.createDirectories(detached.getParent());
        Files.writeString(detached, "");
        try {
            // The run's state is not checked; only the events it leaves are read.
            PhysicalJobRunTest.run(jobId);
        } finally {
            // Deleted in finally so later runs against this repository don't find it detached.
            Files.delete(detached);
        }
        GenericResolver gr = ProgramInside.bean(GenericResolver.class);
        // These are all events of the job, from each of its runs.
        List<Event> events = ProgramInside.system(() -> gr.getMultipleByAttribute(Event.class, null, "jobId", jobId));
        // The title is built with two empty arguments and cut at its first space, which gives the
        // prefix every error18 title starts with whatever its arguments. When none matches, the
        // result lists the titles found, so the caller's assertion fails and shows them.
        return events.stream().filter(e -> e.getTitle() != null && e.getTitle().startsWith(Lang.get("notification.error18.title", "", "").split(" ")[0]))
                .map(Event::getDescription).findFirst().orElse("none in " + events.stream().map(Event::getTitle).toList());
    }
}
