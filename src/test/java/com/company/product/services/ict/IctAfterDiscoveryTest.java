package com.company.product.services.ict;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.TreeSet;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.company.product.api.services.job.management.dto.JobDto;
import com.company.product.bootstrap.ProgramInside;
import com.company.product.hypervisors.office365.discovery.Office365DiscoveryBehindLicenceTest;
import com.company.product.hypervisors.office365.discovery.core.model.Office365DiscoveryItem;
import com.company.product.hypervisors.office365.discovery.core.model.Office365TypeGroup;
import com.company.product.hypervisors.office365.licensing.Office365LicensingIntegration;
import com.company.product.hypervisors.oraclerman.discovery.core.OracleRmanDiscoveryService;
import com.company.product.hypervisors.oraclerman.discovery.core.call.CreateOracleRmanDiscoveryItemRequest;
import com.company.product.hypervisors.oraclerman.discovery.core.call.RefreshDiscoveryItemRequest;
import com.company.product.hypervisors.oraclerman.discovery.core.model.OracleRmanDiscoveryItem;
import com.company.product.hypervisors.oraclerman.discovery.core.services.OracleRmanDatabaseService;
import com.company.product.hypervisors.oraclerman.util.OracleRmanUtils;
import com.company.product.hypervisors.physical.transporter.core.call.AddPhysicalTransporterRequest;
import com.company.product.hypervisors.physical.transporter.core.operations.ManagePhysicalTransporterOperation;
import com.company.product.services.backup.core.BackupService;
import com.company.product.services.backup.core.call.AttachBackupRepositoryRequest;
import com.company.product.services.backup.core.call.CreateBackupRepositoryRequest;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.request.AbstractRequest;
import com.company.product.services.hypervisor.interfaces.Storage;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.facade.JobFacade;
import com.company.product.services.settings.core.SettingsConstants;
import com.company.product.services.settings.core.SettingsService;
import com.company.product.services.transporter.core.TransporterService;
import com.company.product.services.transporter.core.call.DiscoverTransporterRequest;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

import standins.office365.Office365StandInServer;

/**
 * Inventory change tracking applied to a backup job after a discovery refresh. The job (saved as the console
 * saves it, unlicensed) backs up the user mailboxes of a Microsoft 365 tenant (discovered behind its licence check);
 * after a user is added and another deleted in the tenant, the refresh adds the new mailbox to the job; the gone one
 * stays in the job (spared from removal from the inventory) unless the setting to remove gone sources is on. A backup
 * job of an Oracle database group takes in a database discovered after it was saved.
 */
class IctAfterDiscoveryTest {

    private static Office365StandInServer microsoft;

    @BeforeAll
    static void startMicrosoft() throws Exception {
        microsoft = Office365DiscoveryBehindLicenceTest.startStandIn();
    }

    @AfterAll
    static void stopMicrosoft() {
        Office365DiscoveryBehindLicenceTest.stopStandIn(microsoft);
    }

    @Test
    void refreshAddsNewItemsOfAContainerToTheJobAndRemovesGoneOnes() throws Exception {
        // Registers an application with three read and mail permissions; the returned array is
        // handed to create as the tenant's application.
        String[] app = microsoft.registerApplication("ict-app", "User.Read.All", "Mail.ReadWrite", "MailboxSettings.Read");
        // Carol's returned id is kept so she can be removed from the tenant later; Dave's is not
        // needed.
        String carol = microsoft.addUser("Carol Clark");
        microsoft.addUser("Dave Dean");
        // Creates a discovery item under a name made unique by nanoTime, then refreshes it so the
        // tenant's two users become mailboxes in the inventory.
        Office365DiscoveryItem di = Office365DiscoveryBehindLicenceTest.refresh(
                Office365DiscoveryBehindLicenceTest.create("ict-" + System.nanoTime(), app));
        GenericResolver gr = ProgramInside.bean(GenericResolver.class);
        // Finds this discovery item's USER_MAILBOX type group and turns it into a vid; the group,
        // not the single mailboxes, becomes the job's source, so mailboxes found later can join
        // through it.
        String container = ProgramInside.system(() -> InventoryTypeService.toVid(gr.getMultipleByAttribute(Office365TypeGroup.class, null,
                "discoveryItem", di, "type", Office365TypeGroup.TYPE.USER_MAILBOX).get(0)));

        JobDto dto = new JobDto();
        dto.setName("ict-job-" + System.nanoTime());
        dto.setType(Job.TYPE.BACKUP.name());
        dto.setHvType("OFFICE365");
        // Only the container is a source; the assertions check that refreshes expand it into its
        // mailboxes.
        dto.setSources(new String[] {container});
        // The target storage is a fresh local repository built by the repository helper.
        dto.setTargetStorageVid(InventoryTypeService.toVid(repository("ict-repo-" + System.nanoTime())));
        // Saved under system rights through the job facade, with no licence call made here.
        Long jobId = ProgramInside.system(() -> ProgramInside.bean(JobFacade.class).save(dto));
        // The refresh after saving is what turns the group into the job's mailbox objects, which
        // are checked by name below.
        Office365DiscoveryBehindLicenceTest.refresh(di);
        // jobObjects returns a TreeSet, so the string lists names in sorted order whatever order
        // the job holds its objects in.
        assertEquals("[Carol Clark, Dave Dean]", jobObjects(jobId).toString());
        // the licence counts the job's Microsoft 365 users: one a mailbox
        Job job = ProgramInside.system(() -> gr.get(Job.class, jobId));
        // Source info is computed for the job loaded above; two items match Carol and Dave.
        assertEquals(2, ProgramInside.system(() -> ProgramInside.bean(Office365LicensingIntegration.class).getJobObjectSourceInfo(job))
                .getSourceItems().size());

        // a user deleted in the tenant: by default its mailbox stays in the job (and so in the inventory, not found)
        microsoft.addUser("Erin Evans");
        // Carol is removed by the id that addUser returned, after Erin has been added.
        microsoft.removeUser(carol);
        Office365DiscoveryBehindLicenceTest.refresh(di);
        // Erin joins through the container, while Carol stays as a job object although the tenant
        // no longer has her.
        assertEquals("[Carol Clark, Dave Dean, Erin Evans]", jobObjects(jobId).toString());
        assertEquals("[Carol Clark, Dave Dean, Erin Evans]", Office365DiscoveryBehindLicenceTest.mailboxes(di).toString());

        // with the setting to remove gone sources, it leaves the job and then the inventory
        SettingsService settings = ProgramInside.context().getBean("SettingsService", SettingsService.class);
        ProgramInside.system(() -> {
            // The setting is changed under system rights; the lambda returns null because system
            // expects a result.
            settings.setValue(SettingsConstants.SYSTEM_JOB_AUTO_REMOVE_INACCESSIBLE_VM, "true");
            return null;
        });
        // The finally block sets the value back to false even if the refresh throws, so later
        // tests in the shared program see the default.
        try {
            Office365DiscoveryBehindLicenceTest.refresh(di);
        } finally {
            ProgramInside.system(() -> {
                settings.setValue(SettingsConstants.SYSTEM_JOB_AUTO_REMOVE_INACCESSIBLE_VM, "false");
                return null;
            });
        }
        // With the setting on, this refresh dropped Carol from the job; the next refresh, with the
        // setting back off, is the one checked for the inventory.
        assertEquals("[Dave Dean, Erin Evans]", jobObjects(jobId).toString());
        Office365DiscoveryBehindLicenceTest.refresh(di);
        assertEquals("[Dave Dean, Erin Evans]", Office365DiscoveryBehindLicenceTest.mailboxes(di).toString());
    }

    @Test
    void refreshOfANewDatabaseAddsItToTheJobOfItsGroup() throws Exception {
        GenericResolver gr = ProgramInside.bean(GenericResolver.class);
        String first = "ict-ora-" + System.nanoTime();
        // First database, discovered before the job exists; its host name is unique per run.
        OracleRmanDiscoveryItem firstDi = oracleDatabase(first);
        JobDto dto = new JobDto();
        dto.setName("ict-ora-job-" + System.nanoTime());
        dto.setType(Job.TYPE.BACKUP.name());
        dto.setHvType("ORACLERMAN");
        // The source is the database group of the first item, not the database itself.
        dto.setSources(new String[] {InventoryTypeService.toVid(OracleRmanUtils.getDatabaseGroup(firstDi))});
        dto.setTargetStorageVid(InventoryTypeService.toVid(repository("ict-ora-repo-" + System.nanoTime())));
        Long jobId = ProgramInside.system(() -> ProgramInside.bean(JobFacade.class).save(dto));

        String second = "ict-ora2-" + System.nanoTime();
        // Second database, discovered only after the job was saved; its refresh must add it to the
        // job through the group.
        OracleRmanDiscoveryItem secondDi = oracleDatabase(second);
        TreeSet<String> objects = new TreeSet<>();
        // Job objects are gathered as raw source vids, because they are compared with database
        // vids below.
        gr.read(() -> gr.get(Job.class, jobId).getObjects().forEach(o -> objects.add(o.getSourceVid())));
        for (OracleRmanDiscoveryItem di : List.of(firstDi, secondDi)) {
            // Each discovery item's database is looked up, and its vid must be among the job's
            // objects.
            String database = ProgramInside.system(() -> InventoryTypeService.toVid(ProgramInside.bean(OracleRmanDatabaseService.class).getByDi(di)));
            assertTrue(objects.contains(database), database + " in " + objects);
        }
        // the group holds every Oracle database: the job goes, or it would take in those other tests add
        ProgramInside.system(() -> {
            ProgramInside.bean(JobFacade.class).remove(true, jobId);
            return null;
        });
    }

    /** An Oracle database added and refreshed as OracleRmanDiscoveryFacade.create does behind its licence check. */
    private static OracleRmanDiscoveryItem oracleDatabase(String host) throws Exception {
        // Creates a Linux database item with a fixed SID, port and OS login; only the host differs
        // between calls.
        OracleRmanDiscoveryService service = ProgramInside.bean(OracleRmanDiscoveryService.class);
        return ProgramInside.system(() -> {
            OracleRmanDiscoveryItem di = service.create(new CreateOracleRmanDiscoveryItemRequest().setType(OracleRmanDiscoveryItem.TYPE.LINUX)
                    .setDatabaseSid("ORCL").setHost(host).setSshPort(22).setOsUsername("oracle").setOsPassword("secret"));
            // The refresh runs synchronously (async false), so the database exists when this
            // returns, and errors are routed to alerts.
            service.refresh((RefreshDiscoveryItemRequest) new RefreshDiscoveryItemRequest().setDiscoveryItem(di).setAsync(false)
                    .setPreferredErrorTarget(AbstractRequest.ERROR_TARGET.ALERT));
            // The item is read again by id, so the caller gets the state the refresh stored rather
            // than the object create returned.
            return ProgramInside.bean(GenericResolver.class).get(OracleRmanDiscoveryItem.class, di.getId());
        });
    }

    /**
     * Collects the names of a job's objects in a sorted set; an object whose vid no longer
     * resolves to an inventory item is listed by its vid instead, so a gone source still shows.
     */
    private static TreeSet<String> jobObjects(Long jobId) throws Exception {
        GenericResolver gr = ProgramInside.bean(GenericResolver.class);
        TreeSet<String> names = new TreeSet<>();
        gr.read(() -> gr.get(Job.class, jobId).getObjects().forEach(o -> {
            Object item = InventoryUtils.get(gr, o.getSourceVid());
            names.add(item == null ? o.getSourceVid() : ((com.company.product.services.core.model.Identifiable) item).getName());
        }));
        return names;
    }

    /**
     * Builds a job target: a temp folder, a physical transporter on a host ending in .emu, a local
     * forever-incremental repository at that folder, and finally the repository attached.
     */
    private static BackupRepository repository(String name) throws Exception {
        File folder = Files.createTempDirectory(name).toFile();
        return ProgramInside.system(() -> {
            TransporterHost th = ProgramInside.bean(ManagePhysicalTransporterOperation.class).add((AddPhysicalTransporterRequest)
                    new AddPhysicalTransporterRequest().setName(name).setHost(name + ".emu").setPort(9446).setLocal(false).setLoadFactor(6))
                    .getTransporterHost();
            // The transporter is discovered before a repository is created on it by id.
            ProgramInside.bean(TransporterService.class).discover(new DiscoverTransporterRequest().setTransporterHost(th));
            CreateBackupRepositoryRequest request = new CreateBackupRepositoryRequest()
                    .setDataStorageType(BackupRepository.DATA_STORAGE_TYPE.FOREVER_INCREMENTAL)
                    .setCompression(Storage.COMPRESSION.FAST).setDeduplication(true).setEncryption(false);
            request.setTransporterId(th.getId()).setName(name).setType(BackupRepository.TYPE.LOCAL).setPath(folder.getPath())
                    .setPreventModification(false);
            BackupRepository br = ProgramInside.bean(BackupService.class).create(request);
            // Attaching follows create; the returned repository is what the caller turns into the
            // job's target vid.
            ProgramInside.bean(BackupService.class).attach(new AttachBackupRepositoryRequest().setBr(br));
            return br;
        });
    }
}
