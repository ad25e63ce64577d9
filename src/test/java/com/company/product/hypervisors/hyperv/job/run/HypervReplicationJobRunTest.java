/*
 * Integration tests that drive whole Hyper-V jobs through the running program and check the
 * results both in the inventory and on the host itself. The one-time setup registers a transporter
 * and a discovered host, and stores the vids of the host and of its VM "-vm1" in static fields
 * that the tests reuse. A test saves a job through save, which also runs the inventory check, and
 * then runs it with run, which queues the job and polls until a new execution ends. It reads the
 * outcome through read, inside a read transaction, and compares it with
 * HypervService.findVirtualMachine's view of the host. The shared state in gr, vmVid, hostVid and
 * MAPPING_RULES exists only after setUp has run, and mapNetworks saves its rules only on its first
 * call.
 */
package com.company.product.hypervisors.hyperv.job.run;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.company.product.api.services.job.management.dto.JobDto;
import com.company.product.api.services.job.management.dto.SiteRecoveryActionDto;
import com.company.product.bootstrap.ProgramInside;
import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.hyperv.discovery.core.HypervDiscoveryService;
import com.company.product.hypervisors.hyperv.discovery.core.call.CreateHypervDiscoveryItemRequest;
import com.company.product.hypervisors.hyperv.discovery.core.call.RefreshDiscoveryItemRequest;
import com.company.product.hypervisors.hyperv.discovery.core.model.HypervDiscoveryItem;
import com.company.product.hypervisors.hyperv.discovery.core.model.HypervHost;
import com.company.product.hypervisors.hyperv.discovery.core.model.Network;
import com.company.product.hypervisors.hyperv.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.hyperv.discovery.core.model.VirtualNic;
import com.company.product.hypervisors.physical.job.PhysicalJobRunTest;
import com.company.product.hypervisors.proxmox.job.ProxmoxPoolJobTest;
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
import com.company.product.services.job.management.core.model.JobOptions;
import com.company.product.services.job.management.facade.JobFacade;
import com.company.product.services.job.networkmapping.core.NetworkMappingService;
import com.company.product.services.job.networkmapping.core.call.SaveNetworkMappingRequest;
import com.company.product.services.job.networkmapping.core.model.NetworkMapping;
import com.company.product.services.job.run.jobRunner.VmwareBehindLicenceRunTest;
import com.company.product.services.job.run.jobRunner.thread.tasks.JobRunTask;
import com.company.product.services.job.run.processing.action.job.runExecutionSteps.BackupRunStepsAndEventsTest;
import com.company.product.services.transporter.core.TransporterService;
import com.company.product.services.transporter.core.call.DiscoverTransporterRequest;
import com.company.product.services.transporter.transporterHost.model.RuntimeInfo;
import com.company.product.services.transporter.transporterHost.model.StateInfo;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.utils.DatetimeUtils;

import intel.management.wsman.core.model.hyperv.Msvm_ComputerSystem;
import intel.management.wsman.core.model.hyperv.Msvm_VirtualSystemSettingData;
import intel.management.wsman.core.services.HypervService;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.function.Supplier;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Behind the licence check: a Hyper-V host added through its discovery service (against the WS-Man stand-in),
 * a transporter, and a Hyper-V replication job saved through the job facade, run from the run engine's queue (the
 * call JobService.run makes after canRun) to its replica on the host, which its next run boots to verify. A job with
 * no target location fails its VM (and waits to retry it) until stopped. The replica's failover and failback jobs run
 * the same way; a failback of a replica not failed over fails.
 */
class HypervReplicationJobRunTest {

    /**
     * A unique prefix for each class run, taken from nanoTime, for the transporter, discovery
     * item, job and repository names, so repeated runs against the same program do not collide.
     * The host's VMs are looked up as TAG + "-vm1" and TAG + "-vm2", which is why later code cuts
     * names at TAG.length() + 4: with a TAG of six characters such as "hvr123", the first ten
     * characters give "hvr123-vm1".
     */
    private static final String TAG = "hvr" + System.nanoTime();
    /**
     * The resolver behind every inventory read and write in these tests; setUp assigns it before
     * anything else uses it.
     */
    private static GenericResolver gr;
    /**
     * Filled by setUp's read transaction once discovery has run; the tests depend on it being set.
     */
    private static String vmVid;
    private static String hostVid;
    /**
     * The saved rules' identifiers, in this order: the LAN rule, then the DMZ rule. mapNetworks
     * fills it on its first call and hands a copy to every later job.
     */
    private static final List<String> MAPPING_RULES = new ArrayList<>();

    @BeforeAll
    static void setUp() throws Exception {
        // Fetched outside the system block because the read helper and the tests also use it from
        // their own threads.
        gr = ProgramInside.bean(GenericResolver.class);
        // Transporter creation, discovery and the inventory reads below all run as the system
        // account.
        ProgramInside.system(() -> {
            // A generic transporter in its initial-creation state, with repository management
            // allowed and load factor 4, named after TAG so that it is unique.
            TransporterHost th = new TransporterHost().setType(TransporterHost.TYPE.GENERIC).setName(TAG + "-tr")
                    .setHost(TAG + "-tr.lab.local").setPort(9446).setLoadFactor(4).setStateInfo(StateInfo.createAfterInitialCreationState())
                    .setRuntimeInfo(new RuntimeInfo()).setAllowRepositoryManagementCapability(true).setAdded(DatetimeUtils.getCurrentDatetime());
            th.applyEditChanges();
            // A one-element array lets the write lambda hand out the entity returned by save,
            // because a lambda cannot assign a local variable. That returned entity, not th, is
            // what discover receives.
            TransporterHost[] saved = new TransporterHost[1];
            gr.write(() -> { saved[0] = gr.save(th); });
            // Called after gr.write has returned, so discovery sees the saved transporter.
            ProgramInside.bean(TransporterService.class).discover(new DiscoverTransporterRequest().setTransporterHost(saved[0]));
            HypervDiscoveryService hyperv = ProgramInside.bean(HypervDiscoveryService.class);
            // The same host name, port 5986 and credentials are used again at the end of the class
            // to open a direct HypervService connection, so the two must stay in step.
            HypervDiscoveryItem di = hyperv.create(new CreateHypervDiscoveryItemRequest().setName(TAG).setType(HypervDiscoveryItem.TYPE.HOST)
                    .setHost(TAG + ".lab.local").setUsername("LAB\\administrator").setPassword("secret").setPort(5986)
                    .setSkipHttpsListenerConfig(false));
            // The refresh fills the inventory with the host, its VMs and its networks; every
            // lookup below and in the tests depends on it.
            hyperv.refresh(new RefreshDiscoveryItemRequest().setDiscoveryItem(di));
            gr.read(() -> {
                // The host is matched by its discovery-item column, using the item reloaded by id
                // inside this transaction rather than the instance returned by create.
                HypervHost host = gr.getSingleByAttribute(HypervHost.class, null, HypervHost.COLUMN_DI, gr.get(HypervDiscoveryItem.class, di.getId()));
                hostVid = InventoryTypeService.toVid(host);
                // getSingleByAttribute on "name" expects exactly one VM with this name, which the
                // unique TAG provides.
                VirtualMachine vm = gr.getSingleByAttribute(VirtualMachine.class, null, "name", TAG + "-vm1");
                vmVid = InventoryTypeService.toVid(vm);
                // Checked inside the read so that the VM's disk collection can still be loaded.
                assertEquals(1, vm.getVirtualDisks().size(), "the discovery recorded the VM's disk");
            });
            return null;
        });
        // Stops the class early if discovery produced no VM, instead of letting each test fail on
        // a null vid.
        assertNotNull(vmVid);
    }

    /**
     * Adapts a Supplier to the resolver's ExecuteAndReturnClosure and runs it in a read
     * transaction. The unchecked cast is fine because R is inferred as T at this call. Anything
     * lazy that the caller uses after the transaction must be loaded inside the supplier, which is
     * what target does with initialize.
     */
    private static <T> T read(Supplier<T> query) throws Exception {
        return gr.readAndReturn(new ExecuteAndReturnClosure() {
            @Override
            @SuppressWarnings("unchecked")
            public <R> R execute() {
                return (R) query.get();
            }
        });
    }

    /** Saves the job through the job facade, then the inventory check maps its VMs. */
    private static long save(JobDto dto) throws Exception {
        return ProgramInside.system(() -> {
            // The name is unique per call and the hypervisor type is set on the caller's dto
            // itself, so a dto passed twice would get the second name.
            long id = ProgramInside.bean(JobFacade.class).save(dto.setName(TAG + "-" + System.nanoTime()).setHvType("HYPERV"));
            // The synchronous inventory check after the save maps the job's sources to JobObjects
            // before the caller runs it; target and the tests read those JobObjects.
            ProgramInside.bean(IctService.class).runIctOnAllJobs(RunIctOnAllJobsRequest.sync(IctService.REASON.AFTER_HYPERVISOR_DISCOVERY,
                    CommonConstants.HvType.HYPERV));
            return id;
        });
    }

    /**
     * Every execution the job has had, oldest or newest in whatever order the resolver returns;
     * start and awaitEnd filter them by id.
     */
    private static List<JobExecution> executions(Job job) throws Exception {
        return read(() -> gr.getMultipleByAttribute(JobExecution.class, null, "job", job));
    }

    /** A queued run: the job and the last execution the job had before it. */
    private record Started(Job job, long after) {
    }

    /** Queues a run as JobService.run does after canRun. */
    private static Started start(long jobId) throws Exception {
        // Loaded in its own read transaction and passed to the task outside it.
        Job job = read(() -> gr.get(Job.class, jobId));
        // Relies on a new execution getting a larger id than every earlier one. A job that has not
        // run yet gives 0, so any execution counts as new.
        long after = executions(job).stream().mapToLong(JobExecution::getId).max().orElse(0);
        ProgramInside.system(() -> {
            // A manual, non-resumed run of all objects, executed as the system account and
            // recorded as started by the current account.
            ProgramInside.bean(JobExecutionService.class).queue(new JobRunTask().setType(JobRunTask.TYPE.RUN).setJob(job)
                    .setAccountInfo(BasicAccountInfo.createSystem()).setInitiatedByInfo(BasicAccountInfo.createCurrent())
                    .setScheduled(false).setRunType(JobRunTask.RUN_TYPE.ALL).setResume(false));
            return null;
        });
        return new Started(job, after);
    }

    /**
     * Polls every 300 ms for up to 60 s. It returns the first execution newer than run.after()
     * whose state is terminal, and only once the service no longer reports the job as running, so
     * a following start of the same job finds it idle. On timeout it throws an AssertionError. The
     * sleep sits in the loop's update clause, so the first check happens at once.
     */
    private static JobExecution awaitEnd(Started run) throws Exception {
        for (long end = System.currentTimeMillis() + 60_000; System.currentTimeMillis() < end; Thread.sleep(300)) {
            // findFirst takes the first newer execution in the order the resolver returns them; a
            // single start gives only one.
            JobExecution je = executions(run.job()).stream().filter(e -> e.getId() > run.after()).findFirst().orElse(null);
            if (je != null && JobExecution.STATE.isTerminal(je.getState()) && !ProgramInside.bean(JobExecutionService.class).isRunningNow(run.job())) {
                return je;
            }
        }
        throw new AssertionError("the run did not end in time");
    }

    private static JobExecution run(long jobId) throws Exception {
        return awaitEnd(start(jobId));
    }

    /**
     * The target VM of the job's first JobObject, which suits single-source jobs. The cast fails
     * if that target is not a VirtualMachine.
     */
    private static VirtualMachine target(long jobId) throws Exception {
        return read(() -> {
            VirtualMachine vm = (VirtualMachine) InventoryUtils.get(gr, gr.getMultipleByAttribute(JobObject.class, null,
                    JobObject.JOB_FIELD, gr.get(Job.class, jobId)).get(0).getTargetVid());
            // Loads originalInfo while the transaction is still open, so callers can read
            // getOriginalInfo().getVid() afterwards.
            gr.initialize(vm.getOriginalInfo());
            return vm;
        });
    }

    @Test
    void replicationMakesTheReplicaOnTheHostAndVerifiesIt() throws Exception {
        // The job replicates vm1 onto the same host it was discovered on.
        long jobId = save(new JobDto().setType("REPLICATION").setSources(new String[] {vmVid}).setTargetLuVid(hostVid));
        assertEquals(JobExecution.STATE.SUCCEEDED, run(jobId).getState());
        // the replica the transporter made on the Hyper-V host, accounted from the host
        VirtualMachine replica = target(jobId);
        // The replica's name begins with the source VM's name; the message shows the actual name
        // if it does not.
        assertTrue(replica.getName().startsWith(TAG + "-vm1"), replica.getName());
        assertTrue(replica.isReplica());
        assertEquals(vmVid, replica.getOriginalInfo().getVid(), "the replica knows the VM it replicates");
        // findVirtualMachine asks the host named by TAG for the VM with the replica's uuid; the
        // first run leaves exactly one checkpoint.
        assertEquals(1, HypervService.findVirtualMachine(TAG, replica.getUuid()).getSnapshots().size(), "one restore point a run");
        // the next run continues the same replica and, the job now asking for it, boots it to verify it
        ProgramInside.system(() -> {
            // Changed on the managed job options inside a write transaction, so the next run reads
            // boot verification with an RTO of 1.
            gr.write(() -> gr.get(Job.class, jobId).getJobOptions()
                    .setVmVerificationType(JobOptions.VM_VERIFICATION_TYPE.BOOT_VERIFICATION).setVmVerificationRto(1));
            return null;
        });
        JobExecution second = run(jobId);
        assertEquals(JobExecution.STATE.SUCCEEDED, second.getState());
        // The first step of the second execution is vm1's, the job's only source.
        assertEquals(JobExecutionStep.VERIFICATION_STATE.SUCCEEDED,
                read(() -> gr.getMultipleByAttribute(JobExecutionStep.class, null, "jobExecution", second)).get(0).getVerificationState());
        // The same uuid shows that the second run continued the first run's replica instead of
        // making a new one.
        assertEquals(replica.getUuid(), target(jobId).getUuid());
        // After two runs there are two checkpoints on the host and, on the next line, two
        // savepoints in the inventory.
        assertEquals(2, HypervService.findVirtualMachine(TAG, replica.getUuid()).getSnapshots().size());
        assertEquals(2, (int) read(() -> gr.getByUuid(VirtualMachine.class, replica.getUuid()).getSavepoints().size()),
                "each run's restore point is a recovery point of the replica");
    }

    /**
     * After enableDataConsistencyCheck the next backup of the VM reads it whole (the emulated copy names the
     * change tracking state it read the changes since, or that it read the disk whole), and the switch is off after it.
     */
    @Test
    void backupAfterADataConsistencyCheckIsEnabledReadsTheVmWhole() throws Exception {
        // A repository and a backup job are built by helpers from other test classes; the
        // repository name is unique through TAG.
        BackupRepository repository = VmwareBehindLicenceRunTest.repository(TAG + "-dcc");
        long jobId = BackupRunStepsAndEventsTest.backup(vmVid, "HYPERV", repository).getJob().getId();
        ProgramInside.system(() -> ProgramInside.bean(JobFacade.class).enableDataConsistencyCheck(jobId));
        // This supplier touches the resolver, so it is only called inside read.
        Supplier<JobObject> jobObject = () -> gr.getMultipleByAttribute(JobObject.class, null, JobObject.JOB_FIELD, gr.get(Job.class, jobId)).get(0);
        assertEquals(Boolean.TRUE, read(() -> jobObject.get().getDataConsistencyCheckEnabled()));
        // Runs the backup with another test class's run helper rather than this class's.
        assertEquals(JobExecution.STATE.SUCCEEDED, PhysicalJobRunTest.run(jobId).getState());
        assertEquals(Boolean.FALSE, read(() -> jobObject.get().getDataConsistencyCheckEnabled()));
        // The uuid of the savepoint this run wrote, which is also the name of the folder holding
        // its disk files.
        String point = read(() -> ((BackupObject) InventoryUtils.get(gr, jobObject.get().getTargetVid())).getLastSavepoint().getUuid());
        List<String> read = new ArrayList<>();
        try (Stream<Path> files = Files.walk(Path.of(repository.getPath()))) {
            // Only files directly inside a folder named after the point are searched, so files of
            // other points in the repository are ignored.
            for (Path disk : files.filter(f -> f.getParent().getFileName().toString().equals(point)).toList()) {
                Files.readAllLines(disk).stream().filter(line -> line.startsWith("changedSince=")).forEach(read::add);
            }
        }
        // Exactly one line is expected because setUp found a single disk on vm1. A second line, or
        // any value other than the whole-disk one, fails the test.
        assertEquals(List.of("changedSince=none (read whole)"), read);
    }

    @Test
    void replicationOfTwoVmsMakesAReplicaAndAPointForEachTwiceInARow() throws Exception {
        // vm2 is found by name here, as in other tests, because setUp stores only vm1's vid.
        String vm2Vid = read(() -> InventoryTypeService.toVid(gr.getSingleByAttribute(VirtualMachine.class, null, "name", TAG + "-vm2")));
        long jobId = save(new JobDto().setType("REPLICATION").setSources(new String[] {vmVid, vm2Vid}).setTargetLuVid(hostVid));
        for (int runs = 1; runs <= 2; runs++) {
            assertEquals(JobExecution.STATE.SUCCEEDED, run(jobId).getState());
            // each VM's replica found on the host (without refreshing the host's discovery item that the other VM's run holds)
            int expected = runs;
            // Each JobObject's target gives its savepoint count, or -1 if it is not a replica.
            // After run n both entries must equal n, for example [2, 2] after the second run.
            assertEquals(List.of(expected, expected), read(() -> gr.getMultipleByAttribute(JobObject.class, null, JobObject.JOB_FIELD,
                    gr.get(Job.class, jobId)).stream().map(jo -> ((VirtualMachine) InventoryUtils.get(gr, jo.getTargetVid())))
                    .map(replica -> replica.isReplica() ? replica.getSavepoints().size() : -1).toList()));
        }
    }

    /** A replication with a target folder keeps one replica over three runs, a point each run, its files in the folder. */
    @Test
    void replicationWithATargetFolderKeepsOneReplicaWithItsFilesThere() throws Exception {
        String vm2Vid = read(() -> InventoryTypeService.toVid(gr.getSingleByAttribute(VirtualMachine.class, null, "name", TAG + "-vm2")));
        long jobId = save(new JobDto().setType("REPLICATION").setSources(new String[] {vm2Vid}).setTargetLuVid(hostVid)
                .setObjectOptions(Map.of(vm2Vid, Map.<String, Object>of("targetStoragePath", "D:\\Replicas"))));
        assertEquals(JobExecution.STATE.SUCCEEDED, run(jobId).getState());
        // Recorded after the first run so the next two runs can be checked to keep this replica.
        String replicaUuid = target(jobId).getUuid();
        for (int runs = 2; runs <= 3; runs++) {
            assertEquals(JobExecution.STATE.SUCCEEDED, run(jobId).getState());
        }
        assertEquals(replicaUuid, target(jobId).getUuid(), "the replica of the first run is kept");
        // Three runs leave three checkpoints on the same replica.
        assertEquals(3, HypervService.findVirtualMachine(TAG, replicaUuid).getSnapshots().size());
        // The host-side path of the replica's first virtual hard disk must lie under the chosen
        // folder.
        String file = HypervService.findVirtualMachine(TAG, replicaUuid).getVirtualHardDisks().get(0).getHostResource();
        assertTrue(file.startsWith("D:\\Replicas\\"), file);
    }

    /** Turns network mapping on for the job with the class's rules (saved once, a network having one rule): LAN to DMZ, DMZ not connected. */
    private static void mapNetworks(long jobId) throws Exception {
        ProgramInside.system(() -> {
            // The rules are saved only on the first call. Later calls, from any test in any order,
            // reuse the same two rules, so the host's networks must be unchanged between tests.
            if (MAPPING_RULES.isEmpty()) {
                NetworkMappingService rules = ProgramInside.bean(NetworkMappingService.class);
                // Maps network name to vid for the host's networks. Collectors.toMap throws if two
                // networks share a name.
                Map<String, String> networks = read(() -> gr.getMultipleByAttribute(Network.class, null, Network.COLUMN_HOST,
                        InventoryUtils.get(gr, hostVid)).stream().collect(Collectors.toMap(Network::getName, InventoryTypeService::toVid)));
                // First rule: LAN is mapped to the DMZ network.
                MAPPING_RULES.add(rules.save(new SaveNetworkMappingRequest().setHvType(CommonConstants.HvType.HYPERV).setSourceNetworkVid(networks.get("LAN"))
                        .setTargetNetworkType(NetworkMapping.NETWORK_TYPE.NETWORK).setTargetNetworkVid(networks.get("DMZ"))).toString());
                // Second rule: DMZ is mapped to not connected.
                MAPPING_RULES.add(rules.save(new SaveNetworkMappingRequest().setHvType(CommonConstants.HvType.HYPERV)
                        .setSourceNetworkVid(networks.get("DMZ")).setTargetNetworkType(NetworkMapping.NETWORK_TYPE.NOT_CONNECT)).toString());
            }
            // ALWAYS turns mapping on, and the job gets its own copy of the list so that it never
            // shares the static one.
            gr.write(() -> gr.get(Job.class, jobId).getJobOptions().setNetworkMappingMode(JobOptions.NETWORK_MAPPING_MODE.ALWAYS)
                    .setNetworkMappingVidList(new ArrayList<>(MAPPING_RULES)));
            return null;
        });
    }

    /**
     * A replication with network mapping on: the replicas' adapters go where the job's rules say, vm1's (on the switch LAN) on
     * the switch DMZ, vm2's (on DMZ) not connected.
     */
    @Test
    void replicationPutsTheReplicasAdaptersWhereTheNetworkMappingRulesSay() throws Exception {
        String vm2Vid = read(() -> InventoryTypeService.toVid(gr.getSingleByAttribute(VirtualMachine.class, null, "name", TAG + "-vm2")));
        // Both VMs are replicated: vm1 sits on LAN and vm2 on DMZ, so each of the two rules is
        // exercised.
        long jobId = save(new JobDto().setType("REPLICATION").setSources(new String[] {vmVid, vm2Vid}).setTargetLuVid(hostVid));
        mapNetworks(jobId);
        assertEquals(JobExecution.STATE.SUCCEEDED, run(jobId).getState());
        // Each replica becomes its source prefix plus the network of its first adapter: "none"
        // when the adapter is unconnected and "no adapter" when it has none. Sorting removes the
        // JobObject order, giving for example "hvr123-vm1:DMZ" before "hvr123-vm2:none".
        assertEquals(List.of(TAG + "-vm1:DMZ", TAG + "-vm2:none"), read(() -> gr.getMultipleByAttribute(JobObject.class, null,
                JobObject.JOB_FIELD, gr.get(Job.class, jobId)).stream().map(jo -> (VirtualMachine) InventoryUtils.get(gr, jo.getTargetVid()))
                .map(replica -> replica.getName().substring(0, TAG.length() + 4) + ":" + replica.getVirtualNics().stream()
                        .map(nic -> nic.getNetwork() == null ? "none" : nic.getNetwork().getName()).findFirst().orElse("no adapter"))
                .sorted().toList()));
    }

    /**
     * A replication from the backups of vm1 and vm2 with network mapping on gives each replica its recovery
     * point's adapter where the job's rules say, as a replication from the VMs does.
     */
    @Test
    void replicationFromABackupPutsThePointsAdaptersWhereTheNetworkMappingRulesSay() throws Exception {
        String vm2Vid = read(() -> InventoryTypeService.toVid(gr.getSingleByAttribute(VirtualMachine.class, null, "name", TAG + "-vm2")));
        BackupRepository repository = VmwareBehindLicenceRunTest.repository(TAG + "-rfb");
        // The backup must succeed first, because the replication below takes the backup objects it
        // produced as sources.
        assertEquals(JobExecution.STATE.SUCCEEDED, PhysicalJobRunTest.run(save(new JobDto().setType("BACKUP").setSources(new String[] {vmVid, vm2Vid})
                .setTargetStorageVid(InventoryTypeService.toVid(repository)))).getState());
        // Sources are every backup object in the repository, one for each backed-up VM.
        long jobId = save(new JobDto().setType("REPLICATION").setTargetLuVid(hostVid).setSources(read(() -> gr.getMultipleByAttribute(
                BackupObject.class, null, "repository", gr.get(BackupRepository.class, repository.getId())).stream().map(InventoryTypeService::toVid)
                .toArray(String[]::new))));
        mapNetworks(jobId);
        assertEquals(JobExecution.STATE.SUCCEEDED, PhysicalJobRunTest.run(jobId).getState());
        assertEquals(List.of(TAG + "-vm1:DMZ", TAG + "-vm2:none"), read(() -> gr.getMultipleByAttribute(JobObject.class, null,
                JobObject.JOB_FIELD, gr.get(Job.class, jobId)).stream().map(jo -> (VirtualMachine) InventoryUtils.get(gr, jo.getTargetVid()))
                .map(replica -> replica.getName().substring(0, TAG.length() + 4) + ":" + replica.getVirtualNics().stream()
                        .map(nic -> nic.getNetwork() == null ? "none" : nic.getNetwork().getName()).findFirst().orElse("no adapter"))
                .sorted().toList()));
    }

    @Test
    void replicationWithoutTargetLocationFailsItsVmUntilStopped() throws Exception {
        // No target location is set, so the run cannot place the replica.
        long jobId = save(new JobDto().setType("REPLICATION").setSources(new String[] {vmVid}));
        // Only queued and not awaited, because this run does not end on its own; it is stopped
        // below.
        Started run = start(jobId);
        // no host to make the replica on: the VM fails with the reason, and the run waits to retry it
        Event failed = null;
        // Polls every 300 ms for the object-failed event. The assertion inside the loop fails the
        // test once 30 s have passed without it.
        for (long end = System.currentTimeMillis() + 30_000; failed == null; Thread.sleep(300)) {
            assertTrue(System.currentTimeMillis() < end, "the VM did not fail");
            failed = read(() -> gr.getMultipleByAttribute(Event.class, null, "jobId", jobId)).stream()
                    .filter(e -> "job.object.processing.failed".equals(e.getName())).findFirst().orElse(null);
        }
        // The event's English description must name vm1 together with the missing-target reason.
        assertTrue(failed.getEnglishDescription().contains("No target location is set for the replica of " + TAG + "-vm1"),
                failed.getEnglishDescription());
        ProgramInside.system(() -> {
            // Stopping the job is what ends the waiting run.
            ProgramInside.bean(JobService.class).stop(new StopJobRequest().setJobIds(new Long[] {jobId}));
            return null;
        });
        // The same Started value lets awaitEnd find this run's execution, which must end STOPPED.
        assertEquals(JobExecution.STATE.STOPPED, awaitEnd(run).getState());
    }

    @Test
    void failoverAndFailbackOfTheReplica() throws Exception {
        long replicationId = save(new JobDto().setType("REPLICATION").setSources(new String[] {vmVid}).setTargetLuVid(hostVid));
        assertEquals(JobExecution.STATE.SUCCEEDED, run(replicationId).getState());
        // The replica's vid is the source for both the failover and the failback jobs.
        String replicaVid = InventoryTypeService.toVid(target(replicationId));
        // a replica not failed over cannot be failed back
        long failbackId = save(new JobDto().setType("REPLICA_FAILBACK").setSources(new String[] {replicaVid}));
        // The replica is still in its normal state, so the failback fails.
        assertEquals(JobExecution.STATE.FAILED, run(failbackId).getState());
        assertTrue(read(() -> gr.getMultipleByAttribute(Event.class, null, "jobId", failbackId)).stream().anyMatch(e -> e.getEnglishDescription()
                .contains("is not failed over, so it cannot be failed back")));

        // The failover job is saved and run in one step; its id is not needed later.
        assertEquals(JobExecution.STATE.SUCCEEDED, run(save(new JobDto().setType("REPLICA_FAILOVER").setSources(new String[] {replicaVid}))).getState());
        assertEquals(VirtualMachine.REPLICATION_STATE.FAILOVER, target(replicationId).getReplicationState());
        // the failback writes the replica's data back to the source VM (a restore point each pass: replica running, then off)
        String sourceUuid = read(() -> ((VirtualMachine) InventoryUtils.get(gr, vmVid)).getUuid());
        // Counted before the failback so the checkpoints it adds can be checked as a difference.
        int before = HypervService.findVirtualMachine(TAG, sourceUuid).getSnapshots().size();
        assertEquals(JobExecution.STATE.SUCCEEDED, run(failbackId).getState());
        // The failback's JobObject targets the original source VM, vm1.
        assertEquals(vmVid, read(() -> gr.getMultipleByAttribute(JobObject.class, null, JobObject.JOB_FIELD, gr.get(Job.class, failbackId))
                .get(0).getTargetVid()));
        // Two checkpoints are added on the source VM: for example 1 before gives 3 after.
        assertEquals(before + 2, HypervService.findVirtualMachine(TAG, sourceUuid).getSnapshots().size());
        // After the failback the replica is back to NORMAL.
        assertEquals(VirtualMachine.REPLICATION_STATE.NORMAL, target(replicationId).getReplicationState());
    }

    /** The replica on the host as a test sees it: its power state and its checkpoints. */
    private static String onHost(String uuid) throws Exception {
        // Looked up on the host named by TAG, not in the inventory.
        Msvm_ComputerSystem vm = HypervService.findVirtualMachine(TAG, uuid);
        // The power state plus the checkpoints' instance IDs, in the host's order. Comparing two
        // such strings shows that neither the power state nor any checkpoint changed.
        return vm.getEnabledState() + " " + vm.getSnapshots().stream().map(Msvm_VirtualSystemSettingData::getInstanceID).toList();
    }

    /**
     * A replication run after a failover leaves the failed-over replica as it is (running, no new
     * checkpoint), its VM skipped with the reason in the run's log; after the failback the replica is replicated again.
     */
    @Test
    void replicationLeavesAFailedOverReplicaAsItIsUntilItIsFailedBack() throws Exception {
        long replicationId = save(new JobDto().setType("REPLICATION").setSources(new String[] {vmVid}).setTargetLuVid(hostVid));
        assertEquals(JobExecution.STATE.SUCCEEDED, run(replicationId).getState());
        VirtualMachine replica = target(replicationId);
        // Held in an array so that it can serve as the sources of both the failover and the
        // failback jobs.
        String[] replicaVid = {InventoryTypeService.toVid(replica)};
        assertEquals(JobExecution.STATE.SUCCEEDED, run(save(new JobDto().setType("REPLICA_FAILOVER").setSources(replicaVid))).getState());
        // Snapshot of the replica on the host after the failover, compared after the next
        // replication run.
        String failedOver = onHost(replica.getUuid());
        // The replication run itself must not fail; its only step is checked for SKIPPED below.
        JobExecution skipped = run(replicationId);
        assertEquals(failedOver, onHost(replica.getUuid()));
        assertEquals(JobExecutionStep.STATE.SKIPPED, read(() -> gr.getMultipleByAttribute(JobExecutionStep.class, null, "jobExecution", skipped)).get(0).getState());
        String reason = "ended SKIPPED: The replica " + replica.getName() + " is failed over; it is not replicated until it is failed back.";
        // The reason is looked for in logs/0/main.log, relative to the working directory, so the
        // test depends on where the program writes its log.
        assertTrue(Files.readString(Path.of("logs", "0", "main.log")).contains(reason), reason);
        assertEquals(JobExecution.STATE.SUCCEEDED, run(save(new JobDto().setType("REPLICA_FAILBACK").setSources(replicaVid))).getState());
        // Counted after the failback so that the next replication run can be shown to add exactly
        // one checkpoint.
        int points = HypervService.findVirtualMachine(TAG, replica.getUuid()).getSnapshots().size();
        assertEquals(JobExecution.STATE.SUCCEEDED, run(replicationId).getState());
        assertEquals(points + 1, HypervService.findVirtualMachine(TAG, replica.getUuid()).getSnapshots().size());
    }

    /** A second run of a failover job leaves the failed-over replica running with its checkpoints. */
    @Test
    void aSecondRunOfAFailoverJobLeavesTheReplicaAsItIs() throws Exception {
        long replicationId = save(new JobDto().setType("REPLICATION").setSources(new String[] {vmVid}).setTargetLuVid(hostVid));
        assertEquals(JobExecution.STATE.SUCCEEDED, run(replicationId).getState());
        String uuid = target(replicationId).getUuid();
        // The vid is taken from the replica's inventory entry, reloaded through target.
        long failoverId = save(new JobDto().setType("REPLICA_FAILOVER").setSources(new String[] {InventoryTypeService.toVid(target(replicationId))}));
        assertEquals(JobExecution.STATE.SUCCEEDED, run(failoverId).getState());
        String failedOver = onHost(uuid);
        // The string begins with the enabled state followed by a space, meaning the replica is
        // running after the failover.
        assertTrue(failedOver.startsWith(Msvm_ComputerSystem.ENABLED_STATE_ENABLED + " "), failedOver);
        // Running the same failover job again must still succeed.
        assertEquals(JobExecution.STATE.SUCCEEDED, run(failoverId).getState());
        // Power state and checkpoints must match exactly after the second run.
        assertEquals(failedOver, onHost(uuid));
    }

    /** A second normal run of a site recovery failover leaves the failed-over replica running with its checkpoints. */
    @Test
    void aSecondRunOfASiteRecoveryFailoverLeavesTheReplicaAsItIs() throws Exception {
        long replicationId = save(new JobDto().setType("REPLICATION").setSources(new String[] {vmVid}).setTargetLuVid(hostVid));
        assertEquals(JobExecution.STATE.SUCCEEDED, run(replicationId).getState());
        VirtualMachine replica = target(replicationId);
        // A site recovery job with a single Hyper-V failover action whose source is the replica.
        long srId = save(new JobDto().setType("SITE_RECOVERY").setActions(List.of(new SiteRecoveryActionDto()
                .setType(SiteRecoveryActionDto.TYPE.HYPERV_FAILOVER).setSources(new String[] {InventoryTypeService.toVid(replica)}))));
        assertEquals(JobExecution.STATE.SUCCEEDED, run(srId).getState());
        String failedOver = onHost(replica.getUuid());
        assertTrue(failedOver.startsWith(Msvm_ComputerSystem.ENABLED_STATE_ENABLED + " "), failedOver);
        // The second run must succeed, and it must leave the replica unchanged on the host.
        assertEquals(JobExecution.STATE.SUCCEEDED, run(srId).getState());
        assertEquals(failedOver, onHost(replica.getUuid()));
        // The second run writes this reason to the log, naming the replica.
        String reason = "Reason: The replica " + replica.getName() + " is already failed over.";
        assertTrue(Files.readString(Path.of("logs", "0", "main.log")).contains(reason), reason);
    }

    /**
     * A failback with network mapping on: it writes the replicas back into vm1 and vm2 with their adapters where
     * the job's rules say, vm1's (on LAN) on the switch DMZ, vm2's (on DMZ) not connected.
     */
    @Test
    void failbackPutsTheAdaptersWhereTheNetworkMappingRulesSay() throws Exception {
        String vm2Vid = read(() -> InventoryTypeService.toVid(gr.getSingleByAttribute(VirtualMachine.class, null, "name", TAG + "-vm2")));
        long replicationId = save(new JobDto().setType("REPLICATION").setSources(new String[] {vmVid, vm2Vid}).setTargetLuVid(hostVid));
        assertEquals(JobExecution.STATE.SUCCEEDED, run(replicationId).getState());
        // The targets of both JobObjects are the two replicas, used as sources for the failover
        // and the failback.
        String[] replicaVids = read(() -> gr.getMultipleByAttribute(JobObject.class, null, JobObject.JOB_FIELD, gr.get(Job.class, replicationId))
                .stream().map(JobObject::getTargetVid).toArray(String[]::new));
        assertEquals(JobExecution.STATE.SUCCEEDED, run(save(new JobDto().setType("REPLICA_FAILOVER").setSources(replicaVids))).getState());
        long failbackId = save(new JobDto().setType("REPLICA_FAILBACK").setSources(replicaVids));
        // The rules are applied to the failback job, not to the replication job.
        mapNetworks(failbackId);
        // the failback moves the adapters of vm1 and vm2, which the other tests replicate from their own switches
        Map<String, Map<String, String>> wired = new java.util.HashMap<>();
        for (String vid : List.of(vmVid, vm2Vid)) {
            String uuid = read(() -> ((VirtualMachine) InventoryUtils.get(gr, vid)).getUuid());
            wired.put(uuid, HypervService.findVirtualMachine(TAG, uuid).getNetworkAdapters().stream().collect(Collectors.toMap(nic -> nic.getAddress(), nic -> nic.getSwitchId())));
        }
        assertEquals(JobExecution.STATE.SUCCEEDED, run(failbackId).getState());
        // Switch uuid mapped to name on the host, to turn the adapters' switch ids into names.
        Map<String, String> switches = read(() -> gr.getMultipleByAttribute(Network.class, null, Network.COLUMN_HOST, InventoryUtils.get(gr, hostVid))
                .stream().collect(Collectors.toMap(Network::getUuid, Network::getName)));
        List<String> adapters = new ArrayList<>();
        for (String vid : List.of(vmVid, vm2Vid)) {
            // Only the first adapter of each source VM is checked; a null switch id means it is
            // not connected.
            String switchId = HypervService.findVirtualMachine(TAG, read(() -> ((VirtualMachine) InventoryUtils.get(gr, vid)).getUuid()))
                    .getNetworkAdapters().get(0).getSwitchId();
            adapters.add(switchId == null ? "none" : switches.get(switchId));
        }
        // The order follows the List.of order of vm1 then vm2, not sorting: vm1 moved from LAN to
        // DMZ and vm2 unconnected.
        assertEquals(List.of("DMZ", "none"), adapters);
        // back where they were, in the stand-in and in the program's inventory
        for (Map.Entry<String, Map<String, String>> vm : wired.entrySet()) {
            // Reconnects each adapter on the host to the switch recorded before the failback.
            HypervService.findVirtualMachine(TAG, vm.getKey()).connectNetworkAdapters(vm.getValue());
        }
        ProgramInside.system(() -> {
            // The refresh brings the inventory back in line with the host, which other tests need:
            // vm1 on LAN and vm2 on DMZ.
            ProgramInside.bean(HypervDiscoveryService.class).refresh(new RefreshDiscoveryItemRequest()
                    .setDiscoveryItem(read(() -> gr.getSingleByAttribute(HypervDiscoveryItem.class, null, "name", TAG))));
            return null;
        });
    }

    /**
     * A Hyper-V recovery of vm1 and vm2 saved as the editor saves it (a target folder, each VM's adapter
     * mapped to the switch DMZ, no disk mappings) makes each VM with its disk in that folder and its adapter on DMZ.
     */
    @Test
    void recoverySavedAsTheEditorSavesItMakesEachVmInItsFolderOnItsNetwork() throws Exception {
        String vm2Vid = read(() -> InventoryTypeService.toVid(gr.getSingleByAttribute(VirtualMachine.class, null, "name", TAG + "-vm2")));
        BackupRepository repository = VmwareBehindLicenceRunTest.repository(TAG + "-rec");
        long backup = save(new JobDto().setType("BACKUP").setSources(new String[] {vmVid, vm2Vid}).setTargetStorageVid(InventoryTypeService.toVid(repository)));
        // The backup runs through the withoutPreconditions helper with the job reloaded by id.
        assertEquals(JobExecution.STATE.SUCCEEDED, VmwareBehindLicenceRunTest.withoutPreconditions(read(() -> gr.get(Job.class, backup)), () -> run(backup)).getState());
        Map<String, Map<String, Object>> options = read(() -> {
            // The DMZ network is looked up by both host and name, because each host has its own
            // networks.
            Network dmz = gr.getSingleByAttribute(Network.class, null, Network.COLUMN_HOST, InventoryUtils.get(gr, hostVid), "name", "DMZ");
            // A TreeMap keyed by backup vid keeps the options and the sources built from its keys
            // in a fixed order.
            Map<String, Map<String, Object>> byBackup = new java.util.TreeMap<>();
            for (BackupObject bo : gr.getMultipleByAttribute(BackupObject.class, null, "repository", gr.get(BackupRepository.class, repository.getId()))) {
                // The source VM is found by the backup object's name, and its first adapter is the
                // one mapped.
                VirtualNic nic = gr.getSingleByAttribute(VirtualMachine.class, null, "name", bo.getName()).getVirtualNics().get(0);
                // Each backup gets the D:\Recovered folder and one NORMAL component mapping that
                // sends its adapter, named by vid and identifier, to DMZ.
                byBackup.put(InventoryTypeService.toVid(bo), Map.of("targetStoragePath", "D:\\Recovered",
                        "componentMappings", List.of(Map.of("sourceVid", InventoryTypeService.toVid(nic), "sourceIdentifier", nic.getNicIdentifier(),
                                "type", "NORMAL", "targetNetworkVid", InventoryTypeService.toVid(dmz)))));
            }
            return byBackup;
        });
        long recovery = save(new JobDto().setType("RECOVERY_VMS").setSources(options.keySet().toArray(String[]::new)).setTargetLuVid(hostVid)
                .setObjectOptions(options));
        // Runs the recovery through recover, which first runs the inventory check after repository
        // discovery.
        assertEquals(JobExecution.STATE.SUCCEEDED, recover(recovery));
        // Each recovered VM becomes disk count, path before "\" plus its name, and first adapter's
        // network. A disk file such as D:\Recovered\<name>\... gives "1 D:\Recovered DMZ". A path
        // without that segment makes indexOf return -1, and substring throws. distinct drops
        // repeated JobObjects.
        assertEquals(List.of("1 D:\\Recovered DMZ", "1 D:\\Recovered DMZ"),
                read(() -> gr.getMultipleByAttribute(JobObject.class, null, JobObject.JOB_FIELD, gr.get(Job.class, recovery)).stream().distinct()
                        .map(jo -> (VirtualMachine) InventoryUtils.get(gr, jo.getTargetVid())).map(vm -> vm.getVirtualDisks().size() + " "
                                + vm.getVirtualDisks().stream().map(d -> d.getFileName().substring(0, d.getFileName().indexOf('\\' + vm.getName()))).toList().get(0)
                                + " " + vm.getVirtualNics().stream().map(nic -> nic.getNetwork() == null ? "none" : nic.getNetwork().getName()).findFirst().orElse("no adapter"))
                        .sorted().toList()));
    }

    /**
     * A Hyper-V recovery of the backups of vm1 (on LAN) and vm2 (on DMZ) without a NIC mapping gives each VM
     * its recovery point's adapter on its own switch, with its backed-up MAC, as the program finds it after the refresh.
     */
    @Test
    void recoveryWithoutANicMappingGivesEachVmItsPointsAdapters() throws Exception {
        // Sources are the vids of vm1 and vm2, found by name.
        String[] sources = read(() -> Stream.of("-vm1", "-vm2").map(vm -> InventoryTypeService.toVid(gr.getSingleByAttribute(VirtualMachine.class, null,
                "name", TAG + vm))).toArray(String[]::new));
        // The first adapter's MAC of each VM, keyed by name and read before the backup, to compare
        // with the recovered VMs.
        Map<String, String> macs = read(() -> Stream.of(sources).map(vid -> (VirtualMachine) InventoryUtils.get(gr, vid))
                .collect(Collectors.toMap(VirtualMachine::getName, vm -> vm.getVirtualNics().get(0).getMac())));
        BackupRepository repository = VmwareBehindLicenceRunTest.repository(TAG + "-nics");
        long backup = save(new JobDto().setType("BACKUP").setSources(sources).setTargetStorageVid(InventoryTypeService.toVid(repository)));
        assertEquals(JobExecution.STATE.SUCCEEDED, VmwareBehindLicenceRunTest.withoutPreconditions(read(() -> gr.get(Job.class, backup)), () -> run(backup)).getState());
        // No object options are given, so there is no NIC mapping and each VM keeps what its
        // recovery point holds.
        long recovery = save(new JobDto().setType("RECOVERY_VMS").setTargetLuVid(hostVid).setSources(read(() -> gr.getMultipleByAttribute(
                BackupObject.class, null, "repository", gr.get(BackupRepository.class, repository.getId())).stream().map(InventoryTypeService::toVid)
                .toArray(String[]::new))));
        assertEquals(JobExecution.STATE.SUCCEEDED, recover(recovery));
        // Each VM becomes its source prefix, the networks of all its adapters, and "kept" only
        // when its MACs are exactly the single original MAC. Sorting puts vm1 before vm2.
        assertEquals(List.of(TAG + "-vm1 [LAN] kept", TAG + "-vm2 [DMZ] kept"), read(() -> gr.getMultipleByAttribute(JobObject.class, null,
                JobObject.JOB_FIELD, gr.get(Job.class, recovery)).stream().map(jo -> (VirtualMachine) InventoryUtils.get(gr, jo.getTargetVid()))
                .map(vm -> vm.getName().substring(0, TAG.length() + 4) + " " + vm.getVirtualNics().stream().map(nic -> nic.getNetwork() == null ? "none"
                        : nic.getNetwork().getName()).toList() + " " + (vm.getVirtualNics().stream().map(VirtualNic::getMac).toList()
                        .equals(List.of(macs.get(vm.getName().substring(0, TAG.length() + 4)))) ? "kept" : "new")).sorted().toList()));
    }

    /** Runs a recovery job after the refresh that a recovery follows, as a repository's refresh does, and gives its state. */
    private static JobExecution.STATE recover(long recovery) throws Exception {
        // The synchronous check after repository discovery runs before the recovery.
        ProgramInside.system(() -> {
            ProgramInside.bean(IctService.class).runIctOnAllJobs(RunIctOnAllJobsRequest.sync(IctService.REASON.AFTER_REPOSITORY_DISCOVERY,
                    CommonConstants.HvType.HYPERV));
            return null;
        });
        // The job is reloaded by id and run through the withoutPreconditions helper; only the end
        // state is returned.
        return VmwareBehindLicenceRunTest.withoutPreconditions(read(() -> gr.get(Job.class, recovery)), () -> run(recovery)).getState();
    }

    /** A backup of vm1 and vm2 verified by a boot on their host verifies each VM, and no booted VM is left on the host. */
    @Test
    void backupWithBootVerificationVerifiesEachVmAndDiscardsItsBootedVm() throws Exception {
        String vm2Vid = read(() -> InventoryTypeService.toVid(gr.getSingleByAttribute(VirtualMachine.class, null, "name", TAG + "-vm2")));
        long backup = save(new JobDto().setType("BACKUP").setSources(new String[] {vmVid, vm2Vid})
                .setTargetStorageVid(InventoryTypeService.toVid(VmwareBehindLicenceRunTest.repository(TAG + "-ver"))));
        // verifyOn and runVerified come from another test class; they point the backup's boot
        // verification at this host and run it.
        ProxmoxPoolJobTest.verifyOn(backup, hostVid);
        JobExecution verified = ProxmoxPoolJobTest.runVerified(backup);
        assertEquals(JobExecution.STATE.SUCCEEDED, verified.getState());
        // One SUCCEEDED verification state is expected for each of the two VMs.
        assertEquals(List.of(JobExecutionStep.VERIFICATION_STATE.SUCCEEDED, JobExecutionStep.VERIFICATION_STATE.SUCCEEDED), read(() -> gr.getMultipleByAttribute(
                JobExecutionStep.class, null, "jobExecution", verified)).stream().map(JobExecutionStep::getVerificationState).toList());
        // Opens a direct connection with setUp's host and credentials. Any VM whose name still
        // contains "_verification_" would make the list non-empty.
        assertEquals(List.of(), new HypervService(TAG + ".lab.local", 5986, "LAB\\administrator", "secret").getVirtualMachines().stream()
                .map(Msvm_ComputerSystem::getElementName).filter(name -> name.contains("_verification_")).toList());
    }

    /** A backup copy of vm1's and vm2's backups verified by a boot on their host verifies each copy, and no booted VM is left. */
    @Test
    void backupCopyWithBootVerificationVerifiesEachCopyAndDiscardsItsBootedVm() throws Exception {
        String vm2Vid = read(() -> InventoryTypeService.toVid(gr.getSingleByAttribute(VirtualMachine.class, null, "name", TAG + "-vm2")));
        BackupRepository source = VmwareBehindLicenceRunTest.repository(TAG + "-bcv");
        // The source backup must succeed first, because the copy takes the backup objects it
        // produced as sources.
        assertEquals(JobExecution.STATE.SUCCEEDED, PhysicalJobRunTest.run(save(new JobDto().setType("BACKUP").setSources(new String[] {vmVid, vm2Vid})
                .setTargetStorageVid(InventoryTypeService.toVid(source)))).getState());
        // The copy's sources are the source repository's backup objects; its target is a second
        // repository with its own TAG-based name.
        long copy = save(new JobDto().setType("BACKUP_COPY").setSources(read(() -> gr.getMultipleByAttribute(BackupObject.class, null, "repository",
                gr.get(BackupRepository.class, source.getId())).stream().map(InventoryTypeService::toVid).toArray(String[]::new)))
                .setTargetStorageVid(InventoryTypeService.toVid(VmwareBehindLicenceRunTest.repository(TAG + "-bcv-copy"))));
        ProxmoxPoolJobTest.verifyOn(copy, hostVid);
        JobExecution verified = ProxmoxPoolJobTest.runVerified(copy);
        assertEquals(JobExecution.STATE.SUCCEEDED, verified.getState());
        // Both copies must show a SUCCEEDED verification.
        assertEquals(List.of(JobExecutionStep.VERIFICATION_STATE.SUCCEEDED, JobExecutionStep.VERIFICATION_STATE.SUCCEEDED), read(() -> gr.getMultipleByAttribute(
                JobExecutionStep.class, null, "jobExecution", verified)).stream().map(JobExecutionStep::getVerificationState).toList());
        // No booted verification VM may be left on the host.
        assertEquals(List.of(), new HypervService(TAG + ".lab.local", 5986, "LAB\\administrator", "secret").getVirtualMachines().stream()
                .map(Msvm_ComputerSystem::getElementName).filter(name -> name.contains("_verification_")).toList());
    }

    /**
     * A Hyper-V flash boot of the backups of vm1 (on LAN) and vm2 (on DMZ), each VM's adapter mapped to the
     * other's switch, boots each VM with its adapter on its mapped switch.
     */
    @Test
    void flashBootPutsEachMappedAdapterOnItsMappedSwitch() throws Exception {
        String vm2Vid = read(() -> InventoryTypeService.toVid(gr.getSingleByAttribute(VirtualMachine.class, null, "name", TAG + "-vm2")));
        BackupRepository repository = VmwareBehindLicenceRunTest.repository(TAG + "-fb");
        assertEquals(JobExecution.STATE.SUCCEEDED, PhysicalJobRunTest.run(save(new JobDto().setType("BACKUP").setSources(new String[] {vmVid, vm2Vid})
                .setTargetStorageVid(InventoryTypeService.toVid(repository)))).getState());
        Map<String, Map<String, Object>> options = read(() -> {
            Map<String, Map<String, Object>> byBackup = new java.util.TreeMap<>();
            for (BackupObject bo : gr.getMultipleByAttribute(BackupObject.class, null, "repository", gr.get(BackupRepository.class, repository.getId()))) {
                // The source VM is found by the backup object's name, and only its first adapter
                // is mapped.
                VirtualNic nic = gr.getSingleByAttribute(VirtualMachine.class, null, "name", bo.getName()).getVirtualNics().get(0);
                // Picks the other switch: an adapter on LAN maps to DMZ, and any other network
                // maps to LAN. This throws if the adapter has no network.
                Network other = gr.getSingleByAttribute(Network.class, null, Network.COLUMN_HOST, InventoryUtils.get(gr, hostVid), "name",
                        "LAN".equals(nic.getNetwork().getName()) ? "DMZ" : "LAN");
                // Only component mappings are given, with no target folder.
                byBackup.put(InventoryTypeService.toVid(bo), Map.of("componentMappings", List.of(Map.of("sourceVid", InventoryTypeService.toVid(nic),
                        "sourceIdentifier", nic.getNicIdentifier(), "type", "NORMAL", "targetNetworkVid", InventoryTypeService.toVid(other)))));
            }
            return byBackup;
        });
        long boot = save(new JobDto().setType("FLASH_BOOT").setSources(options.keySet().toArray(String[]::new)).setTargetLuVid(hostVid)
                .setObjectOptions(options));
        ProgramInside.system(() -> {
            // Runs the inventory check after repository discovery, as recover does, before the
            // boot starts.
            ProgramInside.bean(IctService.class).runIctOnAllJobs(RunIctOnAllJobsRequest.sync(IctService.REASON.AFTER_REPOSITORY_DISCOVERY,
                    CommonConstants.HvType.HYPERV));
            return null;
        });
        // the booted VMs and their adapters' switches once both booted, then the boot stopped
        List<String> booted = VmwareBehindLicenceRunTest.withoutPreconditions(read(() -> gr.get(Job.class, boot)), () -> {
            // Only queued: the boot keeps running until it is stopped below.
            Started run = start(boot);
            List<String> vms = null;
            // Polls every 300 ms for up to 60 s, until every target is a booted VM; vms stays null
            // if that never happens.
            for (long end = System.currentTimeMillis() + 60_000; vms == null && System.currentTimeMillis() < end; Thread.sleep(300)) {
                vms = read(() -> {
                    List<String> wired = new ArrayList<>();
                    // distinct drops repeated JobObjects, so each VM is listed once.
                    for (JobObject jo : gr.getMultipleByAttribute(JobObject.class, null, JobObject.JOB_FIELD, gr.get(Job.class, boot)).stream().distinct().toList()) {
                        // While any target is not yet a VirtualMachine the whole read returns
                        // null, and the loop polls again.
                        if (!(InventoryUtils.get(gr, jo.getTargetVid()) instanceof VirtualMachine vm)) {
                            return null;
                        }
                        // The source prefix plus the networks of all the VM's adapters, for
                        // example "hvr123-vm1 [DMZ]".
                        wired.add(vm.getName().substring(0, TAG.length() + 4) + " " + vm.getVirtualNics().stream()
                                .map(nic -> nic.getNetwork() == null ? "none" : nic.getNetwork().getName()).toList());
                    }
                    return wired.stream().sorted().toList();
                });
            }
            // The boot is stopped after the read, so its VMs are seen while they are still
            // running.
            ProgramInside.system(() -> {
                ProgramInside.bean(JobService.class).stop(new StopJobRequest().setJobIds(new Long[] {boot}));
                return null;
            });
            // Waits until the stopped run has ended before its result is returned and checked.
            awaitEnd(run);
            return vms;
        });
        // Each VM ended up on the other's switch: vm1 on DMZ and vm2 on LAN. A null from a
        // timed-out poll fails here.
        assertEquals(List.of(TAG + "-vm1 [DMZ]", TAG + "-vm2 [LAN]"), booted);
    }
}
