package com.company.product.services.job.run.processing.action.job.runRealtimeReplicationActions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.company.product.api.hypervisors.vmware.inventory.model.ClusterNodeDto;
import com.company.product.api.hypervisors.vmware.iofilter.dto.IoFilterDeploymentInfoDto;
import com.company.product.api.services.job.management.dto.JobDto;
import com.company.product.api.services.job.management.dto.SiteRecoveryActionDto;
import com.company.product.api.services.core.dto.RealtimeRecoveryPointDto;
import com.company.product.api.services.job.management.dto.RealtimeRecoveryPointResponseDto;
import com.company.product.bootstrap.ProgramInside;
import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.vmware.discovery.core.VmwareDiscoveryService;
import com.company.product.hypervisors.vmware.discovery.core.call.CreateVmwareDiscoveryItemRequest;
import com.company.product.hypervisors.vmware.discovery.core.call.RefreshDiscoveryItemRequest;
import com.company.product.hypervisors.vmware.discovery.core.model.Cluster;
import com.company.product.hypervisors.vmware.discovery.core.model.EsxHost;
import com.company.product.hypervisors.vmware.discovery.core.model.VirtualCenter;
import com.company.product.hypervisors.vmware.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.vmware.discovery.core.model.VmwareDiscoveryItem;
import com.company.product.hypervisors.vmware.iofilter.service.IoFilterDeploymentService;
import com.company.product.hypervisors.vmware.transporter.core.VmwareIoFilterDaemonTransporterService;
import com.company.product.hypervisors.vmware.transporter.core.model.VmwareDeploymentInfo;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.progress.ProgressListener;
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
import com.company.product.services.job.management.core.model.RealtimeReplicationJobRetention;
import com.company.product.services.job.management.core.model.SiteRecoveryAction;
import com.company.product.services.job.management.facade.JobFacade;
import com.company.product.services.job.run.jobRunner.thread.tasks.JobRunTask;
import com.company.product.services.job.run.processing.action.job.runRealtimeReplicationActions.utils.RealtimeReplicationJobService;
import com.company.product.services.transporter.core.TransporterService;
import com.company.product.services.transporter.core.call.DiscoverTransporterRequest;
import com.company.product.services.transporter.storage.PackageStorageService;
import com.company.product.services.transporter.transporterHost.TransporterHostService;
import com.company.product.services.transporter.transporterHost.model.RuntimeInfo;
import com.company.product.services.transporter.transporterHost.model.StateInfo;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.lock.LockService;
import com.company.product.utils.DatetimeUtils;
import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.VirtualMachineSnapshotTree;
import com.vmware.vim25.mo.VsphereInventory;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.xml.datatype.DatatypeFactory;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Behind the licence check: on a vCenter whose cluster got the I/O filter (the real-time replication service
 * setup), a real-time replication job saved through the job facade is run from the run engine's queue (the call
 * JobService.run makes after canRun): the VM is copied to a replica and synchronised while its capture session
 * starts, then replicated in real time with its session status polled; a stop ends the capture, leaving a recovery
 * point in the replica's journal, listed from the console (JobFacade). A real-time failover of the replica to that
 * point finds the journal service stopped on the transporter VM that keeps the journal, restarts it and reverts the
 * replica to the point's reference snapshot; a VM deleted in vCenter fails the run before any copy. After each status
 * poll the replica's RPO is read from the journal (from the first cycle, each VM of a job over two) and checked against the job's objective (EventRtr5); a stop on a
 * replica with as many snapshots as are kept removes the oldest reference snapshot and its journal extent. A second real-time replication of a VM that a running one holds is refused (EventJoex144); the VM is free once
 * the first ends. The journal service transporter is a VMware transporter VM (app-01) whose SSH endpoint is an sshd of the
 * test's own on this machine (Debian's), signed in with a password as a user made for the run and removed after it;
 * its sudo and service manager are a fixture of three scripts.
 */
class RealtimeReplicationRunTest {

    private static final String TAG = "rtr" + System.nanoTime();
    private static GenericResolver gr;
    private static TransporterHost transporter;
    private static String vmVid;
    private static String dbVmVid;
    private static String hostVid;
    private static Path journalService;
    private static final String USER = "rtr" + System.nanoTime() % 1_000_000;
    private static String password;

    @BeforeAll
    static void setUp(@TempDir Path dir) throws Exception {
        assumeTrue(new File("/usr/sbin/sshd").canExecute() && "root".equals(System.getProperty("user.name")));
        journalService = dir;
        int sshPort = sshd(dir);
        gr = ProgramInside.bean(GenericResolver.class);
        ProgramInside.system(() -> {
            TransporterHost th = new TransporterHost().setType(TransporterHost.TYPE.VMWARE).setName(TAG + "-tr")
                    .setHost("127.0.0.1").setPort(9446).setVmwareDeploymentInfo(new VmwareDeploymentInfo()).setLoadFactor(4).setStateInfo(StateInfo.createAfterInitialCreationState())
                    .setRuntimeInfo(new RuntimeInfo()).setAllowVmwarevSphereCapability(true).setAdded(DatetimeUtils.getCurrentDatetime());
            th.applyEditChanges();
            gr.write(() -> { transporter = gr.save(th); });
            ProgramInside.bean(TransporterService.class).discover(new DiscoverTransporterRequest().setTransporterHost(transporter));
            VmwareDiscoveryService vmware = ProgramInside.bean(VmwareDiscoveryService.class);
            VmwareDiscoveryItem di = vmware.create(new CreateVmwareDiscoveryItemRequest().setName(TAG + "-vc")
                    .setType(VmwareDiscoveryItem.TYPE.VC).setHost(TAG + "-vc.lab.local").setUsername("administrator@vsphere.local")
                    .setPassword("secret"));
            vmware.refresh(new RefreshDiscoveryItemRequest(di).setAfterChange(true));
            vmVid = read(() -> gr.getMultipleByAttribute(VirtualMachine.class, null, "name", "web-01").stream()
                    .filter(vm -> di.getId().equals(vm.getDiscoveryItem().getId())).map(InventoryTypeService::toVid).findFirst().orElse(null));
            dbVmVid = read(() -> gr.getMultipleByAttribute(VirtualMachine.class, null, "name", "db-01").stream()
                    .filter(vm -> di.getId().equals(vm.getDiscoveryItem().getId())).map(InventoryTypeService::toVid).findFirst().orElse(null));
            hostVid = read(() -> gr.getMultipleByAttribute(EsxHost.class, null, "name", "esxi-01.lab.local").stream()
                    .filter(h -> di.getId().equals(h.getDiscoveryItem().getId())).map(InventoryTypeService::toVid).findFirst().orElse(null));
            // the real-time replication service set up on the cluster: the I/O filter of the shipped bundle
            File packages = ProgramInside.bean(PackageStorageService.class).getStorageFolder();
            packages.mkdirs();
            for (String vaio : new String[] {"vaio7", "vaio8"}) {
                File bundle = new File(packages, "real-time-replication-io-filter-" + vaio + "-linux-x86-64.zip");
                if (!bundle.exists()) {
                    Files.write(bundle.toPath(), new byte[] {'P', 'K'});
                }
            }
            List<ClusterNodeDto> clusters = read(() -> gr.getMultipleByAttribute(Cluster.class, null, "virtualCenter", gr.getSingleByAttribute(
                    VirtualCenter.class, null, VirtualCenter.FIELD_DISCOVERYITEM, gr.get(VmwareDiscoveryItem.class, di.getId()))).stream()
                    .map(c -> new ClusterNodeDto(c.getId(), c.getName())).toList());
            ProgramInside.bean(IoFilterDeploymentService.class)
                    .setupRealtimeReplicationService(new IoFilterDeploymentInfoDto().setClusterInstallIoFilter(clusters), true);
            // the transporter runs in app-01 on esxi-01 with the journal service installed
            gr.write(() -> {
                TransporterHost local = gr.reattach(transporter);
                local.getVmwareDeploymentInfo().setVm(gr.getMultipleByAttribute(VirtualMachine.class, null, "name", "app-01").stream()
                                .filter(vm -> di.getId().equals(vm.getDiscoveryItem().getId())).findFirst().orElseThrow())
                        .setEsxHost((EsxHost) InventoryUtils.get(gr, hostVid)).setUsername(USER).setPassword(password).setSshPort(sshPort);
                gr.save(local);
            });
            transporter = ProgramInside.bean(TransporterHostService.class).updateJournalServiceVersion(transporter, "1.4.0", true);
            return null;
        });
        assertNotNull(vmVid, "the vCenter discovery found web-01");
    }

    @AfterAll
    static void tearDown() throws Exception {
        if (journalService != null) {
            new ProcessBuilder("sh", "-c", "kill $(cat sshd.pid journal/journalsvc.pid 2>/dev/null)").directory(journalService.toFile()).start().waitFor();
            new ProcessBuilder("userdel", "-f", USER).start().waitFor();
        }
    }

    /**
     * Starts an sshd of the test's own on a free port of this machine for a user made for the run, with a new password
     * (the user is removed after the tests). Its sessions find the fixture first on their path: sudo checks the
     * password and runs the command as the user, systemctl reports the journal service running (0) or stopped (3) by
     * its pid file, and service restarts it.
     */
    private static int sshd(Path dir) throws Exception {
        int port;
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        assertEquals(0, new ProcessBuilder("ssh-keygen", "-q", "-t", "rsa", "-b", "2048", "-m", "PEM", "-N", "", "-f",
                dir.resolve("host").toString()).redirectErrorStream(true).start().waitFor());
        Path journal = Files.createDirectories(dir.resolve("journal"));
        assertEquals(0, new ProcessBuilder("useradd", "-M", "-N", "-s", "/bin/sh", "-d", journal.toString(), USER).inheritIO().start().waitFor());
        password = UUID.randomUUID().toString();
        Process chpasswd = new ProcessBuilder("chpasswd").start();
        chpasswd.getOutputStream().write((USER + ":" + password + "\n").getBytes());
        chpasswd.getOutputStream().close();
        assertEquals(0, chpasswd.waitFor());
        Path bin = Files.createDirectories(journal.resolve("bin"));
        Path pid = journal.resolve("journalsvc.pid");
        Files.writeString(bin.resolve("sudo"), String.join("\n", "#!/bin/sh", "[ \"$1 $2 $3\" = \"-S -p \" ] || exit 1", "shift 3",
                "read p; [ \"$p\" = \"" + password + "\" ] || exit 1", "exec \"$@\"", ""));
        Files.writeString(bin.resolve("systemctl"), String.join("\n", "#!/bin/sh", "[ \"$1 $2\" = \"status nkv-journalsvc\" ] || exit 4",
                "kill -0 \"$(cat " + pid + " 2>/dev/null)\" 2>/dev/null && exit 0", "exit 3", ""));
        Files.writeString(bin.resolve("service"), String.join("\n", "#!/bin/sh", "[ \"$1 $2\" = \"nkv-journalsvc restart\" ] || exit 1",
                "nohup sleep 600 >/dev/null 2>&1 &", "echo $! > " + pid, ""));
        for (String script : new String[] {"sudo", "systemctl", "service"}) {
            bin.resolve(script).toFile().setExecutable(true, false);
        }
        dir.toFile().setExecutable(true, false);
        assertEquals(0, new ProcessBuilder("chown", "-R", USER, journal.toString()).start().waitFor());
        Files.createDirectories(Path.of("/run/sshd"));
        Files.writeString(dir.resolve("sshd_config"), String.join("\n", "Port " + port, "ListenAddress 127.0.0.1",
                "HostKey " + dir.resolve("host"), "PidFile " + dir.resolve("sshd.pid"), "UsePAM no", "PasswordAuthentication yes",
                "PermitRootLogin no", "AllowUsers " + USER, "SetEnv PATH=" + bin + ":/usr/bin:/bin", "KexAlgorithms +diffie-hellman-group14-sha1",
                "HostKeyAlgorithms +ssh-rsa", "MACs +hmac-sha1", ""));
        assertEquals(0, new ProcessBuilder("/usr/sbin/sshd", "-f", dir.resolve("sshd_config").toString()).inheritIO().start().waitFor());
        for (long end = System.currentTimeMillis() + 10_000; ; Thread.sleep(100)) {
            try (Socket s = new Socket("127.0.0.1", port)) {
                return port;
            } catch (java.io.IOException notYet) {
                assertTrue(System.currentTimeMillis() < end, "sshd does not answer");
            }
        }
    }

    private interface Query<T> {
        T get() throws Exception;
    }

    private static <T> T read(Query<T> query) throws Exception {
        return gr.readAndReturn(new ExecuteAndReturnClosure() {
            @Override
            @SuppressWarnings("unchecked")
            public <R> R execute() throws Exception {
                return (R) query.get();
            }
        });
    }

    /** Saves the real-time replication job through the job facade, replicating to the host through the transporter. */
    private static Job save(String... vids) throws Exception {
        return ProgramInside.system(() -> {
            long id = ProgramInside.bean(JobFacade.class).save(new JobDto().setType("REAL_TIME_REPLICATION").setHvType("VMWARE")
                    .setName(TAG + "-" + System.nanoTime()).setSources(vids).setTargetLuVid(hostVid));
            gr.write(() -> gr.get(Job.class, id).getJobOptions().setTargetTransporterHost(gr.reattach(transporter))
                    .setRealtimeReplicationJobRetention(gr.save(new RealtimeReplicationJobRetention().setRecoveryPointObjective(15)
                            .setRecoveryPointObjectiveType(RealtimeReplicationJobRetention.RECOVERY_POINT_OBJECTIVE_TYPE.SECOND))));
            return read(() -> gr.get(Job.class, id));
        });
    }

    /** Starts a run of the job from the run engine's queue, as JobService.run does after canRun. */
    private static void start(Job job) throws Exception {
        ProgramInside.system(() -> {
            ProgramInside.bean(JobExecutionService.class).queue(new JobRunTask().setType(JobRunTask.TYPE.RUN).setJob(job)
                    .setAccountInfo(BasicAccountInfo.createSystem()).setInitiatedByInfo(BasicAccountInfo.createCurrent())
                    .setScheduled(false).setRunType(JobRunTask.RUN_TYPE.ALL).setResume(false));
            return null;
        });
    }

    private static <T> T await(String what, long ms, Query<T> probe) throws Exception {
        for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; Thread.sleep(300)) {
            T value = read(probe);
            if (value != null) {
                return value;
            }
        }
        throw new AssertionError(what + " in time");
    }

    @Test
    void replicatesInRealTimeUntilStopped() throws Exception {
        Job job = save(vmVid);
        start(job);
        // the VM is copied to its replica, then synchronised while its capture session starts (the step is at 1%
        // again), and replicates in real time once the synchronisation is at 100%
        JobObject jo = await("the capture session started", 30_000, () -> gr.getMultipleByAttribute(JobObject.class, null,
                JobObject.JOB_FIELD, gr.get(Job.class, job.getId())).stream().filter(o -> o.getRealtimeSessionId() != null).findFirst().orElse(null));
        await("the synchronisation ended", 10_000, () -> gr.getMultipleByAttribute(JobExecutionStep.class, null, "sourceVid", vmVid).stream()
                .filter(s -> s.getState() == JobExecutionStep.STATE.RUNNING && Integer.valueOf(100 * 100).equals(s.getProgress())).findFirst().orElse(null));
        // the session status the run polls from the I/O filter daemon of the VM's host
        RealtimeReplicationJobService rtr = ProgramInside.bean(RealtimeReplicationJobService.class);
        VirtualMachine vm = read(() -> (VirtualMachine) InventoryUtils.get(gr, vmVid));
        assertEquals("ACTIVE", ProgramInside.system(() -> rtr.getSessionStatus(jo, vm, ProgressListener.create(null))).getStatus());
        assertTrue(ProgramInside.bean(JobExecutionService.class).isRunningNow(job));

        ProgramInside.system(() -> {
            ProgramInside.bean(JobService.class).stop(new StopJobRequest().setJobIds(new Long[] {job.getId()}));
            return null;
        });
        JobExecution je = awaitEnd(job);
        assertEquals(JobExecution.STATE.STOPPED, je.getState());
        assertEquals(JobExecutionStep.STATE.STOPPED, read(() -> gr.getMultipleByAttribute(JobExecutionStep.class, null, "jobExecution", je)).get(0).getState());
        // the capture was stopped, leaving a recovery point in the replica's journal on the journal service transporter
        assertNull(read(() -> gr.get(JobObject.class, jo.getId()).getRealtimeSessionId()));
        RealtimeRecoveryPointResponseDto points = ProgramInside.system(() -> ProgramInside.bean(JobFacade.class)
                .getRealtimeRecoveryPoints(jo.getTargetVid(), 0L, 0L, 0, 10, 0));
        assertEquals(1, points.getTotalCount().intValue());
        assertEquals(jo.getTargetVid(), points.getReplicaVid());
        RealtimeRecoveryPointDto point = (RealtimeRecoveryPointDto) points.getRealtimeRecoveryPointDtoList().get(0);

        // a real-time failover of the replica to the listed point, chosen in the saved job: the journal service on the transporter VM had
        // stopped and is started again, then the replica is reverted to the point's reference snapshot and failed over
        Job failover = ProgramInside.system(() -> {
            long id = ProgramInside.bean(JobFacade.class).save(new JobDto().setType("REAL_TIME_REPLICA_FAILOVER").setHvType("VMWARE")
                    .setName(TAG + "-fo-" + System.nanoTime()).setSources(new String[] {jo.getTargetVid()}).setSelectedRealtimeRecoveryPoint(point));
            return read(() -> gr.get(Job.class, id));
        });
        start(failover);
        assertEquals(JobExecution.STATE.SUCCEEDED, awaitEnd(failover).getState());
        VsphereInventory.VmRecord replica = VsphereInventory.vm(TAG + "-vc.lab.local",
                read(() -> ((VirtualMachine) InventoryUtils.get(gr, jo.getTargetVid())).getMorId()));
        assertEquals(point.getUuid(), List.of(replica.snapshot.getRootSnapshotList()).stream().filter(n -> n.getSnapshot()
                .equals(replica.properties.get("currentSnapshot"))).findFirst().orElseThrow().getName());
        assertEquals(0, new ProcessBuilder(journalService.resolve("journal/bin/systemctl").toString(), "status", "nkv-journalsvc").start().waitFor());
        assertEquals(VirtualMachine.REPLICATION_STATE.FAILOVER, read(() -> ((VirtualMachine) InventoryUtils.get(gr, jo.getTargetVid())).getReplicationState()));
    }

    @Test
    void theFirstCycleOfAJobOverTwoVmsRecordsAnRpo() throws Exception {
        String appVmVid = read(() -> gr.getMultipleByAttribute(VirtualMachine.class, null, "name", "app-01").stream()
                .filter(vm -> vm.getDiscoveryItem().getId().equals(((VirtualMachine) InventoryUtils.get(gr, vmVid)).getDiscoveryItem().getId()))
                .map(InventoryTypeService::toVid).findFirst().orElseThrow());
        Job job = save(vmVid, appVmVid);
        start(job);
        // the first status poll of each VM reads the RPO of its new replica, whose journal the journal service opens then
        await("an RPO of both replicas in the first cycle", 60_000, () -> gr.getMultipleByAttribute(JobObject.class, null, JobObject.JOB_FIELD,
                gr.get(Job.class, job.getId())).stream().allMatch(o -> o.getTargetVid() != null
                && ((VirtualMachine) InventoryUtils.get(gr, o.getTargetVid())).getRpo() != null) ? job : null);
        stopAndAwait(job, 1);
    }

    @Test
    void aSecondJobOverAVmThatARunningOneHoldsIsRefused() throws Exception {
        Job first = save(vmVid);
        start(first);
        await("the capture session started", 30_000, () -> gr.getMultipleByAttribute(JobObject.class, null, JobObject.JOB_FIELD,
                gr.get(Job.class, first.getId())).stream().filter(o -> o.getRealtimeSessionId() != null).findFirst().orElse(null));
        Job second = save(vmVid);
        start(second);
        assertEquals(JobExecution.STATE.FAILED, awaitEnd(second).getState());
        List<Event> events = read(() -> gr.getMultipleByAttribute(Event.class, null, "jobId", second.getId()));
        assertTrue(events.stream().anyMatch(e -> "joex144".equals(e.getName())), events.toString());

        ProgramInside.system(() -> {
            ProgramInside.bean(JobService.class).stop(new StopJobRequest().setJobIds(new Long[] {first.getId()}));
            return null;
        });
        assertEquals(JobExecution.STATE.STOPPED, awaitEnd(first).getState());
        // the first run released the VM
        assertFalse(read(() -> ProgramInside.bean(LockService.class).getLockedStatus(InventoryUtils.get(gr, vmVid)).isLocked()));
    }

    @Test
    void sourceVmGoneFailsTheRun() throws Exception {
        // db-01 is deleted in vCenter; a refresh marks it not found
        ProgramInside.system(() -> {
            VsphereInventory.host(TAG + "-vc.lab.local").entities.remove("vm-101");
            VsphereInventory.host(TAG + "-vc.lab.local").vms.remove("vm-101");
            ProgramInside.bean(VmwareDiscoveryService.class).refresh(read(() -> (VirtualMachine) InventoryUtils.get(gr, dbVmVid)), null);
            return null;
        });
        Job job = save(dbVmVid);
        start(job);
        JobExecution je = awaitEnd(job);
        assertEquals(JobExecution.STATE.FAILED, je.getState());
        assertEquals(JobExecutionStep.STATE.FAILED, read(() -> gr.getMultipleByAttribute(JobExecutionStep.class, null, "jobExecution", je)).get(0).getState());
        List<Event> events = read(() -> gr.getMultipleByAttribute(Event.class, null, "jobId", job.getId()));
        assertTrue(events.stream().anyMatch(e -> "error.rtr22".equals(e.getName())), events.toString());
        assertNull(read(() -> gr.getMultipleByAttribute(JobObject.class, null, JobObject.JOB_FIELD, gr.get(Job.class, job.getId())).get(0).getTargetVid()));
    }

    @Test
    void aVmWithNoHostEndsTheRun() throws Exception {
        // web-02 is a VM of the vCenter that no host is reported for; the IO filter check of its run fails, and
        // the run ends, failed
        String vc = TAG + "-vc.lab.local";
        VsphereInventory.addVm(vc, "vm-190", "web-02", null, null, true, null, null, "53687091200", "group-v3", true);
        ProgramInside.system(() -> {
            VmwareDiscoveryService vmware = ProgramInside.bean(VmwareDiscoveryService.class);
            vmware.refresh(new RefreshDiscoveryItemRequest(read(() -> (VmwareDiscoveryItem) org.hibernate.Hibernate.unproxy(
                    ((VirtualMachine) InventoryUtils.get(gr, vmVid)).getDiscoveryItem()))).setAfterChange(true));
            return null;
        });
        String hostless = read(() -> gr.getMultipleByAttribute(VirtualMachine.class, null, "name", "web-02").stream()
                .filter(vm -> vm.getHost() == null).map(InventoryTypeService::toVid).findFirst().orElseThrow());
        Job job = save(hostless);
        start(job);
        assertEquals(JobExecution.STATE.FAILED, awaitEnd(job).getState());
    }

    /** The load of a VM that vCenter no longer has cannot be assigned to its IO filter daemon, which is left unlocked. */
    @Test
    void ioFilterDaemonOfAVmGoneFromVcenterIsLeftUnlocked() throws Exception {
        String vc = TAG + "-vc.lab.local";
        VirtualMachine vm = read(() -> (VirtualMachine) InventoryUtils.get(gr, vmVid));
        TransporterHost daemon = ProgramInside.bean(VmwareIoFilterDaemonTransporterService.class).getIoFilterDaemonTransporter(
                read(() -> ((VirtualMachine) InventoryUtils.get(gr, vmVid)).getHost()));
        assertNotNull(daemon, "web-01's host has an IO filter daemon");
        VsphereInventory.VmRecord record = VsphereInventory.host(vc).vms.remove(vm.getMorId());
        try {
            assertThrows(Exception.class, () -> ProgramInside.system(() -> read(() -> ProgramInside.bean(RealtimeReplicationJobService.class)
                    .assignTransporterLoadNonJob(new JobObject().setSourceVid(vmVid)))));
        } finally {
            VsphereInventory.host(vc).vms.put(vm.getMorId(), record);
        }
        assertFalse(ProgramInside.bean(LockService.class).getLockedStatus(daemon).isLocked());
    }

    @Test
    void rpoAfterEachPollOldestReferencePointRemovedAndJournalPointsListed() throws Exception {
        Job job = save(vmVid);
        // the job's RPO objective, 2 minutes, given in the job editor's options (an edit that changes only that)
        ProgramInside.system(() -> ProgramInside.bean(JobFacade.class).save(new JobDto().setId(job.getId()).setType("REAL_TIME_REPLICATION")
                .setHvType("VMWARE").setName(job.getName()).setSources(new String[] {vmVid}).setTargetLuVid(hostVid).setOptions(Map.of(
                        "realtimeReplicationJobRetention", Map.of("recoveryPointObjective", 2, "recoveryPointObjectiveType", "MINUTE")))));
        // a first run and stop leave the first reference snapshot of the replica and its journal point, listed from the console
        start(job);
        JobObject jo = await("the capture session started", 30_000, () -> gr.getMultipleByAttribute(JobObject.class, null,
                JobObject.JOB_FIELD, gr.get(Job.class, job.getId())).stream().filter(o -> o.getRealtimeSessionId() != null).findFirst().orElse(null));
        stopAndAwait(job, 1);
        JobFacade facade = ProgramInside.bean(JobFacade.class);
        RealtimeRecoveryPointResponseDto first = ProgramInside.system(() -> facade.getRealtimeRecoveryPoints(jo.getTargetVid(), 0L, 0L, 0, 10, 0));
        assertEquals(1, first.getTotalCount().intValue());
        String oldest = ((RealtimeRecoveryPointDto) first.getRealtimeRecoveryPointDtoList().get(0)).getUuid();
        // the replica holds 29 more snapshots, the most the program keeps, and its last RPO reading was 5 minutes
        VirtualMachine replica = read(() -> (VirtualMachine) InventoryUtils.get(gr, jo.getTargetVid()));
        VsphereInventory.VmRecord record = VsphereInventory.vm(TAG + "-vc.lab.local", replica.getMorId());
        List<VirtualMachineSnapshotTree> roots = new java.util.ArrayList<>(List.of(record.snapshot.getRootSnapshotList()));
        for (int i = 0; i < 29; i++) {
            VirtualMachineSnapshotTree node = new VirtualMachineSnapshotTree();
            node.setName("kept-" + i);
            GregorianCalendar created = new GregorianCalendar();
            created.add(Calendar.SECOND, i + 1);
            node.setCreateTime(DatatypeFactory.newDefaultInstance().newXMLGregorianCalendar(created));
            node.setSnapshot(new ManagedObjectReference("VirtualMachineSnapshot", TAG + "-kept-" + i));
            node.setChildSnapshotList(new VirtualMachineSnapshotTree[0]);
            roots.add(node);
        }
        record.snapshot.setRootSnapshotList(roots.toArray(new VirtualMachineSnapshotTree[0]));

        start(job);
        await("the capture session started again", 30_000, () -> gr.get(JobObject.class, jo.getId()).getRealtimeSessionId());
        gr.write(() -> gr.save(((VirtualMachine) InventoryUtils.get(gr, jo.getTargetVid())).setRpo(300)));
        // the status poll reads the RPO from the journal (since the last reference point, under the 2-minute objective)
        // and, after a reading above the objective, raises EventRtr5
        Integer rpo = await("the RPO read after a status poll", 60_000, () -> ((VirtualMachine) InventoryUtils.get(gr, jo.getTargetVid())).getRpo() < 120
                ? ((VirtualMachine) InventoryUtils.get(gr, jo.getTargetVid())).getRpo() : null);
        assertTrue(rpo >= 0, "rpo " + rpo);
        assertTrue(read(() -> gr.getMultipleByAttribute(Event.class, null, "jobId", job.getId())).stream().anyMatch(e -> "error.rtr5".equals(e.getName())));

        // the stop before the new reference snapshot removes the oldest one and its journal extent
        stopAndAwait(job, 2);
        assertTrue(List.of(record.snapshot.getRootSnapshotList()).stream().noneMatch(n -> oldest.equals(n.getName())));
        RealtimeRecoveryPointResponseDto points = ProgramInside.system(() -> facade.getRealtimeRecoveryPoints(jo.getTargetVid(), 0L, 0L, 0, 10, 0));
        assertEquals(1, points.getTotalCount().intValue());
        assertFalse(oldest.equals(((RealtimeRecoveryPointDto) points.getRealtimeRecoveryPointDtoList().get(0)).getUuid()));
    }

    /**
     * A test real-time failover of a VM (web-03) that a replication job and then a real-time replication job protect
     * works on the replica of the real-time replication.
     */
    @Test
    void aRealtimeFailoverOfAVmAlsoReplicatedWorksOnItsRealtimeReplica() throws Exception {
        VsphereInventory.addVm(TAG + "-vc.lab.local", "vm-191", "web-03", "vm-100", "host-10", true);
        JobFacade facade = ProgramInside.bean(JobFacade.class);
        String vid = ProgramInside.system(() -> {
            ProgramInside.bean(VmwareDiscoveryService.class).refresh(new RefreshDiscoveryItemRequest(read(() -> (VmwareDiscoveryItem)
                    org.hibernate.Hibernate.unproxy(((VirtualMachine) InventoryUtils.get(gr, vmVid)).getDiscoveryItem()))).setAfterChange(true));
            return read(() -> gr.getMultipleByAttribute(VirtualMachine.class, null, "name", "web-03").stream().map(InventoryTypeService::toVid)
                    .findFirst().orElseThrow());
        });
        Job replication = ProgramInside.system(() -> {
            // into a replica of its own name, web-03-dr
            long id = facade.save(new JobDto().setType("REPLICATION").setHvType("VMWARE").setName(TAG + "-r-" + System.nanoTime())
                    .setSources(new String[] {vid}).setTargetLuVid(hostVid).setOptions(Map.of("namingType", "USE_FROM_REPLICA_INFO"))
                    .setObjectOptions(Map.of(vid, Map.of("targetName", "web-03-dr"))));
            // the inventory check maps the VM's disks, as after a save in the console
            ProgramInside.bean(IctService.class).runIctOnAllJobs(RunIctOnAllJobsRequest.sync(IctService.REASON.AFTER_HYPERVISOR_DISCOVERY,
                    CommonConstants.HvType.VMWARE));
            return read(() -> gr.get(Job.class, id));
        });
        start(replication);
        assertEquals(JobExecution.STATE.SUCCEEDED, awaitEnd(replication).getState());
        Job rtr = save(vid);
        start(rtr);
        JobObject jo = await("the capture session started", 30_000, () -> gr.getMultipleByAttribute(JobObject.class, null,
                JobObject.JOB_FIELD, gr.get(Job.class, rtr.getId())).stream().filter(o -> o.getRealtimeSessionId() != null).findFirst().orElse(null));
        stopAndAwait(rtr, 1);

        Job failover = ProgramInside.system(() -> read(() -> gr.get(Job.class, facade.save(new JobDto().setType("SITE_RECOVERY").setHvType("VMWARE")
                .setName(TAG + "-sr-" + System.nanoTime()).setActions(List.of(new SiteRecoveryActionDto()
                        .setType(SiteRecoveryActionDto.TYPE.VMWARE_REAL_TIME_FAILOVER).setSources(new String[] {vid})))))));
        ProgramInside.system(() -> {
            ProgramInside.bean(JobExecutionService.class).queue(new JobRunTask().setType(JobRunTask.TYPE.RUN).setJob(failover)
                    .setAccountInfo(BasicAccountInfo.createSystem()).setInitiatedByInfo(BasicAccountInfo.createCurrent()).setScheduled(false)
                    .setRunType(JobRunTask.RUN_TYPE.ALL).setResume(false).setSiteRecoveryRunType(JobRunTask.SITE_RECOVERY_RUN_TYPE.TEST));
            return null;
        });
        awaitEnd(failover);
        // the failover's item took the replica it works on from the real-time replication
        assertEquals(jo.getTargetVid(), read(() -> gr.getMultipleByAttribute(SiteRecoveryAction.class, null, SiteRecoveryAction.JOB_FIELD,
                gr.get(Job.class, failover.getId())).get(0).getObjects().get(0).getTargetVid()));
    }

    private static void stopAndAwait(Job job, int runs) throws Exception {
        ProgramInside.system(() -> {
            ProgramInside.bean(JobService.class).stop(new StopJobRequest().setJobIds(new Long[] {job.getId()}));
            return null;
        });
        JobExecutionService executions = ProgramInside.bean(JobExecutionService.class);
        await("the run stopped", 30_000, () -> gr.getMultipleByAttribute(JobExecution.class, null, "job", gr.get(Job.class, job.getId())).stream()
                .filter(e -> JobExecution.STATE.isTerminal(e.getState())).count() == runs && !executions.isRunningNow(job) ? job : null);
    }

    private static JobExecution awaitEnd(Job job) throws Exception {
        JobExecutionService executions = ProgramInside.bean(JobExecutionService.class);
        return await("the run ended", 30_000, () -> gr.getMultipleByAttribute(JobExecution.class, null, "job", gr.get(Job.class, job.getId()))
                .stream().filter(e -> JobExecution.STATE.isTerminal(e.getState())).findFirst()
                .filter(e -> !executions.isRunningNow(job)).orElse(null));
    }
}
