/*
 * Runs VMware jobs end to end inside a running program. A one-time setup saves two transporters,
 * creates and attaches a local repository on the second one, and discovers a vCenter account. It
 * keeps the resolver, that transporter, the repository and three inventory ids in static fields
 * for the tests to read. Each test saves a job DTO through save, which also runs the inventory
 * check, then either calls run, which queues the job and polls with awaitEnd until the execution
 * is terminal and the engine no longer counts the job as running, or calls start and awaitEnd
 * apart so it can act on the live run. Results are read back through read, which wraps each query
 * in a resolver read. Network mapping rules sit in a static list filled on first use and shared by
 * the tests that turn mapping on, and tests that take a transporter offline remove its offline
 * file in a finally block.
 */
package com.company.product.services.job.run.jobRunner;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.company.product.api.plugin.factory.PluginConstants;
import com.company.product.api.plugin.factory.services.LogService;
import com.company.product.api.plugin.factory.services.plugin.Plugin;
import com.company.product.api.plugin.features.job.JobConstants;
import com.company.product.api.plugin.features.job.call.ExecuteJobRequest;
import com.company.product.api.plugin.features.job.model.JobObjectInfo;
import com.company.product.api.plugin.features.job.model.listeners.JobProgressListener;
import com.company.product.api.plugin.features.job.model.progress.JobStateInfo;
import com.company.product.api.plugin.features.repository.model.PboDisk;
import com.company.product.api.plugin.features.repository.model.PluginBackupRepository;
import com.company.product.api.plugin.plugins.vmware.job.backup.BackupJobImpl;
import com.company.product.api.services.job.management.dto.JobDto;
import com.company.product.bootstrap.ProgramInside;
import com.company.product.bootstrap.RunningProgram;
import com.company.product.constants.CommonConstants;
import com.company.product.emulation.plugin.universal.transporter.TransporterServiceEmulator;
import com.company.product.hypervisors.vmware.discovery.core.VmwareDiscoveryService;
import com.company.product.hypervisors.vmware.discovery.core.call.CreateVmwareDiscoveryItemRequest;
import com.company.product.hypervisors.vmware.discovery.core.call.RefreshDiscoveryItemRequest;
import com.company.product.hypervisors.vmware.discovery.core.model.Datastore;
import com.company.product.hypervisors.vmware.discovery.core.model.EsxHost;
import com.company.product.hypervisors.vmware.discovery.core.model.Folder;
import com.company.product.hypervisors.vmware.discovery.core.model.Network;
import com.company.product.hypervisors.vmware.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.vmware.discovery.core.model.VmwareDiscoveryItem;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.backup.core.BackupService;
import com.company.product.services.backup.core.call.AttachBackupRepositoryRequest;
import com.company.product.services.backup.core.call.CreateBackupRepositoryRequest;
import com.company.product.services.backup.core.call.DiscoverBackupRepositoryRequest;
import com.company.product.services.backup.core.dto.MaintenanceInfo;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.facade.PluginDtoHelperService;
import com.company.product.services.credential.core.model.Credential;
import com.company.product.services.event.core.model.Event;
import com.company.product.services.hypervisor.interfaces.Storage;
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
import com.company.product.services.job.reip.core.model.ReIpRule;
import com.company.product.services.job.run.jobRunner.reporting.JobRunStatistics;
import com.company.product.services.job.run.jobRunner.thread.tasks.JobRunTask;
import com.company.product.services.plugin.core.PluginService;
import com.company.product.services.transporter.core.TransporterService;
import com.company.product.services.transporter.core.call.DiscoverTransporterRequest;
import com.company.product.services.transporter.transporterHost.model.RuntimeInfo;
import com.company.product.services.transporter.transporterHost.model.StateInfo;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.transporterPool.core.model.TransporterPool;
import com.company.product.services.util.lock.LockService;
import com.company.product.utils.DatetimeUtils;
import com.vmware.vim25.mo.VsphereInventory;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Behind the licence check: with a transporter, a local repository and a vCenter account
 * set up as their services do after their checks, VMware jobs saved through the job facade are run from the call
 * that JobService.run makes after canRun (the run engine's queue) and followed to their end. A replication, its
 * failover and failback run through; every job that reads or writes a repository ends at the engine's repository
 * licence check, which stays in force (no licence ships).
 */
class VmwareJobRunTest {

    /**
     * Suffix for every name and host the tests create, from the JVM's nanosecond clock, so lookups
     * by name such as TAG + "-vc" or TAG + "-fb" find this run's records and not those left in the
     * database by an earlier run.
     */
    private static final String TAG = "vjr" + System.nanoTime();
    /**
     * Resolver fetched once in setUp; every read, write and save in this class goes through it,
     * including those inside addTransporter and read.
     */
    private static GenericResolver gr;
    /**
     * The transporter with load factor 4 that the repository is created on; the host added with a
     * null load factor is not kept in a field.
     */
    private static TransporterHost transporter;
    private static BackupRepository repository;
    /**
     * Virtual ids of web-01, db-01 and esxi-01.lab.local within this run's vCenter account; each
     * stays null if discovery did not find it, and only vmVid is asserted after setup.
     */
    private static String vmVid;
    private static String dbVmVid;
    private static String hostVid;

    @BeforeAll
    static void setUp() throws Exception {
        // Assigned before the system block because addTransporter and read, both called inside it,
        // use this static field.
        gr = ProgramInside.bean(GenericResolver.class);
        // The setup runs as one ProgramInside.system closure, which returns a value, hence the
        // null at its end; the other service calls in this class are wrapped the same way.
        ProgramInside.system(() -> {
            // transporters as an "add" saves them after its licence count check, then discovered (the emulator answers);
            // the first one has no load factor, so it can carry no job: the runs must choose the second
            addTransporter("-idle", null);
            // Only this host is kept, because the repository request below takes its id; it must
            // therefore be saved before the repository is created.
            transporter = addTransporter("-tr", 4);
            // a local repository as the repository facade's create builds it
            Path folder = Files.createTempDirectory(TAG);
            BackupService backups = ProgramInside.bean(BackupService.class);
            // Forever-incremental storage with fast compression and neither deduplication nor
            // encryption; the remaining fields are set on the same request below.
            CreateBackupRepositoryRequest create = new CreateBackupRepositoryRequest()
                    .setDataStorageType(BackupRepository.DATA_STORAGE_TYPE.FOREVER_INCREMENTAL).setCompression(Storage.COMPRESSION.FAST)
                    .setDeduplication(false).setEncryption(false);
            create.setTransporterId(transporter.getId()).setName(TAG + "-repo").setType(BackupRepository.TYPE.LOCAL)
                    .setPath(folder.toString()).setPreventModification(false).setMaintenanceInfo(new MaintenanceInfo());
            // create returns the repository record; the tests later pass it to
            // InventoryTypeService.toVid as a target storage and to gr.reattach and discover.
            repository = backups.create(create);
            // The repository is attached only after create has returned the stored record the
            // attach request names.
            backups.attach(new AttachBackupRepositoryRequest().setBr(repository));
            // a vCenter account against the vSphere stand-in, discovered
            VmwareDiscoveryService vmware = ProgramInside.bean(VmwareDiscoveryService.class);
            // The account's host name is built from TAG; later tests rebuild the same string to
            // add VMs and folders to this account's inventory.
            VmwareDiscoveryItem di = vmware.create(new CreateVmwareDiscoveryItemRequest().setName(TAG + "-vc")
                    .setType(VmwareDiscoveryItem.TYPE.VC).setHost(TAG + "-vc.lab.local").setUsername("administrator@vsphere.local")
                    .setPassword("secret"));
            // The refresh with setAfterChange(true) is what fills the inventory; later tests
            // repeat it after adding entities.
            vmware.refresh(new RefreshDiscoveryItemRequest(di).setAfterChange(true));
            // A lookup by name can return VMs of other discovery items with the same name, so the
            // filter keeps only those of this account; findFirst().orElse(null) leaves the field
            // null when none matches.
            vmVid = read(() -> gr.getMultipleByAttribute(VirtualMachine.class, null, "name", "web-01").stream()
                    .filter(vm -> di.getId().equals(vm.getDiscoveryItem().getId())).map(InventoryTypeService::toVid).findFirst().orElse(null));
            dbVmVid = read(() -> gr.getMultipleByAttribute(VirtualMachine.class, null, "name", "db-01").stream()
                    .filter(vm -> di.getId().equals(vm.getDiscoveryItem().getId())).map(InventoryTypeService::toVid).findFirst().orElse(null));
            hostVid = read(() -> gr.getMultipleByAttribute(EsxHost.class, null, "name", "esxi-01.lab.local").stream()
                    .filter(h -> di.getId().equals(h.getDiscoveryItem().getId())).map(InventoryTypeService::toVid).findFirst().orElse(null));
            return null;
        });
        // Only web-01 is asserted here; dbVmVid and hostVid are used by the tests without a check.
        assertNotNull(vmVid, "the vCenter discovery found web-01");
    }

    private static TransporterHost addTransporter(String suffix, Integer loadFactor) throws Exception {
        // The host is built as an add would build it: generic type, port 9446, the VMware and
        // repository-management capabilities on, the state from createAfterInitialCreationState,
        // an empty RuntimeInfo, and the current time as its added date.
        TransporterHost th = new TransporterHost().setType(TransporterHost.TYPE.GENERIC).setName(TAG + suffix)
                .setHost(TAG + suffix + ".lab.local").setPort(9446).setLoadFactor(loadFactor).setStateInfo(StateInfo.createAfterInitialCreationState())
                .setRuntimeInfo(new RuntimeInfo()).setAllowVmwarevSphereCapability(true)
                .setAllowRepositoryManagementCapability(true).setAdded(DatetimeUtils.getCurrentDatetime());
        // applyEditChanges is called on the unsaved host so the edits are applied before it is
        // written.
        th.applyEditChanges();
        // A one-element array lets the write lambda hand the saved entity out, since a lambda
        // cannot assign a local variable of the enclosing method.
        TransporterHost[] saved = new TransporterHost[1];
        gr.write(() -> { saved[0] = gr.save(th); });
        // Discovery runs after the write has returned, on the saved entity; the method then
        // returns that same saved reference.
        ProgramInside.bean(TransporterService.class).discover(new DiscoverTransporterRequest().setTransporterHost(saved[0]));
        return saved[0];
    }

    /**
     * Bridges a Supplier to the resolver's readAndReturn: the closure's own type parameter R is
     * fixed only at the call inside the resolver, so the supplier's result is cast unchecked, and
     * the caller's T is inferred from its lambda. Exceptions from readAndReturn pass on through
     * the throws clause.
     */
    private static <T> T read(java.util.function.Supplier<T> query) throws Exception {
        return gr.readAndReturn(new com.company.product.services.core.closure.ExecuteAndReturnClosure() {
            @Override
            @SuppressWarnings("unchecked")
            public <R> R execute() {
                return (R) query.get();
            }
        });
    }

    /** Saves the job through the job facade; the inventory check (ICT) then maps the disks and NICs of its VMs. */
    private static long save(JobDto dto) throws Exception {
        // The facade save and the inventory check run in one system closure, whose return value is
        // the new job's id.
        return ProgramInside.system(() -> {
            // The name joins TAG, the DTO's type and the nanosecond clock, so every save gets a
            // new name even for two jobs of one type; the hypervisor type is always set here, so
            // callers leave it out.
            long id = ProgramInside.bean(JobFacade.class).save(dto.setName(TAG + "-" + dto.getType() + "-" + System.nanoTime())
                    .setHvType("VMWARE"));
            // The check runs synchronously over all VMware jobs, not only the new one, with reason
            // AFTER_HYPERVISOR_DISCOVERY; because it is synchronous, the disks and NICs are mapped
            // before save returns and any run is queued.
            ProgramInside.bean(IctService.class).runIctOnAllJobs(RunIctOnAllJobsRequest.sync(IctService.REASON.AFTER_HYPERVISOR_DISCOVERY,
                    CommonConstants.HvType.VMWARE));
            return id;
        });
    }

    /** A queued run: the job and the last execution the job had before it. */
    private record Started(Job job, long after) {
    }

    /**
     * All executions of the job, in whatever order the resolver returns them; callers filter them
     * or take the highest id themselves.
     */
    private static List<JobExecution> executions(Job job) throws Exception {
        return read(() -> gr.getMultipleByAttribute(JobExecution.class, null, "job", job));
    }

    /** Starts a run of the job from the run engine's queue, as JobService.run does after canRun. */
    private static Started start(long jobId) throws Exception {
        return ProgramInside.system(() -> {
            // The job is read by id inside the closure, so the queued task carries an entity
            // loaded there.
            Job job = read(() -> gr.get(Job.class, jobId));
            // The highest existing execution id marks the boundary awaitEnd uses to find this
            // run's execution; a job with no execution gives 0, so any new id counts. Example:
            // executions 7 and 9 give after = 9, and only an execution with an id above 9 is taken
            // as this run's.
            long after = executions(job).stream().mapToLong(JobExecution::getId).max().orElse(0);
            // The task looks like a manual run: RUN type, the system account, the current account
            // as initiator, not scheduled, all objects, and not a resume.
            ProgramInside.bean(JobExecutionService.class).queue(new JobRunTask().setType(JobRunTask.TYPE.RUN).setJob(job)
                    .setAccountInfo(BasicAccountInfo.createSystem()).setInitiatedByInfo(BasicAccountInfo.createCurrent())
                    .setScheduled(false).setRunType(JobRunTask.RUN_TYPE.ALL).setResume(false));
            return new Started(job, after);
        });
    }

    /** The execution of the run once it ended and the engine let the job go. */
    private static JobExecution awaitEnd(Started run) throws Exception {
        // Polls every 300 ms for at most 60 000 ms, about 200 checks; the sleep sits in the for's
        // update clause, so it follows each failed check, and the deadline is tested before the
        // first one.
        for (long end = System.currentTimeMillis() + 60_000; System.currentTimeMillis() < end; Thread.sleep(300)) {
            // Only an execution with an id above the recorded one belongs to this run; findFirst
            // takes one in the order the resolver returns.
            JobExecution je = executions(run.job()).stream().filter(e -> e.getId() > run.after()).findFirst().orElse(null);
            // Both conditions are needed: the execution can be terminal while the engine still
            // holds the job, and callers go on to check the job's lock and status or queue the
            // same job again.
            if (je != null && JobExecution.STATE.isTerminal(je.getState())
                    && !ProgramInside.bean(JobExecutionService.class).isRunningNow(run.job())) {
                return je;
            }
        }
        // Reached only when the deadline passes with no terminal execution whose job the engine
        // has released.
        throw new AssertionError("the run did not end in time");
    }

    /**
     * start followed at once by awaitEnd, for tests that do not act while the run is live.
     */
    private static JobExecution run(long jobId) throws Exception {
        return awaitEnd(start(jobId));
    }

    @Test
    void backupRunEndsAtTheRepositoryLicenceCheck() throws Exception {
        // One source, web-01, and the repository's vid as target storage.
        long jobId = save(new JobDto().setType("BACKUP").setSources(new String[] {vmVid})
                .setTargetStorageVid(InventoryTypeService.toVid(repository)));
        JobExecution je = run(jobId);
        // every job action ran; the VM's step fails at the repository licence precondition, which stays in force
        assertEquals(JobExecution.STATE.FAILED, je.getState());
        assertNotNull(je.getFinished());
        List<JobExecutionStep> steps = read(() -> gr.getMultipleByAttribute(JobExecutionStep.class, null, "jobExecution", je));
        // The job has a single source, so exactly one step is expected, and it belongs to web-01.
        assertEquals(1, steps.size());
        assertEquals(vmVid, steps.get(0).getSourceVid());
        assertEquals(JobExecutionStep.STATE.FAILED, steps.get(0).getState());
        List<Event> events = read(() -> gr.getMultipleByAttribute(Event.class, null, "jobId", jobId));
        // The test looks for an event named lic21 among the job's events; the full event list is
        // the assertion message, so a failure prints every event of the job.
        assertTrue(events.stream().anyMatch(e -> "lic21".equals(e.getName())), events.toString());
        // the run let go of its job lock and of its job status
        Job job = read(() -> gr.get(Job.class, jobId));
        // The status need only differ from RUNNING; any other status passes.
        assertTrue(job.getStatus() != Job.STATUS.RUNNING);
        // The lock checked is the one held on the job entity itself.
        assertFalse(ProgramInside.bean(LockService.class).isLocked(job));
    }

    @Test
    void replicationFailoverAndFailback() throws Exception {
        // The target is the ESXi host and no storage vid is given; this run is expected to
        // succeed.
        long replicationId = save(new JobDto().setType("REPLICATION").setSources(new String[] {vmVid}).setTargetLuVid(hostVid));
        JobExecution first = run(replicationId);
        assertEquals(JobExecution.STATE.SUCCEEDED, first.getState());
        // After the run the job's first JobObject carries the replica's vid as its target; get(0)
        // relies on the job's single source.
        String replicaVid = read(() -> gr.getMultipleByAttribute(JobObject.class, null, JobObject.JOB_FIELD, gr.get(Job.class, replicationId))
                .get(0).getTargetVid());
        // The replica's original info is initialized inside the read, so it can be used after the
        // read has returned.
        VirtualMachine replica = read(() -> {
            VirtualMachine vm = (VirtualMachine) InventoryUtils.get(gr, replicaVid);
            gr.initialize(vm.getOriginalInfo());
            return vm;
        });
        assertEquals("web-01-replica", replica.getName());
        assertEquals(vmVid, replica.getOriginalInfo().getVid(), "the replica knows the VM it replicates");
        // the next run continues the same replica, and (the job now asks for it) boots it to verify it
        ProgramInside.system(() -> {
            // The verification type is written straight onto the stored job's options inside a
            // write, not through the facade.
            gr.write(() -> gr.get(Job.class, replicationId).getJobOptions().setVmVerificationType(JobOptions.VM_VERIFICATION_TYPE.BOOT_VERIFICATION));
            return null;
        });
        JobExecution second = run(replicationId);
        assertEquals(JobExecution.STATE.SUCCEEDED, second.getState());
        // The second execution has one step for the one source; its verification state must show
        // the boot verification succeeded.
        assertEquals(JobExecutionStep.VERIFICATION_STATE.SUCCEEDED,
                read(() -> gr.getMultipleByAttribute(JobExecutionStep.class, null, "jobExecution", second)).get(0).getVerificationState());
        // The target vid is the same as after the first run, so the second run kept the replica
        // the first one made.
        assertEquals(replicaVid, read(() -> gr.getMultipleByAttribute(JobObject.class, null, JobObject.JOB_FIELD,
                gr.get(Job.class, replicationId)).get(0).getTargetVid()));
        // each run's restore point is a recovery point of the replica, which global search then finds as a replica
        assertEquals(2, (int) read(() -> ((VirtualMachine) InventoryUtils.get(gr, replicaVid)).getSavepoints().size()));
        // The rpc arguments are JSON strings; the search is limited to the REPLICA category.
        String found = RunningProgram.inside().rpc("GlobalSearchManagement", "search", "{\"searchText\":\"web-01-replica\",\"categories\":[\"REPLICA\"]}");
        // The id is matched with its trailing comma, so id 12 does not match inside "\"id\":123,".
        assertTrue(found.contains("\"id\":" + replica.getId() + ","), found);
        // the console's speed statistics give both runs' speeds, by day
        String speeds = RunningProgram.inside().rpc("JobManagement", "getJobsSpeedStatistics", "null", "null");
        // Counts matches by splitting: a text holding the marker twice splits into three parts,
        // and 3 - 1 = 2, one per run; the comma after the id keeps job 5 from matching job 51.
        assertEquals(2, speeds.split("\"jobId\":" + replicationId + ",").length - 1, speeds);

        // The failover's source is the replica; the failover job is reached again below through
        // failover.getJob().
        JobExecution failover = run(save(new JobDto().setType("REPLICA_FAILOVER").setSources(new String[] {replicaVid})));
        assertEquals(JobExecution.STATE.SUCCEEDED, failover.getState());
        // a second failover of the replica is skipped
        assertEquals(JobExecution.STATE.SUCCEEDED, run(failover.getJob().getId()).getState());

        // the failback returns the replica's data to the original VM, which the replication then replicates again
        long failbackId = save(new JobDto().setType("REPLICA_FAILBACK").setSources(new String[] {replicaVid}));
        // The failback is a new job on the same replica, run after the two failover runs.
        assertEquals(JobExecution.STATE.SUCCEEDED, run(failbackId).getState());
        // The failback's first JobObject names as its target the VM the data went back to.
        String returnedTo = read(() -> gr.getMultipleByAttribute(JobObject.class, null, JobObject.JOB_FIELD, gr.get(Job.class, failbackId))
                .get(0).getTargetVid());
        assertEquals(vmVid, returnedTo);
        // After the failback the replication's source is still web-01.
        assertEquals(vmVid, read(() -> gr.getMultipleByAttribute(JobObject.class, null, JobObject.JOB_FIELD,
                gr.get(Job.class, replicationId)).get(0).getSourceVid()));
    }

    /**
     * Vids of the two saved mapping rules, filled by the first mapNetworks call and reused by
     * every later call in the JVM, so the rules are saved once whichever mapping test runs first;
     * the list is never cleared.
     */
    private static final List<String> MAPPING_RULES = new ArrayList<>();

    /**
     * Turns network mapping on for the job with the class's rules (saved once, a network having one rule): VM Network
     * (network-40) to the distributed port group (dvportgroup-41), the port group not connected.
     */
    private static void mapNetworks(long jobId) throws Exception {
        // Saving rules and changing the job run in one system closure.
        ProgramInside.system(() -> {
            // True only before the first call in this JVM.
            if (MAPPING_RULES.isEmpty()) {
                NetworkMappingService rules = ProgramInside.bean(NetworkMappingService.class);
                // Only networks of this run's account are kept, sorted by managed object id:
                // "dvportgroup-41" sorts before "network-40" because d precedes n, so index 0 is
                // the port group and index 1 is VM Network. The indexing needs at least two
                // networks.
                String[] networks = read(() -> gr.getAll(Network.class).stream().filter(n -> n.getDiscoveryItem().getName().equals(TAG + "-vc"))
                        .sorted(java.util.Comparator.comparing(Network::getMorId)).map(InventoryTypeService::toVid).toArray(String[]::new));
                // dvportgroup-41, network-40
                MAPPING_RULES.add(rules.save(new SaveNetworkMappingRequest().setHvType(CommonConstants.HvType.VMWARE).setSourceNetworkVid(networks[1])
                        .setTargetNetworkType(NetworkMapping.NETWORK_TYPE.NETWORK).setTargetNetworkVid(networks[0])).toString());
                // The second rule, from the port group, has type NOT_CONNECT and so names no
                // target network.
                MAPPING_RULES.add(rules.save(new SaveNetworkMappingRequest().setHvType(CommonConstants.HvType.VMWARE).setSourceNetworkVid(networks[0])
                        .setTargetNetworkType(NetworkMapping.NETWORK_TYPE.NOT_CONNECT)).toString());
            }
            // Mode ALWAYS, with a new ArrayList copied from the static list, so the job's list and
            // the static list are separate objects.
            gr.write(() -> gr.get(Job.class, jobId).getJobOptions().setNetworkMappingMode(JobOptions.NETWORK_MAPPING_MODE.ALWAYS)
                    .setNetworkMappingVidList(new ArrayList<>(MAPPING_RULES)));
            return null;
        });
    }

    /**
     * A replication with network mapping on puts its replicas' adapters where the job's rules say: web-01's
     * (on VM Network) on the distributed port group, db-01's (on that port group) not connected.
     */
    @Test
    void replicationPutsTheReplicasAdaptersWhereTheNetworkMappingRulesSay() throws Exception {
        // Two sources, web-01 and db-01, replicated to the ESXi host.
        long jobId = save(new JobDto().setType("REPLICATION").setSources(new String[] {vmVid, dbVmVid}).setTargetLuVid(hostVid));
        // Mapping is turned on after save's inventory check and before the run is queued.
        mapNetworks(jobId);
        assertEquals(JobExecution.STATE.SUCCEEDED, run(jobId).getState());
        // Each replica is named by removing "-replica" and paired with its first adapter's network
        // id, "none" for an adapter with no network and "no adapter" when it has none; the
        // expected list takes getObjects to return web-01 before db-01.
        assertEquals(List.of("web-01:dvportgroup-41", "db-01:none"), read(() -> gr.get(Job.class, jobId).getObjects().stream()
                .map(jo -> (VirtualMachine) InventoryUtils.get(gr, jo.getTargetVid()))
                .map(replica -> replica.getName().replace("-replica", "") + ":" + replica.getVirtualNics().stream()
                        .map(nic -> nic.getNetwork() == null ? "none" : nic.getNetwork().getMorId()).findFirst().orElse("no adapter"))
                .toList()));
    }

    /**
     * A failback with network mapping on puts the adapter of the VM it writes where the job's rules say: the
     * replica's (on VM Network, as its VM's) on the distributed port group.
     */
    @Test
    void failbackPutsTheAdaptersWhereTheNetworkMappingRulesSay() throws Exception {
        // A VM added to this account's inventory only for this test, so the failback writes to it
        // and not to web-01 or db-01 that other tests use.
        VsphereInventory.addVm(TAG + "-vc.lab.local", "vm-" + TAG + "-fb", TAG + "-fb", "vm-100", null, true);
        // The account is refreshed so discovery records the new VM, which is then found by its
        // TAG-based name.
        String vid = ProgramInside.system(() -> {
            // The account is found by the name setUp gave it; get(0) relies on that name being
            // unique to this run.
            VmwareDiscoveryItem di = read(() -> gr.getMultipleByAttribute(VmwareDiscoveryItem.class, null, "name", TAG + "-vc").get(0));
            ProgramInside.bean(VmwareDiscoveryService.class).refresh(new RefreshDiscoveryItemRequest(di).setAfterChange(true));
            return read(() -> InventoryTypeService.toVid(gr.getMultipleByAttribute(VirtualMachine.class, null, "name", TAG + "-fb").get(0)));
        });
        // Replication, then failover of its replica, must both succeed before the failback.
        long replicationId = save(new JobDto().setType("REPLICATION").setSources(new String[] {vid}).setTargetLuVid(hostVid));
        assertEquals(JobExecution.STATE.SUCCEEDED, run(replicationId).getState());
        String replicaVid = read(() -> gr.getMultipleByAttribute(JobObject.class, null, JobObject.JOB_FIELD, gr.get(Job.class, replicationId))
                .get(0).getTargetVid());
        assertEquals(JobExecution.STATE.SUCCEEDED, run(save(new JobDto().setType("REPLICA_FAILOVER").setSources(new String[] {replicaVid}))).getState());
        // The failback is saved first, and mapping is turned on for it before it runs.
        long failbackId = save(new JobDto().setType("REPLICA_FAILBACK").setSources(new String[] {replicaVid}));
        mapNetworks(failbackId);
        assertEquals(JobExecution.STATE.SUCCEEDED, run(failbackId).getState());
        // The failback's target must be the original VM, and that VM's first adapter must be on
        // dvportgroup-41; get(0) on the adapters requires at least one.
        assertEquals(List.of(vid + ":dvportgroup-41"), read(() -> gr.getMultipleByAttribute(JobObject.class, null, JobObject.JOB_FIELD,
                gr.get(Job.class, failbackId)).stream().map(jo -> jo.getTargetVid() + ":" + ((VirtualMachine) InventoryUtils.get(gr,
                jo.getTargetVid())).getVirtualNics().get(0).getNetwork().getMorId()).toList()));
    }

    /**
     * A failback to a new location makes the VM on the host, datastore and folder the job names (esxi-02,
     * datastore2 and a folder of its own), beside the original VM, which keeps its record.
     */
    @Test
    void failbackToANewLocationMakesTheVmThere() throws Exception {
        // The same host name setUp gave the account, so the entities below land in its inventory.
        String vc = TAG + "-vc.lab.local";
        // A VM for this test alone, so the original VM checked at the end has no other test's
        // history.
        VsphereInventory.addVm(vc, "vm-" + TAG + "-nl", TAG + "-nl", "vm-100", null, true);
        // A folder entity is put straight into the account's inventory map under a TAG-based id
        // and name, so the refresh below discovers it as a folder the failback can target.
        VsphereInventory.host(vc).entities.put("group-v" + TAG, new VsphereInventory.EntityRecord("Folder", "group-v" + TAG, TAG + "-nlf", "group-v3"));
        // Returns four vids in a fixed order, VM, esxi-02, datastore2 and the folder; the indexes
        // used below depend on this order.
        String[] vids = ProgramInside.system(() -> {
            VmwareDiscoveryItem di = read(() -> gr.getMultipleByAttribute(VmwareDiscoveryItem.class, null, "name", TAG + "-vc").get(0));
            ProgramInside.bean(VmwareDiscoveryService.class).refresh(new RefreshDiscoveryItemRequest(di).setAfterChange(true));
            // The host and datastore are filtered to this account, since other accounts can hold
            // the same names; the folder's name carries TAG and is taken with get(0).
            return read(() -> new String[] {InventoryTypeService.toVid(gr.getMultipleByAttribute(VirtualMachine.class, null, "name", TAG + "-nl").get(0)),
                    InventoryTypeService.toVid(gr.getMultipleByAttribute(EsxHost.class, null, "name", "esxi-02.lab.local").stream()
                            .filter(h -> h.getDiscoveryItem().getId().equals(di.getId())).findFirst().orElseThrow()),
                    InventoryTypeService.toVid(gr.getMultipleByAttribute(Datastore.class, null, "name", "datastore2").stream()
                            .filter(d -> d.getDiscoveryItem().getId().equals(di.getId())).findFirst().orElseThrow()),
                    InventoryTypeService.toVid(gr.getMultipleByAttribute(Folder.class, null, "name", TAG + "-nlf").get(0))});
        });
        long replicationId = save(new JobDto().setType("REPLICATION").setSources(new String[] {vids[0]}).setTargetLuVid(hostVid));
        assertEquals(JobExecution.STATE.SUCCEEDED, run(replicationId).getState());
        String replicaVid = read(() -> gr.getMultipleByAttribute(JobObject.class, null, JobObject.JOB_FIELD, gr.get(Job.class, replicationId))
                .get(0).getTargetVid());
        assertEquals(JobExecution.STATE.SUCCEEDED, run(save(new JobDto().setType("REPLICA_FAILOVER").setSources(new String[] {replicaVid}))).getState());
        // The failback names the host, datastore and folder by those indexes, with option
        // targetLocationType NEW_LOCATION.
        long failbackId = save(new JobDto().setType("REPLICA_FAILBACK").setSources(new String[] {replicaVid}).setTargetLuVid(vids[1])
                .setTargetStorageVid(vids[2]).setTargetVmFolderVid(vids[3]).setOptions(Map.of("targetLocationType", "NEW_LOCATION")));
        assertEquals(JobExecution.STATE.SUCCEEDED, run(failbackId).getState());
        // First element: the original VM still has its managed object id. Second: host, folder and
        // datastore of the failback's target, the datastore read from getConfigLocation.
        assertEquals(List.of("vm-" + TAG + "-nl", "esxi-02.lab.local/" + TAG + "-nlf/datastore2"), read(() -> {
            VirtualMachine vm = (VirtualMachine) InventoryUtils.get(gr, gr.getMultipleByAttribute(JobObject.class, null, JobObject.JOB_FIELD,
                    gr.get(Job.class, failbackId)).get(0).getTargetVid());
            return List.of(((VirtualMachine) InventoryUtils.get(gr, vids[0])).getMorId(),
                    vm.getHost().getName() + "/" + vm.getFolder().getName() + "/" + vm.getConfigLocation().getName());
        }));
    }

    /**
     * A failover with re-IP rules whose network configuration script the replica's guest refuses (the re-IP
     * account has no right to run programs there) fails with the program's text.
     */
    @Test
    void failoverWhoseReIpScriptIsRefusedFails() throws Exception {
        String vc = TAG + "-vc.lab.local";
        // Again a VM for this test alone, discovered by the refresh below.
        VsphereInventory.addVm(vc, "vm-" + TAG + "-reip", TAG + "-reip", "vm-100", null, true);
        String vid = ProgramInside.system(() -> {
            VmwareDiscoveryItem di = read(() -> gr.getMultipleByAttribute(VmwareDiscoveryItem.class, null, "name", TAG + "-vc").get(0));
            ProgramInside.bean(VmwareDiscoveryService.class).refresh(new RefreshDiscoveryItemRequest(di).setAfterChange(true));
            return read(() -> InventoryTypeService.toVid(gr.getMultipleByAttribute(VirtualMachine.class, null, "name", TAG + "-reip").get(0)));
        });
        // The replication must succeed first, so a replica exists to fail over.
        long replicationId = save(new JobDto().setType("REPLICATION").setSources(new String[] {vid}).setTargetLuVid(hostVid));
        assertEquals(JobExecution.STATE.SUCCEEDED, run(replicationId).getState());
        String replicaVid = read(() -> gr.getMultipleByAttribute(JobObject.class, null, JobObject.JOB_FIELD, gr.get(Job.class, replicationId))
                .get(0).getTargetVid());
        // the replica's guest has a static address that the job's rule matches; the re-IP account may run nothing there
        String replicaMorId = read(() -> ((VirtualMachine) InventoryUtils.get(gr, replicaVid)).getMorId());
        VsphereInventory.entity(vc, replicaMorId).attributes.put("guestNic", "00:50:56:aa:00:01 10.0.1.20/24");
        // "operator" is the username of the credential the failover's object gets below.
        VsphereInventory.vm(vc, replicaMorId).guestAccountsWithoutRunRight.add("operator");
        // The failover is saved first; its re-IP options are then written onto the stored job.
        long failoverId = save(new JobDto().setType("REPLICA_FAILOVER").setSources(new String[] {replicaVid}));
        ProgramInside.system(() -> {
            // One write saves the rule and the credential and links them to the job and its first
            // object.
            gr.write(() -> {
                Job failover = gr.get(Job.class, failoverId);
                // Mode ALWAYS with a list holding the one rule's vid.
                failover.getJobOptions().setReIpMode(JobOptions.RE_IP_MODE.ALWAYS).setReIpRuleVidList(List.of(InventoryTypeService.toVid(
                        gr.save(new ReIpRule().setSourceIp("10.0.1.*").setSourceSubnetMask("255.255.255.0").setTargetIp("10.0.2.*")
                                .setTargetSubnetMask("255.255.255.0")))));
                // Re-IP is enabled on the job's only object with a password credential for
                // operator, named with TAG.
                failover.getObjects().get(0).setReipEnabled(true).setReipCredentialVid(InventoryTypeService.toVid(gr.save(new Credential()
                        .setName(TAG + "-reip").setType(CommonConstants.CREDENTIAL_TYPE.PASSWORD).setUsername("operator").setPassword("secret"))));
            });
            return null;
        });
        JobExecution je = run(failoverId);
        assertEquals(JobExecution.STATE.FAILED, je.getState());
        List<Event> events = read(() -> gr.getMultipleByAttribute(Event.class, null, "jobId", failoverId));
        // String.valueOf turns a null description into "null", which fails the match instead of
        // throwing.
        assertTrue(events.stream().anyMatch(e -> String.valueOf(e.getDescription()).contains("The re-IP of " + TAG + "-reip-replica failed: the guest "
                + "refused the network configuration script (permission denied).")), events.toString());
    }

    /** An automatic selection with a pool of two transporters takes one transporter of the pool for the replication. */
    @Test
    void replicationWithATransporterPoolUsesOneOfThePool() throws Exception {
        // The pool is saved first; then two transporters are added and each linked to it in its
        // own write.
        TransporterPool pool = ProgramInside.system(() -> {
            TransporterPool[] saved = new TransporterPool[1];
            // The same one-element array pattern as addTransporter uses.
            gr.write(() -> { saved[0] = gr.save(new TransporterPool().setName(TAG + "-pool")); });
            // named after the class's transporter, which comes first (by name) in a selection that leaves out the pool
            for (String suffix : new String[] {"-tr-pool-a", "-tr-pool-b"}) {
                // Each pooled host is added and discovered like the others, with load factor 4.
                TransporterHost th = addTransporter(suffix, 4);
                // The pool is set on the stored host read by id inside the write.
                gr.write(() -> gr.get(TransporterHost.class, th.getId()).setTransporterPool(saved[0]));
            }
            return saved[0];
        });
        // Automatic selection limited to the pool, with db-01 as the only source.
        JobExecution je = run(save(new JobDto().setType("REPLICATION").setSources(new String[] {dbVmVid}).setTargetLuVid(hostVid)
                .setOptions(Map.of("transporterType", "AUTO", "transporterPool", pool.getId()))));
        assertEquals(JobExecution.STATE.SUCCEEDED, je.getState());
        // Ids of the transporters the run used on the source side, copied into a list inside the
        // read.
        List<Long> used = read(() -> new ArrayList<>(gr.get(JobExecution.class, je.getId()).getSummary().getUsedSourceNodes()));
        List<Long> pooled = read(() -> gr.getMultipleByAttribute(TransporterHost.class, null, "transporterPool", pool).stream()
                .map(TransporterHost::getId).toList());
        assertEquals(1, used.size(), used.toString());
        // Exactly one transporter was used and it is one of the pool's; since TAG-tr sorts before
        // TAG-tr-pool-a by name, a selection that ignored the pool would have picked the class's
        // transporter and failed this check.
        assertTrue(pooled.containsAll(used), used + " of " + pooled);
    }

    /**
     * A job whose source mapping names a transporter that is offline takes the mapping's replacement transporter, with the
     * joex4 alarm.
     */
    @Test
    void replicationWhoseMappedSourceTransporterIsOfflineUsesItsReplacement() throws Exception {
        // Two hosts for this test, added in separate system closures.
        TransporterHost offline = ProgramInside.system(() -> addTransporter("-offline", 4));
        TransporterHost replacement = ProgramInside.system(() -> addTransporter("-replacement", 4));
        // The offline file lives in the folder TransporterServiceEmulator keeps for the host; its
        // presence marks the host offline.
        Path offlineFile = TransporterServiceEmulator.getTransporterEmulatorFolder(offline.getHost()).toPath()
                .resolve(TransporterServiceEmulator.OFFLINE_FILE);
        // An empty file is enough; only its presence counts.
        Files.writeString(offlineFile, "");
        try {
            // A CUSTOM mapping with one SOURCE entry for db-01 that names the offline host and a
            // MANUAL replacement.
            long jobId = save(new JobDto().setType("REPLICATION").setSources(new String[] {dbVmVid}).setTargetLuVid(hostVid)
                    .setOptions(Map.of("transporterType", "CUSTOM", "transporterMapping", List.of(Map.of("kind", "SOURCE", "sourceVid",
                            dbVmVid, "transporterHost", offline.getId(), "replacementTransporterMode", "MANUAL",
                            "replacementTransporterHost", replacement.getId())))));
            JobExecution je = run(jobId);
            assertEquals(JobExecution.STATE.SUCCEEDED, je.getState());
            // The replacement is the only transporter used.
            assertEquals(List.of(replacement.getId()),
                    read(() -> new ArrayList<>(gr.get(JobExecution.class, je.getId()).getSummary().getUsedSourceNodes())));
            List<Event> events = read(() -> gr.getMultipleByAttribute(Event.class, null, "jobId", jobId));
            assertTrue(events.stream().anyMatch(e -> "joex4".equals(e.getName())), events.toString());
        } finally {
            // delete rather than deleteIfExists, since the file was written before the try;
            // removing it brings the host back online for later tests.
            Files.delete(offlineFile);
        }
    }

    /**
     * A job-level source transporter carries the replication; while it is offline, its MANUAL replacement does, with the
     * joex4 alarm and joex125.
     */
    @Test
    void replicationWithAJobLevelSourceTransporterUsesItOrItsReplacement() throws Exception {
        TransporterHost source = ProgramInside.system(() -> addTransporter("-job-source", 4));
        TransporterHost replacement = ProgramInside.system(() -> addTransporter("-job-replacement", 4));
        // The source transporter and its MANUAL replacement are set on the whole job, not on one
        // object.
        long jobId = save(new JobDto().setType("REPLICATION").setSources(new String[] {dbVmVid}).setTargetLuVid(hostVid)
                .setOptions(Map.of("transporterType", "CUSTOM", "sourceTransporterHost", source.getId(),
                        "sourceReplacementTransporterMode", "MANUAL", "sourceReplacementTransporterHost", replacement.getId())));
        // The path is worked out before the loop; the file is not written yet.
        Path offlineFile = TransporterServiceEmulator.getTransporterEmulatorFolder(source.getHost()).toPath()
                .resolve(TransporterServiceEmulator.OFFLINE_FILE);
        try {
            // First pass: the source is online and must be used, then its offline file is written;
            // second pass: the replacement must be used. The write after the second pass only
            // rewrites the file.
            for (TransporterHost expected : new TransporterHost[] {source, replacement}) {
                JobExecution je = run(jobId);
                assertEquals(JobExecution.STATE.SUCCEEDED, je.getState());
                assertEquals(List.of(expected.getId()),
                        read(() -> new ArrayList<>(gr.get(JobExecution.class, je.getId()).getSummary().getUsedSourceNodes())));
                Files.writeString(offlineFile, "");
            }
        } finally {
            // deleteIfExists because the file is absent if the first pass failed before writing
            // it.
            Files.deleteIfExists(offlineFile);
        }
        // Event names are read once after both runs, since the job's events from both runs are all
        // stored under its id.
        List<String> events = read(() -> gr.getMultipleByAttribute(Event.class, null, "jobId", jobId).stream().map(Event::getName).toList());
        assertTrue(events.contains("joex4") && events.contains("joex125"), events.toString());
    }

    @Test
    void stopEndsARunningReplication() throws Exception {
        long jobId = save(new JobDto().setType("REPLICATION").setSources(new String[] {dbVmVid}).setTargetLuVid(hostVid));
        // Started without waiting, so the test can act while the run is live.
        Started run = start(jobId);
        Job job = run.job();
        // Checks the current action name every 50 ms until it is RunExecutionSteps; the assertTrue
        // fails the test once 30 000 ms have passed.
        for (long end = System.currentTimeMillis() + 30_000; !"RunExecutionSteps".equals(
                ProgramInside.bean(JobExecutionService.class).getCurrentActionName(job)); Thread.sleep(50)) {
            assertTrue(System.currentTimeMillis() < end, "the run did not reach its job objects");
        }
        // the live statistics of the running job: the one VM it plans to process
        JobRunStatistics live = ProgramInside.bean(JobExecutionService.class).getLiveJobRunStatistics(job);
        // The job has one source, so one object is planned.
        assertEquals(1, live.getPlannedJobObjectCount());
        // the call JobService.stop makes is the one after the facade's licence check
        ProgramInside.system(() -> {
            // stop takes an array of job ids; only this job's is passed.
            ProgramInside.bean(JobService.class).stop(new StopJobRequest().setJobIds(new Long[] {jobId}));
            return null;
        });
        // awaitEnd takes the same Started value, so it finds the execution whose id is above the
        // one recorded at start.
        JobExecution je = awaitEnd(run);
        assertEquals(JobExecution.STATE.STOPPED, je.getState());
        List<JobExecutionStep> steps = read(() -> gr.getMultipleByAttribute(JobExecutionStep.class, null, "jobExecution", je));
        // The one step of the stopped run must be STOPPED as well.
        assertEquals(JobExecutionStep.STATE.STOPPED, steps.get(0).getState());
    }

    @Test
    void recoveryFlashBootAndCopyOfABackupEndAtTheRepositoryLicenceCheck() throws Exception {
        // a backup of web-01 made by the emulated transporter into the repository, then found by its discovery
        String backupVid = ProgramInside.system(() -> {
            // The repository is reattached inside the read and converted to the plugin's
            // repository type there.
            PluginBackupRepository target = read(() -> PluginDtoHelperService.toPluginType(gr, gr.reattach(repository), false));
            // A backup job named and identified by TAG, with a single root disk of 4096 KB.
            BackupJobImpl backup = new BackupJobImpl().setName(TAG).setUuid(TAG).setSourceVm(new JobObjectInfo("vm-100", "web-01"))
                    .setTargetBackupRepository(target).setDisks(List.of(new PboDisk().setIdentifier("2000").setName("Hard disk 1")
                            .setCapacityKb(4096L).setIsRoot(true)));
            // A VMware plugin instance whose log service sends both default and dump logging to
            // this class's logger.
            Plugin plugin = ProgramInside.bean(PluginService.class).createPluginInstance(PluginConstants.PLUGIN_TYPE.VMWARE, new LogService() {
                public org.slf4j.Logger getDefaultLogger() { return org.slf4j.LoggerFactory.getLogger(VmwareJobRunTest.class); }
                public org.slf4j.Logger getDumpLogger() { return getDefaultLogger(); }
            });
            // The backup runs directly through the plugin's job service, not through the run
            // engine's queue; the progress listeners accept every report and the stop listener
            // never asks to stop.
            plugin.getJobService().execute(new ExecuteJobRequest().setJob(backup).setJobProgressListener(new JobProgressListener() {
                public boolean report(JobStateInfo state) { return true; }
                public JobStateInfo getLastReport() { return null; }
                public void reportTransportModes(Set<JobConstants.TRANSPORT_MODE> modes, boolean b) { }
            }).setCustomStateListener(state -> true).setJobStopListener(() -> false));
            // Discovering the repository records the written backup as a BackupObject; get(0)
            // takes the first one found in the repository.
            ProgramInside.bean(BackupService.class).discover(new DiscoverBackupRepositoryRequest().setBr(repository));
            return read(() -> InventoryTypeService.toVid(gr.getMultipleByAttribute(BackupObject.class, null, "repository", repository).get(0)));
        });
        // Each type gets its own job with the backup as source and the host and repository as
        // targets; the type is in both assertion messages, so a failure names the job type.
        for (String type : new String[] {"RECOVERY_VMS", "FLASH_BOOT", "BACKUP_COPY"}) {
            long jobId = save(new JobDto().setType(type).setSources(new String[] {backupVid}).setTargetLuVid(hostVid)
                    .setTargetStorageVid(InventoryTypeService.toVid(repository)));
            JobExecution je = run(jobId);
            assertEquals(JobExecution.STATE.FAILED, je.getState(), type);
            List<Event> events = read(() -> gr.getMultipleByAttribute(Event.class, null, "jobId", jobId));
            assertTrue(events.stream().anyMatch(e -> "lic21".equals(e.getName())), type + ": " + events);
        }
        // a flash boot set to verify the booted VM: the licence does not allow the verification, so the run is
        // refused before any VM is booted
        long verified = save(new JobDto().setType("FLASH_BOOT").setSources(new String[] {backupVid}).setTargetLuVid(hostVid));
        ProgramInside.system(() -> {
            gr.write(() -> gr.get(Job.class, verified).getJobOptions().setVmVerificationType(JobOptions.VM_VERIFICATION_TYPE.BOOT_VERIFICATION));
            return null;
        });
        JobExecution je = run(verified);
        assertEquals(JobExecution.STATE.FAILED, je.getState());
        // The run fails with no step recorded, so no object of the job was processed.
        assertTrue(read(() -> gr.getMultipleByAttribute(JobExecutionStep.class, null, "jobExecution", je)).isEmpty());
    }
}
