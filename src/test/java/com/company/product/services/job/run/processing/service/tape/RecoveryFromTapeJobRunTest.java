/*
 * Builds tape libraries whose cartridges describe VMware backups, then checks recovery-from-tape
 * jobs. Some recover VMs onto a discovered ESXi host; the others restore the backups into a
 * repository. tape() provides the transporter, the library description files, the attached library
 * and the scanned backup objects. recoveryJob() discovers the vCenter once and caches the host vid
 * in the static hostVid for later tests. VM recoveries are started with queue() and awaited with
 * awaitEnd(), while repository recoveries go through save() and PhysicalJobRunTest.run. Every
 * server call is wrapped in ProgramInside.system or read(), and waits use poll() with a 60-second
 * limit.
 */
package com.company.product.services.job.run.processing.service.tape;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.services.job.management.dto.JobDto;
import com.company.product.api.services.tape.backup.dto.TapeBackupObjectDto;
import com.company.product.api.services.tape.device.dto.SaveTapeDeviceRequestDto;
import com.company.product.api.services.tape.device.dto.TapeDeviceDto;
import com.company.product.bootstrap.ProgramInside;
import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.physical.job.PhysicalJobRunTest;
import com.company.product.emulation.plugin.universal.repository.UniversalRepositoryServiceEmulator;
import com.company.product.emulation.plugin.universal.tape.UniversalTapeServiceEmulator;
import com.company.product.hypervisors.vmware.discovery.core.VmwareDiscoveryService;
import com.company.product.hypervisors.vmware.discovery.core.call.CreateVmwareDiscoveryItemRequest;
import com.company.product.hypervisors.vmware.discovery.core.call.RefreshDiscoveryItemRequest;
import com.company.product.hypervisors.vmware.discovery.core.model.EsxHost;
import com.company.product.hypervisors.vmware.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.vmware.discovery.core.model.VmwareDiscoveryItem;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.event.core.model.Event;
import com.company.product.services.ict.IctService;
import com.company.product.services.ict.call.RunIctOnAllJobsRequest;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.executionStep.model.JobExecutionStep;
import com.company.product.services.job.jobExecution.JobExecutionService;
import com.company.product.services.job.jobExecution.model.JobExecution;
import com.company.product.services.job.management.core.JobService;
import com.company.product.services.job.management.core.call.StopJobRequest;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobObject;
import com.company.product.services.job.management.facade.JobFacade;
import com.company.product.services.job.run.jobRunner.VmwareBehindLicenceRunTest;
import com.company.product.services.job.run.jobRunner.thread.tasks.JobRunTask;
import com.company.product.services.tape.backup.facade.TapeBackupFacade;
import com.company.product.services.tape.cartridge.core.TapeCartridgeService;
import com.company.product.services.tape.cartridge.core.model.TapeCartridge;
import com.company.product.services.tape.device.facade.TapeDeviceFacade;
import com.company.product.services.tape.device.library.core.TapeLibraryService;
import com.company.product.services.tape.device.library.core.model.TapeLibrary;
import com.company.product.services.transporter.core.TransporterService;
import com.company.product.services.transporter.core.call.DiscoverTransporterRequest;
import com.company.product.services.transporter.transporterHost.model.RuntimeInfo;
import com.company.product.services.transporter.transporterHost.model.StateInfo;
import com.company.product.services.transporter.loadBalancing.TransporterLoadManagerService;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.ui.api.filter.DataFilter;
import com.company.product.ui.api.filter.DataFilterCriterion;
import com.company.product.ui.api.filter.ListRequest;
import com.company.product.utils.DatetimeUtils;

/**
 * Behind the licence check: a tape library with a cartridge holding a VMware backup sits on an emulated
 * transporter, a vCenter account is discovered against the vSphere stand-in, and a recovery-from-tape job saved through
 * the job facade is run from the run engine's queue (the call JobService.run makes after canRun).
 */
class RecoveryFromTapeJobRunTest {

    /**
     * A nanoTime suffix shared by all tests of the class; each test adds its own prefix (two,
     * load, r2r, fl, six) so their names and LIKE filters do not overlap.
     */
    private static final String TAG = "rft" + System.nanoTime();

    /**
     * Adapts a Supplier to the ExecuteAndReturnClosure that readAndReturn takes, so a query runs
     * inside a read transaction. The cast to R is unchecked, so a wrong type only shows at the
     * caller's use of the result.
     */
    private static <T> T read(java.util.function.Supplier<T> query) throws Exception {
        GenericResolver gr = ProgramInside.bean(GenericResolver.class);
        return gr.readAndReturn(new ExecuteAndReturnClosure() {
            @Override
            @SuppressWarnings("unchecked")
            public <R> R execute() {
                return (R) query.get();
            }
        });
    }

    /**
     * Runs the probe in the system context every 300 ms until done accepts the result, for at most
     * 60 seconds. On timeout it throws an AssertionError that carries the last value seen. done
     * may receive null, as in awaitEnd.
     */
    private static <T> T poll(ProgramInside.Work<T> probe, java.util.function.Predicate<T> done) throws Exception {
        T value = null;
        // The sleep sits in the update clause, so the first probe runs at once and a sleep only
        // follows a value that was not accepted.
        for (long end = System.currentTimeMillis() + 60_000; System.currentTimeMillis() < end; Thread.sleep(300)) {
            value = ProgramInside.system(probe);
            if (done.test(value)) {
                return value;
            }
        }
        throw new AssertionError("timed out, last " + value);
    }

    @Test
    void vmIsRecoveredFromATapeCartridge() throws Exception {
        GenericResolver gr = ProgramInside.bean(GenericResolver.class);
        Tape tape = tape(TAG, "vm");
        TapeDeviceDto library = tape.library();
        TapeCartridge cartridge = tape.cartridge();
        TapeDeviceFacade devices = ProgramInside.bean(TapeDeviceFacade.class);
        // A single VM "vm" gives the backup name TAG-vm, which the recovered VM name below is
        // built from.
        long jobId = recoveryJob(TAG + "-job", tape.backups());
        Job job = read(() -> gr.get(Job.class, jobId));
        queue(job);
        // after = 0 accepts the first execution of the job that reached a terminal state.
        JobExecution je = awaitEnd(job, 0);
        assertEquals(JobExecution.STATE.SUCCEEDED, je.getState());
        assertEquals(JobExecutionStep.STATE.SUCCEEDED, read(() -> gr.getMultipleByAttribute(JobExecutionStep.class, null, "jobExecution", je)).get(0).getState());
        // the VM is made in the vCenter from the recovery point on the cartridge
        String recovered = read(() -> gr.getMultipleByAttribute(JobObject.class, null, JobObject.JOB_FIELD, gr.get(Job.class, jobId)).get(0).getTargetVid());
        // The expected name is the backup name plus -recovered: TAG-vm becomes TAG-vm-recovered.
        assertEquals(TAG + "-vm-recovered", read(() -> ((VirtualMachine) InventoryUtils.get(gr, recovered)).getName()));
        List<String> events = read(() -> gr.getMultipleByAttribute(Event.class, null, "jobId", jobId)).stream().map(Event::getName).toList();
        assertTrue(events.contains("tape.library.read.cartridge.succeeded.event"), events.toString());
        // the cartridge went back into its slot once the run was done with it
        assertFalse(events.contains("error228"), events.toString());
        // A non-null slot means the cartridge is back in the library and not left in the drive.
        assertNotNull(ProgramInside.system(() -> ProgramInside.bean(TapeLibraryService.class).getSlotByInsertedCartridge(cartridge)));

        // with the library detached the cartridge is out of reach: the run waits for it until it is stopped (the call
        // JobService.stop makes after the facade's licence check)
        ProgramInside.system(() -> {
            devices.detach(ApiConstants.TAPE_DEVICE_TYPE.TAPE_LIBRARY, library.getId());
            return null;
        });
        // Waiting for attached to read FALSE keeps the second run from starting while the library
        // still reports itself attached.
        poll(() -> devices.getDeviceInfo(ApiConstants.TAPE_DEVICE_TYPE.TAPE_LIBRARY, library.getId()), d -> Boolean.FALSE.equals(d.getAttached()));
        JobExecutionService executions = ProgramInside.bean(JobExecutionService.class);
        queue(job);
        // Stopping only once the current action is RunExecutionSteps makes the stop land while the
        // run waits for the cartridge, not while the task is still queued.
        poll(() -> executions.getCurrentActionName(job), "RunExecutionSteps"::equals);
        ProgramInside.system(() -> {
            ProgramInside.bean(JobService.class).stop(new StopJobRequest().setJobIds(new Long[] {jobId}));
            return null;
        });
        // Passing the first execution's id skips the SUCCEEDED run and waits for the one that was
        // stopped.
        JobExecution stopped = awaitEnd(job, je.getId());
        assertEquals(JobExecution.STATE.STOPPED, stopped.getState());
        // The count covers the events of both runs of the job together, so the assertion holds
        // only if they add up to one started event.
        assertEquals(1, read(() -> gr.getMultipleByAttribute(Event.class, null, "jobId", jobId)).stream()
                .filter(e -> "tape.library.read.cartridge.started.event".equals(e.getName())).count());
    }

    /** A recovery from tape of two VMs recovers both, the second selecting its transporters as the first did. */
    @Test
    void twoVmsAreRecoveredFromATapeCartridge() throws Exception {
        GenericResolver gr = ProgramInside.bean(GenericResolver.class);
        // Both VMs, vm1 and vm2, come from the same cartridge.
        long jobId = recoveryJob("two" + TAG, tape("two" + TAG, "vm1", "vm2").backups());
        Job job = read(() -> gr.get(Job.class, jobId));
        queue(job);
        assertEquals(JobExecution.STATE.SUCCEEDED, awaitEnd(job, 0).getState());
        // The names are sorted so that the order of the job objects does not matter, e.g.
        // [twoX-vm1-recovered, twoX-vm2-recovered] for a TAG of X.
        assertEquals("[two" + TAG + "-vm1-recovered, two" + TAG + "-vm2-recovered]", read(() -> gr.getMultipleByAttribute(JobObject.class,
                null, JobObject.JOB_FIELD, gr.get(Job.class, jobId)).stream().map(jo -> ((VirtualMachine) InventoryUtils.get(gr, jo.getTargetVid())).getName())
                .sorted().toList()).toString());
    }

    /** A recovery from tape that ended leaves no load on the tape's transporter, which later runs would wait for. */
    @Test
    void aRecoveryFromTapeLeavesNoLoadOnTheTapesTransporter() throws Exception {
        GenericResolver gr = ProgramInside.bean(GenericResolver.class);
        Tape tape = tape("load" + TAG, "vm");
        long jobId = recoveryJob("load" + TAG, tape.backups());
        Job job = read(() -> gr.get(Job.class, jobId));
        queue(job);
        assertEquals(JobExecution.STATE.SUCCEEDED, awaitEnd(job, 0).getState());
        // An empty list of assigned jobs prints as [], which is the only accepted value.
        assertEquals("[]", ProgramInside.system(() -> ProgramInside.bean(TransporterLoadManagerService.class).getAssignedJobs(tape.th())).toString());
    }

    /**
     * The backups of two VMs (two points each) copied to a cartridge are recovered from it into a repository,
     * each with its points.
     */
    @Test
    void twoVmsBackupsCopiedToTapeAreRecoveredIntoARepository() throws Exception {
        GenericResolver gr = ProgramInside.bean(GenericResolver.class);
        String tag = "r2r" + TAG;
        BackupRepository source = VmwareBehindLicenceRunTest.repository(tag);
        // The VMs are filtered by this discovery item's id because other tests of the class
        // discover vCenters whose inventories hold VMs with the same names.
        String[] vms = ProgramInside.system(() -> {
            VmwareDiscoveryService vmware = ProgramInside.bean(VmwareDiscoveryService.class);
            VmwareDiscoveryItem di = vmware.create(new CreateVmwareDiscoveryItemRequest().setName(tag + "-vc").setType(VmwareDiscoveryItem.TYPE.VC)
                    .setHost(tag + "-vc.lab.local").setUsername("administrator@vsphere.local").setPassword("secret"));
            vmware.refresh(new RefreshDiscoveryItemRequest(di).setAfterChange(true));
            return read(() -> gr.getAll(VirtualMachine.class).stream().filter(vm -> di.getId().equals(vm.getDiscoveryItem().getId())
                    && List.of("web-01", "db-01").contains(vm.getName())).map(InventoryTypeService::toVid).toArray(String[]::new));
        });
        long backup = save(new JobDto().setType("BACKUP").setSources(vms).setTargetStorageVid(InventoryTypeService.toVid(source)));
        // Two successful runs of the same backup job into the source repository.
        assertEquals(JobExecution.STATE.SUCCEEDED, PhysicalJobRunTest.run(backup).getState());
        assertEquals(JobExecution.STATE.SUCCEEDED, PhysicalJobRunTest.run(backup).getState());
        // Every backup object in the source repository becomes a source of the copy to tape.
        String[] backups = read(() -> gr.getMultipleByAttribute(BackupObject.class, null, "repository", gr.get(BackupRepository.class, source.getId()))
                .stream().map(InventoryTypeService::toVid).toArray(String[]::new));
        // With no VM names, no backups are written to the cartridge and the wait for backup
        // objects ends once the list has zero items.
        TapeDeviceDto library = tape(tag).library();
        // The copy targets the tape library's inventory vid, so the backups land on its cartridge.
        assertEquals(JobExecution.STATE.SUCCEEDED, PhysicalJobRunTest.run(save(new JobDto().setType("BACKUP_COPY").setSources(backups)
                .setTargetStorageVid(read(() -> InventoryTypeService.toVid(gr.get(TapeLibrary.class, library.getId())))))).getState());
        BackupRepository target = VmwareBehindLicenceRunTest.repository(tag + "-t");
        assertEquals(JobExecution.STATE.SUCCEEDED, PhysicalJobRunTest.run(save(new JobDto().setType("RECOVERY_BACKUPS_FROM_TAPE").setSources(backups)
                .setTargetStorageVid(InventoryTypeService.toVid(target)).setOptions(Map.of("backupEncryptionMode", "NONE")))).getState());
        // Each entry is the backup's name, a space and its number of savepoints, sorted by name,
        // for the backups found in the target repository.
        assertEquals("[db-01 1, web-01 1]", read(() -> gr.getMultipleByAttribute(BackupObject.class, null, "repository", gr.get(BackupRepository.class,
                target.getId())).stream().map(bo -> bo.getName() + " " + bo.getSavepoints().size()).sorted().toList()).toString());
    }

    /** A recovery from tape into a repository that failed leaves no load on the tape's or the repository's transporter. */
    @Test
    void aFailedRecoveryFromTapeIntoARepositoryLeavesNoLoad() throws Exception {
        Tape tape = tape("fl" + TAG, "vm1", "vm2");
        BackupRepository target = VmwareBehindLicenceRunTest.repository("fl" + TAG);
        // The marker file goes under the target's repository folder; the run is asserted to end
        // FAILED with it in place.
        write(Path.of(target.getPath(), "repository", UniversalRepositoryServiceEmulator.DETACHED_FILE), "detached");
        assertEquals(JobExecution.STATE.FAILED, PhysicalJobRunTest.run(save(new JobDto().setType("RECOVERY_BACKUPS_FROM_TAPE").setSources(tape.backups())
                .setTargetStorageVid(InventoryTypeService.toVid(target)).setOptions(Map.of("backupEncryptionMode", "NONE")))).getState());
        TransporterLoadManagerService loads = ProgramInside.bean(TransporterLoadManagerService.class);
        // Both summaries must be null; concatenated they print "null null", and any leftover load
        // on either transporter changes the string.
        assertEquals("null null", ProgramInside.system(() -> loads.getSummary(tape.th()) + " " + loads.getSummary(target.getTransporterHost())));
    }

    /**
     * Six backups from tape (more than the tape transporter's load factor 4 and the four job objects run
     * at a time) are recovered into a repository; the job is saved again with the backup first whose job object comes
     * fifth or later out of the run's steps (a HashMap by job-object vid), as it may by luck of ids.
     */
    @Test
    void sixBackupsAreRecoveredFromTapeIntoARepository() throws Exception {
        GenericResolver gr = ProgramInside.bean(GenericResolver.class);
        BackupRepository target = VmwareBehindLicenceRunTest.repository("six" + TAG);
        JobDto dto = new JobDto().setType("RECOVERY_BACKUPS_FROM_TAPE").setSources(tape("six" + TAG, "vm1", "vm2", "vm3", "vm4", "vm5", "vm6").backups())
                .setTargetStorageVid(InventoryTypeService.toVid(target)).setOptions(Map.of("backupEncryptionMode", "NONE"));
        long jobId = save(dto);
        List<JobObject> jos = read(() -> gr.getMultipleByAttribute(JobObject.class, null, JobObject.JOB_FIELD, gr.get(Job.class, jobId)));
        // For each job object, a HashMap is filled with it first and then all the others, and its
        // position in values() is checked. Re-putting a key keeps its entry, so the position
        // depends only on the keys' hashing. An index of 4 or more means fifth or later; if no job
        // object qualifies, orElseThrow fails the test.
        JobObject first = jos.stream().filter(jo -> {
            Map<String, JobObject> steps = new HashMap<>(6);
            steps.put(InventoryTypeService.toVid(jo), jo);
            jos.forEach(o -> steps.put(InventoryTypeService.toVid(o), o));
            return new ArrayList<>(steps.values()).indexOf(jo) >= 4;
        }).findFirst().orElseThrow();
        // Moves the chosen backup's source to the front of the list, then saves the same job id
        // again with the reordered sources.
        List<String> sources = new ArrayList<>(List.of(dto.getSources()));
        sources.remove(first.getSourceVid());
        sources.add(0, first.getSourceVid());
        save(dto.setId(jobId).setSources(sources.toArray(String[]::new)));
        assertEquals(JobExecution.STATE.SUCCEEDED, PhysicalJobRunTest.run(jobId).getState());
        // All six backups must arrive in the target repository.
        assertEquals(6, read(() -> gr.getMultipleByAttribute(BackupObject.class, null, "repository", gr.get(BackupRepository.class, target.getId())).size()));
    }

    /** Saves the VMware job through the job facade; the inventory check then maps it. */
    private static long save(JobDto dto) throws Exception {
        return ProgramInside.system(() -> {
            // The name includes the type and a fresh nanoTime, so each call, including a re-save
            // of the same id, gives a distinct name; the hypervisor type is always VMWARE.
            long id = ProgramInside.bean(JobFacade.class).save(dto.setName(TAG + "-" + dto.getType() + "-" + System.nanoTime()).setHvType("VMWARE"));
            for (IctService.REASON reason : new IctService.REASON[] {IctService.REASON.AFTER_HYPERVISOR_DISCOVERY, IctService.REASON.AFTER_REPOSITORY_DISCOVERY}) {
                ProgramInside.bean(IctService.class).runIctOnAllJobs(RunIctOnAllJobsRequest.sync(reason, CommonConstants.HvType.VMWARE));
            }
            return id;
        });
    }

    /** A tape library on its own (emulated) transporter, its cartridge holding a scanned VMware backup of each VM named. */
    private record Tape(TransporterHost th, TapeDeviceDto library, TapeCartridge cartridge, String[] backups) {
    }

    /**
     * Builds a Tape whose backup list holds one entry per name in vms; an empty vms gives a
     * cartridge with no backups.
     */
    private static Tape tape(String tag, String... vms) throws Exception {
        GenericResolver gr = ProgramInside.bean(GenericResolver.class);
        TransporterHost th = ProgramInside.system(() -> {
            // The transporter gets load factor 4 and both the vSphere and the
            // repository-management capability. applyEditChanges runs before the save.
            TransporterHost t = new TransporterHost().setType(TransporterHost.TYPE.GENERIC).setName(tag).setHost(tag + ".lab.local")
                    .setPort(9446).setLoadFactor(4).setStateInfo(StateInfo.createAfterInitialCreationState()).setRuntimeInfo(new RuntimeInfo())
                    .setAllowVmwarevSphereCapability(true).setAllowRepositoryManagementCapability(true).setAdded(DatetimeUtils.getCurrentDatetime());
            t.applyEditChanges();
            TransporterHost[] saved = new TransporterHost[1];
            // The one-element array carries the saved host out of the write lambda, which cannot
            // assign a local variable.
            gr.write(() -> { saved[0] = gr.save(t); });
            ProgramInside.bean(TransporterService.class).discover(new DiscoverTransporterRequest().setTransporterHost(saved[0]));
            return saved[0];
        });
        // The tape emulator folder is keyed by the transporter's host name, so each tag gets its
        // own library files.
        Path host = Path.of(UniversalTapeServiceEmulator.getTapeEmulatorFolder(th.getHost()));
        // nanoTime modulo 100000000 in base 36, upper-cased, after an R. For example, 12345678
        // becomes R7CLZI, and the result is never longer than seven characters.
        String barcode = "R" + Long.toString(System.nanoTime() % 100000000L, 36).toUpperCase();
        write(host.resolve("library_1/library.txt"), "{\"identifier\":{\"uuid\":\"" + tag + "-lib\",\"path\":\"library_1\"},\"vendor\":\"EMU\"}");
        write(host.resolve("library_1/drive_0/drive.txt"), "{\"identifier\":{\"uuid\":\"" + tag + "-drv\",\"path\":\"drive_0\"},\"vendor\":\"EMU\"}");
        List<String> backups = new ArrayList<>();
        for (String vm : vms) {
            // Each backup gets uuid tag-bo-vm, name tag-vm and one FULL savepoint created an hour
            // (3,600,000 ms) earlier. With tag loadX and vm "vm", the name is loadX-vm, which the
            // LIKE filter below matches.
            backups.add("{\"hypervisor\":\"VMWARE\",\"uuid\":\"" + tag + "-bo-" + vm + "\",\"name\":\"" + tag + "-" + vm + "\",\"sourceType\":\"VM_BACKUP\","
                    + "\"savepoints\":[{\"uuid\":\"" + tag + "-sp-" + vm + "\",\"name\":\"" + tag + "-" + vm + "\",\"created\":"
                    + (System.currentTimeMillis() - 3_600_000L) + ",\"type\":\"FULL\",\"vmIdentifier\":\"" + vm + "\"}]}");
        }
        write(host.resolve("library_1/slot_normal_1/cartridge.txt"), "{\"cartridge\":{\"identifier\":{\"uuid\":\"" + tag
                + "-c\",\"barcode\":\"" + barcode + "\"},\"content\":\"SUPPORTED\",\"accessType\":\"RW\"},\"backupObjects\":["
                + String.join(",", backups) + "]}");
        TapeDeviceFacade devices = ProgramInside.bean(TapeDeviceFacade.class);
        // The changer is the first library the transporter lists, which is the library_1 written
        // above.
        TapeDeviceDto library = ProgramInside.system(() -> devices.create(new SaveTapeDeviceRequestDto().setType(ApiConstants.TAPE_DEVICE_TYPE.TAPE_LIBRARY)
                .setName(tag).setTransporterId(th.getId()).setChanger(devices.listPhysicalDevices(th.getId()).getLibraries().get(0))));
        poll(() -> devices.getDeviceInfo(ApiConstants.TAPE_DEVICE_TYPE.TAPE_LIBRARY, library.getId()), d -> Boolean.TRUE.equals(d.getAttached()));
        // The barcode built above picks this run's cartridge.
        TapeCartridge cartridge = ProgramInside.system(() -> ProgramInside.bean(TapeCartridgeService.class).getByBarcode(barcode));
        ProgramInside.system(() -> {
            devices.scanCartridge(cartridge.getId());
            return null;
        });
        // A LIKE filter on tag- finds only this tag's backups, sorted by name.
        ListRequest byName = new ListRequest().setFilter(new DataFilter().setSort("NAME").setCriteria(new ArrayList<>(List.of(
                new DataFilterCriterion().setName("NAME").setType(DataFilterCriterion.TYPE.LIKE).setValue(tag + "-%")))));
        // The wait ends once as many backup objects are listed as VMs were named.
        List<TapeBackupObjectDto> found = poll(() -> ProgramInside.bean(TapeBackupFacade.class).getBackupObjects(byName).getItems(),
                l -> l.size() == vms.length);
        // Waiting until the library holds neither a shared nor an exclusive lock keeps a job
        // started right after from finding it busy.
        poll(() -> devices.getDeviceInfo(ApiConstants.TAPE_DEVICE_TYPE.TAPE_LIBRARY, library.getId()), d -> !d.isLockedShared() && !d.isLockedExclusive());
        return new Tape(th, library, cartridge, found.stream().map(TapeBackupObjectDto::getVid).toArray(String[]::new));
    }

    /**
     * Set by the first recoveryJob call and reused by every later call in the class, so all VM
     * recoveries target the host of the TAG-vc discovery.
     */
    private static String hostVid;

    /** A recovery-from-tape job of the backups onto esxi-01 of a vCenter account discovered against the vSphere stand-in. */
    private static long recoveryJob(String name, String... backups) throws Exception {
        GenericResolver gr = ProgramInside.bean(GenericResolver.class);
        if (hostVid == null) {
            hostVid = ProgramInside.system(() -> {
                VmwareDiscoveryService vmware = ProgramInside.bean(VmwareDiscoveryService.class);
                VmwareDiscoveryItem di = vmware.create(new CreateVmwareDiscoveryItemRequest().setName(TAG + "-vc").setType(VmwareDiscoveryItem.TYPE.VC)
                        .setHost(TAG + "-vc.lab.local").setUsername("administrator@vsphere.local").setPassword("secret"));
                vmware.refresh(new RefreshDiscoveryItemRequest(di).setAfterChange(true));
                // The filter by discovery item id is needed because other discoveries in the class
                // also hold an esxi-01.lab.local. If none matches, hostVid stays null,
                // assertNotNull fails, and the next call discovers again.
                return read(() -> gr.getMultipleByAttribute(EsxHost.class, null, "name", "esxi-01.lab.local").stream()
                        .filter(h -> di.getId().equals(h.getDiscoveryItem().getId())).map(InventoryTypeService::toVid).findFirst().orElse(null));
            });
        }
        assertNotNull(hostVid);
        return ProgramInside.system(() -> {
            // Unlike save(), only the AFTER_HYPERVISOR_DISCOVERY check runs, and the target is the
            // host vid rather than a storage vid.
            long id = ProgramInside.bean(JobFacade.class).save(new JobDto().setType("RECOVERY_VMS_FROM_TAPE").setName(name)
                    .setHvType("VMWARE").setSources(backups).setTargetLuVid(hostVid));
            ProgramInside.bean(IctService.class).runIctOnAllJobs(RunIctOnAllJobsRequest.sync(IctService.REASON.AFTER_HYPERVISOR_DISCOVERY,
                    CommonConstants.HvType.VMWARE));
            return id;
        });
    }

    /** Queues a run of the job in the run engine, as JobService.run does after canRun. */
    private static void queue(Job job) throws Exception {
        ProgramInside.system(() -> {
            // A manual, non-resumed run of all objects, queued under the system account and
            // initiated by the current one.
            ProgramInside.bean(JobExecutionService.class).queue(new JobRunTask().setType(JobRunTask.TYPE.RUN).setJob(job)
                    .setAccountInfo(BasicAccountInfo.createSystem()).setInitiatedByInfo(BasicAccountInfo.createCurrent())
                    .setScheduled(false).setRunType(JobRunTask.RUN_TYPE.ALL).setResume(false));
            return null;
        });
    }

    /** The execution after the given one, once it ended and the engine let the job go. */
    private static JobExecution awaitEnd(Job job, long after) throws Exception {
        GenericResolver gr = ProgramInside.bean(GenericResolver.class);
        JobExecutionService executions = ProgramInside.bean(JobExecutionService.class);
        // Returns the first terminal execution newer than after, but only once the engine no
        // longer runs the job, so a following queue() does not meet a job still held.
        return poll(() -> read(() -> gr.getMultipleByAttribute(JobExecution.class, null, "job", job)).stream()
                .filter(e -> e.getId() > after && JobExecution.STATE.isTerminal(e.getState())).findFirst().orElse(null),
                e -> e != null && !executions.isRunningNow(job));
    }

    private static void write(Path file, String content) throws Exception {
        // Creates the parent folders first, such as library_1/drive_0, which the writes in tape()
        // need.
        Files.createDirectories(file.getParent());
        Files.writeString(file, content, StandardCharsets.UTF_8);
    }
}
