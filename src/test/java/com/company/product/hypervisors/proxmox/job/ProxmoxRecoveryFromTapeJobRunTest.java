/*
 * Runs a VM recovery from tape end to end against the in-process program and a local
 * ProxmoxStandInServer. The flow starts with a transporter host, whose emulator folder gets
 * library, drive and cartridge files. A tape library device is made from those files, its
 * cartridge is scanned, a Proxmox cluster is discovered, and a recovery job is saved and queued.
 * Each step waits for the previous one through poll, which re-runs a query until a condition
 * holds. The finally block removes the job and the discovery item and stops the server, whether or
 * not the assertions passed.
 */
package com.company.product.hypervisors.proxmox.job;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.services.job.management.dto.JobDto;
import com.company.product.api.services.tape.backup.dto.TapeBackupObjectDto;
import com.company.product.api.services.tape.device.dto.SaveTapeDeviceRequestDto;
import com.company.product.api.services.tape.device.dto.TapeDeviceDto;
import com.company.product.bootstrap.ProgramInside;
import com.company.product.emulation.plugin.universal.tape.UniversalTapeServiceEmulator;
import com.company.product.hypervisors.proxmox.discovery.core.ProxmoxDiscoveryService;
import com.company.product.hypervisors.proxmox.discovery.core.call.CreateProxmoxDiscoveryItemRequest;
import com.company.product.hypervisors.proxmox.discovery.core.call.RefreshDiscoveryItemRequest;
import com.company.product.hypervisors.proxmox.discovery.core.model.ProxmoxDiscoveryItem;
import com.company.product.hypervisors.proxmox.discovery.core.model.ProxmoxHost;
import com.company.product.hypervisors.proxmox.discovery.core.model.VirtualMachine;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.jobExecution.JobExecutionService;
import com.company.product.services.job.jobExecution.model.JobExecution;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobObject;
import com.company.product.services.job.management.facade.JobFacade;
import com.company.product.services.job.run.jobRunner.thread.tasks.JobRunTask;
import com.company.product.services.tape.cartridge.core.TapeCartridgeService;
import com.company.product.services.tape.cartridge.core.model.TapeCartridge;
import com.company.product.services.tape.device.facade.TapeDeviceFacade;
import com.company.product.services.transporter.core.TransporterService;
import com.company.product.services.transporter.core.call.DiscoverTransporterRequest;
import com.company.product.services.transporter.transporterHost.model.RuntimeInfo;
import com.company.product.services.transporter.transporterHost.model.StateInfo;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.ui.api.filter.DataFilter;
import com.company.product.ui.api.filter.DataFilterCriterion;
import com.company.product.ui.api.filter.ListRequest;
import com.company.product.utils.DatetimeUtils;

import standins.proxmox.ProxmoxStandInServer;

/**
 * Tape recovery behind the licence check: a tape library with a cartridge holding a Proxmox VE backup sits on
 * an emulated transporter, a Proxmox VE cluster is discovered against the Proxmox stand-in, and a recovery-from-tape
 * job saved through the job facade is run from the run engine's queue (the call JobService.run makes after canRun):
 * the VM is made on the node the job targets and becomes the job object's target.
 */
class ProxmoxRecoveryFromTapeJobRunTest {

    /**
     * Unique per run, so the names built from it (and the NAME LIKE TAG% filter below) match only
     * objects this run created.
     */
    private static final String TAG = "pxt" + System.nanoTime();

    /**
     * Runs the query inside a GenericResolver read transaction and returns its result; the
     * unchecked cast just carries the supplier's type through readAndReturn's generic signature.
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
     * Re-runs the probe as the system every 300 ms for up to 60 s and returns the first value the
     * predicate accepts. The probe always runs at least once. On timeout the AssertionError
     * carries the last value seen, which may be null.
     */
    private static <T> T poll(ProgramInside.Work<T> probe, java.util.function.Predicate<T> done) throws Exception {
        T value = null;
        for (long end = System.currentTimeMillis() + 60_000; System.currentTimeMillis() < end; Thread.sleep(300)) {
            value = ProgramInside.system(probe);
            if (done.test(value)) {
                return value;
            }
        }
        throw new AssertionError("timed out, last " + value);
    }

    @Test
    void vmIsRecoveredFromATapeCartridgeOntoAProxmoxNode() throws Exception {
        int port;
        // Binding port 0 lets the OS pick a free port; the socket is closed before the server
        // binds it.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        ProxmoxStandInServer server = new ProxmoxStandInServer();
        server.start(port);
        ProxmoxDiscoveryService proxmox = ProgramInside.bean(ProxmoxDiscoveryService.class);
        // One-element arrays let the lambdas set these values and the finally block read them,
        // since captured locals must be effectively final.
        ProxmoxDiscoveryItem[] item = new ProxmoxDiscoveryItem[1];
        Long[] jobIds = new Long[1];
        try {
            GenericResolver gr = ProgramInside.bean(GenericResolver.class);
            TransporterHost th = ProgramInside.system(() -> {
                TransporterHost t = new TransporterHost().setType(TransporterHost.TYPE.GENERIC).setName(TAG).setHost(TAG + ".lab.local")
                        .setPort(9446).setLoadFactor(4).setStateInfo(StateInfo.createAfterInitialCreationState()).setRuntimeInfo(new RuntimeInfo())
                        .setAllowRepositoryManagementCapability(true).setAdded(DatetimeUtils.getCurrentDatetime());
                t.applyEditChanges();
                // The write lambda cannot assign a local, so the saved entity comes back through
                // this array and is the one passed to discover.
                TransporterHost[] saved = new TransporterHost[1];
                gr.write(() -> { saved[0] = gr.save(t); });
                ProgramInside.bean(TransporterService.class).discover(new DiscoverTransporterRequest().setTransporterHost(saved[0]));
                return saved[0];
            });
            // The emulator folder is keyed by the transporter's host name, so the files written
            // below are what this transporter reports as its tape hardware.
            Path host = Path.of(UniversalTapeServiceEmulator.getTapeEmulatorFolder(th.getHost()));
            // The barcode is nanoTime mod 10^8 in base 36, upper-cased, with a P in front, so it
            // is at most 7 characters; for example 12345678 gives "7CLZI" and so "P7CLZI".
            String barcode = "P" + Long.toString(System.nanoTime() % 100000000L, 36).toUpperCase();
            write(host.resolve("library_1/library.txt"), "{\"identifier\":{\"uuid\":\"" + TAG + "-lib\",\"path\":\"library_1\"},\"vendor\":\"EMU\"}");
            write(host.resolve("library_1/drive_0/drive.txt"), "{\"identifier\":{\"uuid\":\"" + TAG + "-drv\",\"path\":\"drive_0\"},\"vendor\":\"EMU\"}");
            // The cartridge holds one PROXMOX VM backup with a single FULL savepoint, created an
            // hour ago, for VM identifier 100; its name TAG-vm is what the backup-object filter
            // and the recovered VM's name build on.
            write(host.resolve("library_1/slot_normal_1/cartridge.txt"), "{\"cartridge\":{\"identifier\":{\"uuid\":\"" + TAG
                    + "-c\",\"barcode\":\"" + barcode + "\"},\"content\":\"SUPPORTED\",\"accessType\":\"RW\"},\"backupObjects\":[{"
                    + "\"hypervisor\":\"PROXMOX\",\"uuid\":\"" + TAG + "-bo\",\"name\":\"" + TAG + "-vm\",\"sourceType\":\"VM_BACKUP\","
                    + "\"savepoints\":[{\"uuid\":\"" + TAG + "-sp\",\"name\":\"" + TAG + "-vm\",\"created\":" + (System.currentTimeMillis() - 3_600_000L)
                    + ",\"type\":\"FULL\",\"vmIdentifier\":\"100\"}]}]}");
            TapeDeviceFacade devices = ProgramInside.bean(TapeDeviceFacade.class);
            // The library device wraps the first library that the transporter's physical-device
            // listing returns, which here is the emulated library_1.
            TapeDeviceDto library = ProgramInside.system(() -> devices.create(new SaveTapeDeviceRequestDto().setType(ApiConstants.TAPE_DEVICE_TYPE.TAPE_LIBRARY)
                    .setName(TAG).setTransporterId(th.getId()).setChanger(devices.listPhysicalDevices(th.getId()).getLibraries().get(0))));
            // Waits until the library reports itself attached before the cartridge is looked up by
            // barcode.
            poll(() -> devices.getDeviceInfo(ApiConstants.TAPE_DEVICE_TYPE.TAPE_LIBRARY, library.getId()), d -> Boolean.TRUE.equals(d.getAttached()));
            TapeCartridge cartridge = ProgramInside.system(() -> ProgramInside.bean(TapeCartridgeService.class).getByBarcode(barcode));
            ProgramInside.system(() -> {
                // The scan only starts the work; the backup objects it yields are polled for
                // below.
                devices.scanCartridge(cartridge.getId());
                return null;
            });
            // Sorted by NAME and limited to names starting with TAG, so get(0) below is this run's
            // backup object.
            ListRequest byName = new ListRequest().setFilter(new DataFilter().setSort("NAME").setCriteria(new ArrayList<>(List.of(
                    new DataFilterCriterion().setName("NAME").setType(DataFilterCriterion.TYPE.LIKE).setValue(TAG + "%")))));
            TapeBackupObjectDto backup = poll(() -> ProgramInside.bean(com.company.product.services.tape.backup.facade.TapeBackupFacade.class)
                    .getBackupObjects(byName).getItems(), l -> !l.isEmpty()).get(0);
            // Waits until the library holds neither a shared nor an exclusive lock, so the job
            // does not start while the scan still holds it.
            poll(() -> devices.getDeviceInfo(ApiConstants.TAPE_DEVICE_TYPE.TAPE_LIBRARY, library.getId()), d -> !d.isLockedShared() && !d.isLockedExclusive());

            ProxmoxDiscoveryItem di = item[0] = ProgramInside.system(() -> proxmox.create(new CreateProxmoxDiscoveryItemRequest()
                    .setName(TAG + "-pve").setType(ProxmoxDiscoveryItem.TYPE.CLUSTER).setHost("127.0.0.1").setPort(port)
                    .setUsername("root@pam").setPassword("secret").setSshPort(22)));
            ProgramInside.system(() -> {
                proxmox.refresh(new RefreshDiscoveryItemRequest().setDiscoveryItem(di));
                return null;
            });
            // Other tests add the same cluster, so several hosts may be named pve2; only the one
            // under this discovery item is taken, and its vid becomes the job's target.
            String nodeVid = read(() -> gr.getMultipleByAttribute(ProxmoxHost.class, null, "name", "pve2").stream()
                    .filter(h -> di.getId().equals(h.getDiscoveryItem().getId())).map(InventoryTypeService::toVid).findFirst().orElse(null));
            assertNotNull(nodeVid);

            // The job's only source is the backup object's vid, and its target is the pve2 node.
            long jobId = jobIds[0] = ProgramInside.system(() -> ProgramInside.bean(JobFacade.class).save(new JobDto().setType("RECOVERY_VMS_FROM_TAPE")
                    .setName(TAG + "-job").setHvType("PROXMOX").setSources(new String[] {backup.getVid()}).setTargetLuVid(nodeVid)));
            // Re-reads the saved job as an entity inside a read transaction, since the queued task
            // takes the Job and not the DTO.
            Job job = read(() -> gr.get(Job.class, jobId));
            ProgramInside.system(() -> {
                // Runs as the system account, unscheduled and with resume off, with the current
                // account recorded as initiator.
                ProgramInside.bean(JobExecutionService.class).queue(new JobRunTask().setType(JobRunTask.TYPE.RUN).setJob(job)
                        .setAccountInfo(BasicAccountInfo.createSystem()).setInitiatedByInfo(BasicAccountInfo.createCurrent())
                        .setScheduled(false).setRunType(JobRunTask.RUN_TYPE.ALL).setResume(false));
                return null;
            });
            JobExecutionService executions = ProgramInside.bean(JobExecutionService.class);
            // Done only once an execution of this job is in a terminal state and the execution
            // service no longer counts the job as running.
            JobExecution je = poll(() -> read(() -> gr.getMultipleByAttribute(JobExecution.class, null, "job", job)).stream()
                    .filter(e -> JobExecution.STATE.isTerminal(e.getState())).findFirst().orElse(null),
                    e -> e != null && !executions.isRunningNow(job));
            assertEquals(JobExecution.STATE.SUCCEEDED, je.getState());
            // the VM is made on the node the job targets, under the next free VM id, and is the object's target now
            String recovered = read(() -> gr.getMultipleByAttribute(JobObject.class, null, JobObject.JOB_FIELD, gr.get(Job.class, jobId)).get(0).getTargetVid());
            // Expects name, host name and VM id joined by spaces; the recovered VM is read through
            // the first job object's target vid.
            assertEquals(TAG + "-vm-recovered pve2 103", read(() -> {
                VirtualMachine vm = (VirtualMachine) InventoryUtils.get(gr, recovered);
                return vm.getName() + " " + vm.getHost().getName() + " " + vm.getVmId();
            }));
        } finally {
            // the job and the cluster go: another test adds the stand-in's cluster again
            ProgramInside.system(() -> {
                // The ids stay null when the test fails before the job or item was saved, so only
                // what exists is removed.
                if (jobIds[0] != null) {
                    ProgramInside.bean(JobFacade.class).remove(true, jobIds[0]);
                }
                if (item[0] != null) {
                    proxmox.remove(item[0]);
                }
                return null;
            });
            // Stopped last, after the removals, and inside finally so the port is freed even when
            // an assertion fails.
            server.stop();
        }
    }

    /**
     * Creates the parent directories first, since the emulator folder tree does not exist
     * beforehand.
     */
    private static void write(Path file, String content) throws Exception {
        Files.createDirectories(file.getParent());
        Files.writeString(file, content, StandardCharsets.UTF_8);
    }
}
