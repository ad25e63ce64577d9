/*
 * Tests NAS share discovery and a NAS backup job by calling the discovery service directly and
 * polling the stored item until its background refresh settles. Both tests deploy transporter
 * hosts through the physical transporter operation. The discover helper then creates a CIFS item
 * bound to that transporter, starts an asynchronous refresh that reports errors as an alert, and
 * waits up to 30 seconds for a settled state. The first test checks a reachable share and an
 * offline transporter. The second writes files under the share emulator folder, discovers two
 * shares, runs a backup job over them and lists what each backup object's last savepoint holds.
 */
package com.company.product.hypervisors.nas;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.company.product.api.services.job.management.dto.JobDto;
import com.company.product.bootstrap.ProgramInside;
import com.company.product.emulation.flr.VirtualMountEmulatedSession;
import com.company.product.emulation.plugin.universal.repository.UniversalRepositoryServiceEmulator;
import com.company.product.emulation.plugin.universal.transporter.TransporterServiceEmulator;
import com.company.product.hypervisors.nas.discovery.core.NasDiscoveryService;
import com.company.product.hypervisors.nas.discovery.core.call.CreateNasDiscoveryItemRequest;
import com.company.product.hypervisors.nas.discovery.core.call.RefreshDiscoveryItemRequest;
import com.company.product.hypervisors.nas.discovery.core.model.NasDiscoveryItem;
import com.company.product.hypervisors.nas.discovery.core.model.NasFileShare;
import com.company.product.hypervisors.nas.discovery.core.model.StateInfo;
import com.company.product.hypervisors.nas.discovery.core.services.NasFileShareService;
import com.company.product.hypervisors.physical.job.PhysicalJobRunTest;
import com.company.product.hypervisors.physical.transporter.core.call.DeployPhysicalTransporterRequest;
import com.company.product.hypervisors.physical.transporter.core.operations.ManagePhysicalTransporterOperation;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.dao.Restriction;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.request.AbstractRequest;
import com.company.product.services.core.state.Stateful;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.jobExecution.model.JobExecution;
import com.company.product.services.job.management.facade.JobFacade;
import com.company.product.services.job.run.jobRunner.VmwareBehindLicenceRunTest;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

/**
 * Behind the licence check of NasDiscoveryFacade.create: the share is added through the discovery service
 * with the request the facade builds and refreshed as the facade does (in the background, errors on the item),
 * read through an emulated transporter.
 */
class NasDiscoveryBehindLicenceTest {

    @Test
    void discoversAShareThroughItsTransporterAndRemovesANewItemItCannotRead() throws Exception {
        // The host and path carry nanoTime suffixes so each run creates a new transporter and a
        // new item rather than meeting one left by an earlier run.
        NasDiscoveryItem di = discover(transporter("nas-th-" + System.nanoTime()), "//filer/share-" + System.nanoTime());
        assertEquals(Stateful.STATE.OK, di.getState());
        // A NONE change status on an OK item is also what discover waits for, so the refresh has
        // finished writing the share before getByDi reads it.
        assertEquals(StateInfo.CHANGE_STATUS.NONE, di.getStateInfo().getChangeStatus());
        // The share is looked up by its discovery item inside ProgramInside.system, as every bean
        // call in this class is made.
        NasFileShare share = ProgramInside.system(() -> ProgramInside.bean(NasFileShareService.class).getByDi(di));
        assertEquals(Hierarchical.CONDITION.NORMAL, share.getCondition());
        assertEquals(di.getPath(), share.getPath());

        // a transporter that cannot be reached: the new item gets the reason as its alert and keeps no share
        TransporterHost offline = transporter("nas-off-" + System.nanoTime());
        // Writing OFFLINE_FILE into this host's emulator folder is what makes the transporter
        // emulator treat the host as unreachable; createDirectories comes first so the write has a
        // folder to land in.
        File folder = TransporterServiceEmulator.getTransporterEmulatorFolder(offline.getHost());
        Files.createDirectories(folder.toPath());
        Files.writeString(new File(folder, TransporterServiceEmulator.OFFLINE_FILE).toPath(), "");
        NasDiscoveryItem failed = discover(offline, "//filer/gone-" + System.nanoTime());
        assertEquals(Stateful.STATE.INACCESSIBLE, failed.getState());
        assertNotNull(failed.getStateInfo().getAlert());
        // The alert text must contain the offline host followed by the quoted phrase; the full
        // description is passed as the assertion message so a mismatch shows the whole text.
        assertTrue(failed.getStateInfo().getAlert().getDescription().contains(offline.getHost() + "\" assigned to file share"), failed.getStateInfo().getAlert().getDescription());
        // getByDi returns null here rather than throwing, which is how the test sees that the
        // failed item has no share.
        assertNull(ProgramInside.system(() -> ProgramInside.bean(NasFileShareService.class).getByDi(failed)));
    }

    /** A NAS backup, run behind the licence check: each share's folders become one point of the share's backup. */
    @Test
    void backsUpTheMappedFoldersOfTwoSharesButTheExcludedFiles() throws Exception {
        // The tag names the filer folder, the share host in both paths, the transporter, the
        // repository and the job, so every object of this run can be told apart.
        String tag = "nasb" + System.nanoTime();
        File filer = new File(UniversalRepositoryServiceEmulator.getShareEmulatorFolder(), tag);
        // Four files under two top folders: a holds docs, docs/tmp and music, b holds data; each
        // file's content is its own relative path.
        for (String file : new String[] {"a/docs/plan.txt", "a/docs/tmp/scratch.txt", "a/music/song.mp3", "b/data/table.csv"}) {
            new File(filer, file).getParentFile().mkdirs();
            Files.writeString(new File(filer, file).toPath(), file);
        }
        TransporterHost th = transporter(tag + "-th");
        GenericResolver gr = ProgramInside.bean(GenericResolver.class);
        // the share's transporter carries the copy: its maximum load, as its edit sets it
        ProgramInside.system(() -> {
            // The host is reloaded by id and saved inside a write transaction with load factor 4,
            // rather than changing the instance returned by the deploy.
            gr.write(() -> gr.save(gr.get(TransporterHost.class, th.getId()).setLoadFactor(4)));
            return null;
        });
        // The share path "//" + tag + "/a" names the folder a under the filer folder written
        // above; the discovered share's vid becomes a job source and a key of the object options.
        String a = InventoryTypeService.toVid(ProgramInside.system(() -> ProgramInside.bean(NasFileShareService.class).getByDi(discover(th, "//" + tag + "/a"))));
        String b = InventoryTypeService.toVid(ProgramInside.system(() -> ProgramInside.bean(NasFileShareService.class).getByDi(discover(th, "//" + tag + "/b"))));
        BackupRepository repository = VmwareBehindLicenceRunTest.repository(tag);
        // Object options are keyed by share vid: componentMappings lists the folders taken by
        // sourceIdentifier, and excludedItems is a path relative to the share.
        long jobId = ProgramInside.system(() -> ProgramInside.bean(JobFacade.class).save(new JobDto().setType("BACKUP").setHvType("NAS").setName(tag)
                .setSources(new String[] {a, b}).setTargetStorageVid(InventoryTypeService.toVid(repository)).setObjectOptions(Map.of(
                        a, Map.of("componentMappings", List.of(Map.of("sourceIdentifier", "docs", "type", "NORMAL")), "excludedItems", "docs/tmp"),
                        b, Map.of("componentMappings", List.of(Map.of("sourceIdentifier", "data", "type", "NORMAL")))))));
        // The job runs through PhysicalJobRunTest.run; only a SUCCEEDED execution makes the file
        // checks below meaningful.
        assertEquals(JobExecution.STATE.SUCCEEDED, PhysicalJobRunTest.run(jobId).getState());

        List<String> backups = new ArrayList<>();
        ProgramInside.system(() -> {
            // Backup objects of the repository are read in case-insensitive name order, which
            // fixes share a before share b in the final string.
            gr.read(() -> gr.getMultipleByAttribute(BackupObject.class, Restriction.NAME_ASC_CI, "repository", gr.get(BackupRepository.class, repository.getId()))
                    .forEach(bo -> {
                        // Each point is read from the emulator's mount folder at the object uuid,
                        // then the last savepoint uuid, then disk-0/share.
                        File point = new File(new File(new File(UniversalRepositoryServiceEmulator.getRepositoryEmulatorFolder(),
                                VirtualMountEmulatedSession.MOUNT_FOLDER), bo.getUuid()), bo.getLastSavepoint().getUuid() + "/disk-0/share");
                        // If the point folder does not exist, list returns null and List.of fails,
                        // so the test errors instead of comparing.
                        String[] folders = point.list();
                        // Each entry reads name, hvType, savepoint count, top folders and the
                        // files of the first folder, for example "//nasb123/a NAS 1 [docs]
                        // [plan.txt]".
                        backups.add(bo.getName() + " " + bo.getHvType() + " " + bo.getSavepoints().size() + " " + List.of(folders)
                                + " " + List.of(new File(point, folders[0]).list()));
                    }));
            return null;
        });
        // share a keeps docs/plan.txt only (its music is not mapped, docs/tmp excluded), share b its data
        assertEquals("[//" + tag + "/a NAS 1 [docs] [plan.txt], //" + tag + "/b NAS 1 [data] [table.csv]]", backups.toString());
    }

    /**
     * Deploys a remote transporter whose name and host are both the given string, on port 9443,
     * not firewalled and open to modification, and returns the host from the deploy result.
     */
    private static TransporterHost transporter(String host) throws Exception {
        DeployPhysicalTransporterRequest request = new DeployPhysicalTransporterRequest();
        request.setName(host);
        request.setHost(host);
        request.setPort(9443);
        request.setLocal(false);
        request.setPreventModification(false);
        request.setFirewalled(false);
        return ProgramInside.system(() -> ProgramInside.bean(ManagePhysicalTransporterOperation.class).deploy(request).getTransporterHost());
    }

    /**
     * Creates the CIFS item with fixed credentials and starts the refresh inside one system call,
     * returning only the id because the item is reloaded afresh on each poll.
     */
    private static NasDiscoveryItem discover(TransporterHost th, String path) throws Exception {
        NasDiscoveryService service = ProgramInside.bean(NasDiscoveryService.class);
        GenericResolver gr = ProgramInside.bean(GenericResolver.class);
        Long id = ProgramInside.system(() -> {
            NasDiscoveryItem di = service.create(new CreateNasDiscoveryItemRequest().setName(path).setPath(path)
                    .setConnectionType(NasDiscoveryItem.CONNECTION_TYPE.CIFS).setUsername("backup").setPassword("secret")
                    .setTransporterHost(th));
            service.refresh((RefreshDiscoveryItemRequest) new RefreshDiscoveryItemRequest().setDiscoveryItem(di).setAsync(true)
                    .setPreferredErrorTarget(AbstractRequest.ERROR_TARGET.ALERT));
            return di.getId();
        });
        // Polls every 200 ms for up to 30 seconds; once the deadline passes the loop ends and the
        // AssertionError below is thrown.
        for (long end = System.currentTimeMillis() + 30_000; System.currentTimeMillis() < end; Thread.sleep(200)) {
            NasDiscoveryItem di = ProgramInside.system(() -> gr.get(NasDiscoveryItem.class, id));
            // A settled item has status NONE and a state set, and an OK item must also show change
            // status NONE; an item in any other state, such as INACCESSIBLE, is returned as soon
            // as its status is NONE.
            if (di.getStateInfo().getStatus() == StateInfo.STATUS.NONE && di.getState() != null
                    && (di.getState() != Stateful.STATE.OK || di.getStateInfo().getChangeStatus() == StateInfo.CHANGE_STATUS.NONE)) {
                return di;
            }
        }
        throw new AssertionError("the discovery of " + path + " did not end");
    }
}
