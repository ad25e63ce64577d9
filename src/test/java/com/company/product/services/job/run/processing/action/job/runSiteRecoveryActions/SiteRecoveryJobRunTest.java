/*
 * Runs site recovery jobs end to end inside the running program and checks what each kind of
 * action records and changes. setUp registers a transporter, an attached local repository and a
 * vCenter discovery item, then saves and runs a replication job whose replica the failover tests
 * act on. Each test builds a list of SiteRecoveryActionDto, saves it as a job through save, queues
 * a run through start and polls with awaitEnd until the new execution has ended. Results are read
 * back through actionExecutions as per-action records ordered by position. The static fields are
 * filled once by setUp and read by every test.
 */
package com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.company.product.api.services.job.management.dto.JobDto;
import com.company.product.api.services.job.management.dto.SiteRecoveryActionDto;
import com.company.product.bootstrap.ProgramInside;
import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.vmware.discovery.core.VmwareDiscoveryService;
import com.company.product.hypervisors.vmware.discovery.core.call.CreateVmwareDiscoveryItemRequest;
import com.company.product.hypervisors.vmware.discovery.core.call.RefreshDiscoveryItemRequest;
import com.company.product.hypervisors.vmware.discovery.core.model.EsxHost;
import com.company.product.hypervisors.vmware.discovery.core.model.Network;
import com.company.product.hypervisors.vmware.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.vmware.discovery.core.model.VmwareDiscoveryItem;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.backup.core.BackupService;
import com.company.product.services.backup.core.call.AttachBackupRepositoryRequest;
import com.company.product.services.backup.core.call.CreateBackupRepositoryRequest;
import com.company.product.services.backup.core.dto.MaintenanceInfo;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.dao.Restriction;
import com.company.product.services.credential.core.model.Credential;
import com.company.product.services.hypervisor.interfaces.Storage;
import com.company.product.services.hypervisor.interfaces.VmSummaryProvider;
import com.company.product.services.ict.IctService;
import com.company.product.services.ict.call.RunIctOnAllJobsRequest;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.jobExecution.JobExecutionService;
import com.company.product.services.job.jobExecution.model.JobExecution;
import com.company.product.services.job.management.core.JobService;
import com.company.product.services.job.management.core.call.StopJobRequest;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobObject;
import com.company.product.services.job.management.core.model.JobOptions;
import com.company.product.services.job.management.core.model.SiteRecoveryAction;
import com.company.product.services.job.management.facade.JobFacade;
import com.company.product.services.job.networkmapping.core.NetworkMappingService;
import com.company.product.services.job.networkmapping.core.call.SaveNetworkMappingRequest;
import com.company.product.services.job.networkmapping.core.model.NetworkMapping;
import com.company.product.services.job.run.jobRunner.thread.tasks.JobRunTask;
import com.company.product.services.job.siteRecoveryActionExecution.SiteRecoveryActionExecutionService;
import com.company.product.services.notification.EmailNotificationJobTest;
import com.company.product.services.settings.core.SettingsService;
import com.company.product.services.job.siteRecoveryActionExecution.model.SiteRecoveryActionExecution;
import com.company.product.services.job.siteRecoveryActionExecution.model.SiteRecoveryActionItemExecution;
import com.company.product.services.transporter.core.TransporterService;
import com.company.product.services.transporter.core.call.DiscoverTransporterRequest;
import com.company.product.services.transporter.transporterHost.model.RuntimeInfo;
import com.company.product.services.transporter.transporterHost.model.StateInfo;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.utils.DatetimeUtils;
import com.vmware.vim25.mo.VsphereInventory;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.Supplier;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Behind the licence check: a site recovery job saved through the job facade with its actions, run from the
 * call JobService.run makes after canRun (the run engine's queue); each action gets its execution record.
 */
class SiteRecoveryJobRunTest {

    /**
     * Made unique per run by nanoTime, so the transporter, repository, vCenter and job names never
     * match objects that earlier runs left in the same database;
     * testFailoverReplicatesTheSourceIntoItsReplica also uses it to pick this run's networks by
     * discovery item name.
     */
    private static final String TAG = "srj" + System.nanoTime();
    /**
     * Set first in setUp; every inventory read in the tests goes through the read helper, which
     * runs the query in this resolver's read scope.
     */
    private static GenericResolver gr;
    /**
     * Vid of the target VM of the replication job's first job object, found after the replication
     * run in setUp; the failover, failback and test-failover actions point at it.
     */
    private static String replicaVid;
    private static long replicationId;
    private static String repositoryVid;
    private static String dbVmVid;
    /**
     * Holds web-01, db-01 and app-01 in that order, taken from indexes 1 to 3 of the array setUp
     * builds.
     */
    private static String[] vmVids;
    private static String webVmVid;

    /**
     * Runs once before all tests; fails the whole class if the replication run does not succeed or
     * leaves no replica.
     */
    @BeforeAll
    static void setUp() throws Exception {
        gr = ProgramInside.bean(GenericResolver.class);
        // a transporter, a local repository and a vCenter from the vSphere stand-in, as their services add them
        String[] hostAndVm = ProgramInside.system(() -> {
            // Built in memory in its initial-creation state, with both the vSphere and the
            // repository-management capabilities switched on.
            TransporterHost th = new TransporterHost().setType(TransporterHost.TYPE.GENERIC).setName(TAG + "-tr")
                    .setHost(TAG + "-tr.lab.local").setPort(9446).setLoadFactor(4).setStateInfo(StateInfo.createAfterInitialCreationState())
                    .setRuntimeInfo(new RuntimeInfo()).setAllowVmwarevSphereCapability(true).setAllowRepositoryManagementCapability(true)
                    .setAdded(DatetimeUtils.getCurrentDatetime());
            th.applyEditChanges();
            // A one-element array, because the lambda given to gr.write cannot assign a local
            // variable and returns nothing; discover then gets the saved entity with its id.
            TransporterHost[] saved = new TransporterHost[1];
            gr.write(() -> { saved[0] = gr.save(th); });
            ProgramInside.bean(TransporterService.class).discover(new DiscoverTransporterRequest().setTransporterHost(saved[0]));
            // a local repository as the repository facade's create builds it, attached
            BackupService backups = ProgramInside.bean(BackupService.class);
            CreateBackupRepositoryRequest create = new CreateBackupRepositoryRequest()
                    .setDataStorageType(BackupRepository.DATA_STORAGE_TYPE.FOREVER_INCREMENTAL).setCompression(Storage.COMPRESSION.FAST)
                    .setDeduplication(false).setEncryption(false);
            // Links the repository to the saved transporter by id; a new temporary directory gives
            // each run an empty repository path.
            create.setTransporterId(saved[0].getId()).setName(TAG + "-repo").setType(BackupRepository.TYPE.LOCAL)
                    .setPath(Files.createTempDirectory(TAG).toString()).setPreventModification(false).setMaintenanceInfo(new MaintenanceInfo());
            // The repository is created and then attached; repositoryActionsDetachAndAttach
            // expects it to start attached.
            BackupRepository repository = backups.create(create);
            backups.attach(new AttachBackupRepositoryRequest().setBr(repository));
            repositoryVid = InventoryTypeService.toVid(repository);
            VmwareDiscoveryService vmware = ProgramInside.bean(VmwareDiscoveryService.class);
            VmwareDiscoveryItem di = vmware.create(new CreateVmwareDiscoveryItemRequest().setName(TAG + "-vc")
                    .setType(VmwareDiscoveryItem.TYPE.VC).setHost(TAG + "-vc.lab.local").setUsername("administrator@vsphere.local")
                    .setPassword("secret"));
            // The refresh fills the inventory with the hosts, VMs and networks that the queries
            // below and the later tests look up.
            vmware.refresh(new RefreshDiscoveryItemRequest(di).setAfterChange(true));
            // The array holds [0] the esxi-01 host, [1] web-01, [2] db-01 and [3] app-01, each
            // filtered to this run's discovery item, because same-named objects from other
            // discovery items may exist; a missing one becomes null instead of throwing.
            return read(() -> new String[] {
                    gr.getMultipleByAttribute(EsxHost.class, null, "name", "esxi-01.lab.local").stream()
                            .filter(h -> di.getId().equals(h.getDiscoveryItem().getId())).map(InventoryTypeService::toVid).findFirst().orElse(null),
                    vmVid(di, "web-01"), vmVid(di, "db-01"), vmVid(di, "app-01")});
        });
        dbVmVid = hostAndVm[2];
        vmVids = new String[] {hostAndVm[1], hostAndVm[2], hostAndVm[3]};
        webVmVid = hostAndVm[1];
        // the replication job keeps a replica of web-01: the VM a failover switches over to
        replicationId = save(new JobDto().setType("REPLICATION").setSources(new String[] {hostAndVm[1]}).setTargetLuVid(hostAndVm[0]));
        assertEquals(JobExecution.STATE.SUCCEEDED, run(replicationId).getState());
        // Takes the first job object of the replication job; with one source VM there is one
        // object, and its target vid is the replica.
        replicaVid = read(() -> gr.getMultipleByAttribute(JobObject.class, null, JobObject.JOB_FIELD, gr.get(Job.class, replicationId))
                .get(0).getTargetVid());
        assertNotNull(replicaVid);
    }

    /**
     * Matches by exact VM name, then keeps the first match from the given discovery item; gives
     * null when none matches.
     */
    private static String vmVid(VmwareDiscoveryItem di, String name) {
        return gr.getMultipleByAttribute(VirtualMachine.class, null, "name", name).stream()
                .filter(vm -> di.getId().equals(vm.getDiscoveryItem().getId())).map(InventoryTypeService::toVid).findFirst().orElse(null);
    }

    /**
     * Adapts a Supplier to the resolver's closure type; the unchecked cast hands the supplier's T
     * back as the closure's R, so a caller passing the wrong type would fail only where it uses
     * the result.
     */
    private static <T> T read(Supplier<T> query) throws Exception {
        return gr.readAndReturn(new com.company.product.services.core.closure.ExecuteAndReturnClosure() {
            @Override
            @SuppressWarnings("unchecked")
            public <R> R execute() {
                return (R) query.get();
            }
        });
    }

    /**
     * Overwrites the dto's name on every call (type plus nanoTime keeps it unique) and sets the
     * VMWARE hypervisor type, so a loaded dto saved again gets a new name too. After saving, the
     * ICT pass runs synchronously over all VMware jobs before the id is returned.
     */
    private static long save(JobDto dto) throws Exception {
        return ProgramInside.system(() -> {
            long id = ProgramInside.bean(JobFacade.class).save(dto.setName(TAG + "-" + dto.getType() + "-" + System.nanoTime())
                    .setHvType("VMWARE"));
            ProgramInside.bean(IctService.class).runIctOnAllJobs(RunIctOnAllJobsRequest.sync(IctService.REASON.AFTER_HYPERVISOR_DISCOVERY,
                    CommonConstants.HvType.VMWARE));
            return id;
        });
    }

    /** Queues a run as JobService.run does after canRun; gives the last execution the job had before it. */
    private static long start(Job job) throws Exception {
        return start(job, null);
    }

    /**
     * Records the highest execution id the job already has (0 if none) before queueing, so
     * awaitEnd can tell the new execution from older ones; this relies on ids growing. Example:
     * existing executions 5 and 9 give 9, and awaitEnd then takes the first execution above 9. A
     * null runType leaves the site recovery run type unset, as the one-argument start does.
     */
    private static long start(Job job, JobRunTask.SITE_RECOVERY_RUN_TYPE runType) throws Exception {
        return ProgramInside.system(() -> {
            long last = executions(job).stream().mapToLong(JobExecution::getId).max().orElse(0);
            // The task is a manual, non-scheduled, non-resumed RUN of all items under the system
            // account, with the current account recorded as the initiator.
            ProgramInside.bean(JobExecutionService.class).queue(new JobRunTask().setType(JobRunTask.TYPE.RUN).setJob(job)
                    .setAccountInfo(BasicAccountInfo.createSystem()).setInitiatedByInfo(BasicAccountInfo.createCurrent())
                    .setScheduled(false).setRunType(JobRunTask.RUN_TYPE.ALL).setResume(false).setSiteRecoveryRunType(runType));
            return last;
        });
    }

    /**
     * All executions of the job, in whatever order the resolver returns them.
     */
    private static List<JobExecution> executions(Job job) throws Exception {
        return read(() -> gr.getMultipleByAttribute(JobExecution.class, null, "job", job));
    }

    /**
     * Polls up to 60 seconds and gives back the first execution newer than after once its state is
     * terminal and the service no longer reports the job as running; both must hold. Throws an
     * AssertionError when time runs out.
     */
    private static JobExecution awaitEnd(Job job, long after) throws Exception {
        // The sleep is the loop's update step, so the first check happens at once and each later
        // one 300 ms after the previous.
        for (long end = System.currentTimeMillis() + 60_000; System.currentTimeMillis() < end; Thread.sleep(300)) {
            JobExecution je = executions(job).stream().filter(e -> e.getId() > after).findFirst().orElse(null);
            if (je != null && JobExecution.STATE.isTerminal(je.getState()) && !ProgramInside.bean(JobExecutionService.class).isRunningNow(job)) {
                return je;
            }
        }
        throw new AssertionError("the run did not end in time");
    }

    /**
     * Loads the job, queues a plain run and waits for it; used by every test that needs no special
     * run type.
     */
    private static JobExecution run(long jobId) throws Exception {
        Job job = read(() -> gr.get(Job.class, jobId));
        return awaitEnd(job, start(job));
    }

    /**
     * Sorts the returned list in place by action position, so index 0 is the earliest action that
     * ran; an action skipped during the run has no record, so positions can have gaps.
     */
    private static List<SiteRecoveryActionExecution> actionExecutions(JobExecution je) throws Exception {
        List<SiteRecoveryActionExecution> list = ProgramInside.bean(SiteRecoveryActionExecutionService.class).getByJobExecution(je);
        list.sort(Comparator.comparing(SiteRecoveryActionExecution::getActionPosition));
        return list;
    }

    /**
     * The time is in minutes; wait(0) finishes at once, while wait(1) outlasts the 60-second limit
     * in awaitEnd if it ever runs to its end.
     */
    private static SiteRecoveryActionDto wait(int minutes) {
        return new SiteRecoveryActionDto().setType(SiteRecoveryActionDto.TYPE.WAIT).setTimeToWait(minutes);
    }

    private static SiteRecoveryActionDto failover(String vid) {
        return new SiteRecoveryActionDto().setType(SiteRecoveryActionDto.TYPE.VMWARE_FAILOVER).setSources(new String[] {vid});
    }

    @Test
    void waitFailoverAndFailbackActionsRun() throws Exception {
        // The failback action is a failover dto with its type changed, so it targets the same
        // replica.
        long jobId = save(new JobDto().setType("SITE_RECOVERY").setActions(List.of(wait(0), failover(replicaVid),
                failover(replicaVid).setType(SiteRecoveryActionDto.TYPE.VMWARE_FAILBACK))));
        List<SiteRecoveryAction> actions = read(() -> gr.getMultipleByAttribute(SiteRecoveryAction.class, null, SiteRecoveryAction.JOB_FIELD,
                gr.get(Job.class, jobId)));
        assertEquals(3, actions.size());
        // the editor loads the actions and saves them again: each action keeps its record and its details
        JobDto loaded = ProgramInside.system(() -> ProgramInside.bean(JobFacade.class).get(jobId));
        // Index 1 is the failover action; its single source must come back unchanged from the
        // facade.
        assertEquals(List.of(replicaVid), List.of(loaded.getActions().get(1).getSources()));
        // Saving the loaded dto must answer the same id, so it updates the job rather than
        // creating one.
        assertEquals(jobId, save(loaded));
        // The sorted action ids before and after the second save must be equal: no action was
        // deleted and recreated.
        assertEquals(actions.stream().map(SiteRecoveryAction::getId).sorted().toList(), read(() -> gr.getMultipleByAttribute(
                SiteRecoveryAction.class, null, SiteRecoveryAction.JOB_FIELD, gr.get(Job.class, jobId))).stream().map(SiteRecoveryAction::getId).sorted().toList());
        JobExecution je = run(jobId);
        List<SiteRecoveryActionExecution> executions = actionExecutions(je);
        // Each action type appears once, in the saved order, and each record succeeded.
        assertEquals(List.of(SiteRecoveryAction.TYPE.WAIT, SiteRecoveryAction.TYPE.VMWARE_FAILOVER, SiteRecoveryAction.TYPE.VMWARE_FAILBACK),
                executions.stream().map(SiteRecoveryActionExecution::getActionType).toList());
        assertEquals(List.of(SiteRecoveryActionExecution.STATE.SUCCEEDED, SiteRecoveryActionExecution.STATE.SUCCEEDED,
                SiteRecoveryActionExecution.STATE.SUCCEEDED), executions.stream().map(SiteRecoveryActionExecution::getState).toList());
        assertEquals(JobExecution.STATE.SUCCEEDED, je.getState());
        // the failover switched over to the replica, the failback back to the original VM
        assertEquals(VirtualMachine.REPLICATION_STATE.NORMAL,
                read(() -> ((VirtualMachine) InventoryUtils.get(gr, replicaVid)).getReplicationState()));
    }

    /**
     * A TEST run replicates the source once more into its replica (a new replica point), puts the replica's adapter on
     * the test network of the replication job's rule (web-01's VM Network to itself, tested on the port group) and leaves the source on.
     */
    @Test
    void testFailoverReplicatesTheSourceIntoItsReplica() throws Exception {
        // Counts the replica's savepoints on each call; it is evaluated through read both before
        // and after the run.
        Supplier<Integer> points = () -> ((VirtualMachine) InventoryUtils.get(gr, replicaVid)).getSavepoints().size();
        int before = read(points);
        long jobId = save(new JobDto().setType("SITE_RECOVERY").setActions(List.of(failover(replicaVid))));
        ProgramInside.system(() -> {
            // This vCenter's networks sorted by their mor id as strings, which decides which
            // network lands at index 0 and which at index 1.
            String[] networks = read(() -> gr.getAll(Network.class).stream().filter(n -> n.getDiscoveryItem().getName().equals(TAG + "-vc"))
                    .sorted(Comparator.comparing(Network::getMorId)).map(InventoryTypeService::toVid).toArray(String[]::new));
            // network-40 to itself, tested on dvportgroup-41
            String rule = ProgramInside.bean(NetworkMappingService.class).save(new SaveNetworkMappingRequest().setHvType(CommonConstants.HvType.VMWARE)
                    .setSourceNetworkVid(networks[1]).setTargetNetworkType(NetworkMapping.NETWORK_TYPE.NETWORK).setTargetNetworkVid(networks[1])
                    .setTestNetworkType(NetworkMapping.NETWORK_TYPE.NETWORK).setTestNetworkVid(networks[0])).toString();
            // Switches the replication job to always apply network mapping with only this rule;
            // the change is written to the job and stays for the rest of the class.
            gr.write(() -> gr.get(Job.class, replicationId).getJobOptions().setNetworkMappingMode(JobOptions.NETWORK_MAPPING_MODE.ALWAYS)
                    .setNetworkMappingVidList(new ArrayList<>(List.of(rule))));
            return null;
        });
        Job job = read(() -> gr.get(Job.class, jobId));
        // Queued with the TEST site recovery run type instead of a normal run.
        JobExecution je = awaitEnd(job, start(job, JobRunTask.SITE_RECOVERY_RUN_TYPE.TEST));
        assertEquals(List.of(SiteRecoveryActionExecution.STATE.SUCCEEDED), actionExecutions(je).stream().map(SiteRecoveryActionExecution::getState).toList());
        assertEquals(JobExecution.STATE.SUCCEEDED, je.getState());
        // A greater savepoint count shows the run added a replica point.
        assertTrue(read(points) > before);
        // The replica's first network adapter must now sit on the test network named by the rule.
        assertEquals("dvportgroup-41", read(() -> ((VirtualMachine) InventoryUtils.get(gr, replicaVid)).getVirtualNics().get(0).getNetwork().getMorId()));
        // The source VM web-01 must still be powered on after the test run.
        assertEquals(VmSummaryProvider.POWER_STATE.ON, read(() -> ((VirtualMachine) InventoryUtils.get(gr, webVmVid)).getPowerState()));
    }

    @Test
    void runJobActionKeepsTheRunCheckAndErrorHandlingMayContinue() throws Exception {
        // The replication job's own vid is the source of both the stop and the run action.
        String replicationVid = read(() -> InventoryTypeService.toVid(gr.get(Job.class, replicationId)));
        SiteRecoveryActionDto stop = new SiteRecoveryActionDto().setType(SiteRecoveryActionDto.TYPE.STOP_JOB).setSources(new String[] {replicationVid});
        // the replication job is not licensed (no licence ships): JobService.run refuses it, and the action fails
        SiteRecoveryActionDto run = new SiteRecoveryActionDto().setType(SiteRecoveryActionDto.TYPE.RUN_JOB).setSources(new String[] {replicationVid})
                .setErrorHandlingMode(SiteRecoveryActionDto.ERROR_HANDLING_MODE.CONTINUE);
        // Actions: stop the replication job, run it with CONTINUE on error, then wait(0).
        JobExecution je = run(save(new JobDto().setType("SITE_RECOVERY").setActions(List.of(stop, run, wait(0)))));
        // The failed second action does not stop the third one, but the overall run still ends
        // FAILED.
        assertEquals(List.of(SiteRecoveryActionExecution.STATE.SUCCEEDED, SiteRecoveryActionExecution.STATE.FAILED,
                SiteRecoveryActionExecution.STATE.SUCCEEDED), actionExecutions(je).stream().map(SiteRecoveryActionExecution::getState).toList());
        assertEquals(JobExecution.STATE.FAILED, je.getState());
        // Only the execution from setUp may exist, so the refused RUN_JOB action adds no execution
        // record for the replication job.
        assertEquals(1, read(() -> gr.getMultipleByAttribute(JobExecution.class, null, "job", gr.get(Job.class, replicationId))).size());
    }

    private static boolean attached() throws Exception {
        // Boolean.TRUE.equals counts a null attached flag as not attached.
        return read(() -> Boolean.TRUE.equals(((BackupRepository) InventoryUtils.get(gr, repositoryVid)).getStateInfo().getAttached()));
    }

    @Test
    void repositoryActionsDetachAndAttach() throws Exception {
        assertTrue(attached());
        SiteRecoveryActionDto detach = new SiteRecoveryActionDto().setType(SiteRecoveryActionDto.TYPE.DETACH_REPOSITORY)
                .setSources(new String[] {repositoryVid});
        assertEquals(JobExecution.STATE.SUCCEEDED, run(save(new JobDto().setType("SITE_RECOVERY").setActions(List.of(detach)))).getState());
        assertFalse(attached());
        // The same dto is given the ATTACH type and saved in a new job; the test ends with the
        // repository attached again, as it started.
        JobExecution je = run(save(new JobDto().setType("SITE_RECOVERY").setActions(List.of(detach.setType(SiteRecoveryActionDto.TYPE.ATTACH_REPOSITORY)))));
        assertEquals(JobExecution.STATE.SUCCEEDED, je.getState());
        assertTrue(attached());
    }

    @Test
    void stopAndStartVmActions() throws Exception {
        // Stops db-01, then the same dto is switched to start and saved in a second job, so the
        // test leaves db-01 powered on.
        SiteRecoveryActionDto stopVm = new SiteRecoveryActionDto().setType(SiteRecoveryActionDto.TYPE.VMWARE_STOP_VM).setSources(new String[] {dbVmVid});
        assertEquals(JobExecution.STATE.SUCCEEDED, run(save(new JobDto().setType("SITE_RECOVERY").setActions(List.of(stopVm)))).getState());
        assertEquals(VmSummaryProvider.POWER_STATE.OFF, read(() -> ((VirtualMachine) InventoryUtils.get(gr, dbVmVid)).getPowerState()));
        JobExecution je = run(save(new JobDto().setType("SITE_RECOVERY").setActions(List.of(stopVm.setType(SiteRecoveryActionDto.TYPE.VMWARE_START_VM)))));
        assertEquals(JobExecution.STATE.SUCCEEDED, je.getState());
        assertEquals(VmSummaryProvider.POWER_STATE.ON, read(() -> ((VirtualMachine) InventoryUtils.get(gr, dbVmVid)).getPowerState()));
    }

    @Test
    void anEditedStartVmActionKeepsItsNewOrder() throws Exception {
        // saved over web-01, db-01, app-01, then edited to app-01, web-01, db-01: get answers the new order, the run keeps it
        long jobId = save(new JobDto().setType("SITE_RECOVERY").setActions(List.of(new SiteRecoveryActionDto()
                .setType(SiteRecoveryActionDto.TYPE.VMWARE_START_VM).setSources(vmVids))));
        // The editor path: load the job, change the sources of its only action and save it again.
        JobDto loaded = ProgramInside.system(() -> ProgramInside.bean(JobFacade.class).get(jobId));
        // The edited order is app-01, web-01, db-01.
        List<String> edited = List.of(vmVids[2], vmVids[0], vmVids[1]);
        save(loaded.setActions(List.of(loaded.getActions().get(0).setSources(edited.toArray(String[]::new)))));
        assertEquals(edited, List.of(ProgramInside.system(() -> ProgramInside.bean(JobFacade.class).get(jobId)).getActions().get(0).getSources()));
        SiteRecoveryActionExecution execution = actionExecutions(run(jobId)).get(0);
        // Item executions are ordered by ascending id, so the check assumes each item's record is
        // created in the order the run handles the items.
        assertEquals(edited, read(() -> gr.getMultipleByAttribute(SiteRecoveryActionItemExecution.class, Restriction.asc("id"),
                SiteRecoveryActionItemExecution.ACTION_EXECUTION_FIELD, execution).stream().map(SiteRecoveryActionItemExecution::getItemVid).toList()));
    }

    @Test
    void sendEmailActionMailsItsMessage() throws Exception {
        // The mail folder is created under the working directory; the SMTP helper stores received
        // messages there and answers the port it listens on.
        Path folder = Files.createTempDirectory(Path.of("").toAbsolutePath(), "mail-13-");
        int port = EmailNotificationJobTest.startSmtpStandIn(folder);
        ProgramInside.system(() -> {
            // Points the mail settings at the local listener on loopback, with no SSL and
            // traditional SMTP authentication.
            ProgramInside.context().getBean("SettingsService", SettingsService.class).setValues("system.email.host", "127.0.0.1",
                    "system.email.port", String.valueOf(port), "system.email.from", "product@example.com", "system.email.to", "admin@example.com",
                    "system.email.user", "mailer", "system.email.pass", "mail-secret", "system.email.ssl", "NONE",
                    "system.email.auth.method", "SMTP_TRADITIONAL");
            return null;
        });
        // A recipient unique to this run, so waitForMail finds only this test's message.
        String recipient = "dr-13-" + System.nanoTime() + "@example.com";
        SiteRecoveryActionDto mail = new SiteRecoveryActionDto().setType(SiteRecoveryActionDto.TYPE.SEND_EMAIL).setToEmails(recipient)
                .setSubject(TAG + " failover done").setMessageBody("The web tier runs on its replicas.");
        assertEquals(JobExecution.STATE.SUCCEEDED, run(save(new JobDto().setType("SITE_RECOVERY").setActions(List.of(mail)))).getState());
        String sent = EmailNotificationJobTest.waitForMail(folder, recipient);
        // On failure the whole received message is shown as the assertion text.
        assertTrue(sent.contains(TAG + " failover done") && sent.contains("The web tier runs on its replicas."), sent);
    }

    /**
     * Builds a CHECK_CONDITION action that looks a VMware VM up by name; ifTrue and ifFalse name
     * what the run does when the VM exists or not.
     */
    private static SiteRecoveryActionDto vmExists(String name, String ifTrue, String ifFalse) {
        return new SiteRecoveryActionDto().setType(SiteRecoveryActionDto.TYPE.CHECK_CONDITION).setConditionType("RESOURCE_EXISTS")
                .setResourceType("VMWARE_VM").setIdentificationMethod("NAME").setSearchString(name).setActionIfTrueType(ifTrue).setActionIfFalseType(ifFalse);
    }

    @Test
    void checkConditionGoesToAnotherActionOrEndsTheRun() throws Exception {
        // no VM has this name: go to the third action, which finds db-01 and ends the run; the waits never run
        SiteRecoveryActionDto third = vmExists("DB-01", "END_SUCCESSFULLY", "STOP_AND_FAIL").setUuid(java.util.UUID.randomUUID().toString());
        // No VM carries this name, so the false branch jumps to the action with the third action's
        // uuid.
        SiteRecoveryActionDto first = vmExists(TAG + "-none", "CONTINUE", "GO_TO_ANOTHER_ACTION").setActionIfFalseTargetActionUuid(third.getUuid());
        // Positions are 0 to 3; the two 1-minute waits at 1 and 3 must be skipped, or awaitEnd
        // would time out.
        JobExecution je = run(save(new JobDto().setType("SITE_RECOVERY").setActions(List.of(first, wait(1), third, wait(1)))));
        assertEquals(JobExecution.STATE.SUCCEEDED, je.getState());
        // Only positions 0 and 2 have records, so skipped actions leave none.
        assertEquals(List.of(0, 2), actionExecutions(je).stream().map(SiteRecoveryActionExecution::getActionPosition).toList());
    }

    @Test
    void scriptActionsRunOnThisServer() throws Exception {
        // A marker file in a new temporary directory; the script creates it, and its existence
        // proves the script ran on this server.
        Path marker = Files.createTempDirectory(TAG).resolve("failover-done");
        // The script path holds a whole shell command line, not just a file path.
        SiteRecoveryActionDto touch = new SiteRecoveryActionDto().setType(SiteRecoveryActionDto.TYPE.RUN_SCRIPT).setScriptPath("touch " + marker);
        // a script that exits with an error fails its action, and so the run
        SiteRecoveryActionDto failing = new SiteRecoveryActionDto().setType(SiteRecoveryActionDto.TYPE.RUN_SCRIPT).setScriptPath("exit 3");
        // The failing script comes second, so the marker check does not depend on what follows a
        // failure.
        JobExecution je = run(save(new JobDto().setType("SITE_RECOVERY").setActions(List.of(touch, failing))));
        assertTrue(Files.exists(marker));
        assertEquals(List.of(SiteRecoveryActionExecution.STATE.SUCCEEDED, SiteRecoveryActionExecution.STATE.FAILED),
                actionExecutions(je).stream().map(SiteRecoveryActionExecution::getState).toList());
        // One failed action is enough for the whole run to end FAILED.
        assertEquals(JobExecution.STATE.FAILED, je.getState());
    }

    @Test
    void scriptActionsRunInAVmwareGuest() throws Exception {
        // db-01's guest runs programs for one credential and refuses them for the other: that script fails its action
        String[] credentials = ProgramInside.system(() -> java.util.stream.Stream.of("Administrator", "operator").map(user -> InventoryTypeService.toVid(
                gr.saveInNew(new Credential().setName(TAG + user).setType(CommonConstants.CREDENTIAL_TYPE.PASSWORD).setUsername(user)
                        .setPassword("secret")))).toArray(String[]::new));
        // Adds operator to that VM's guest accounts without the right to run programs, so the
        // second script is refused.
        VsphereInventory.vm(TAG + "-vc.lab.local", "vm-101").guestAccountsWithoutRunRight.add("operator");
        // The same script path for both actions; only the credential differs.
        String path = "C:\\scripts\\" + TAG + "-failover.bat";
        SiteRecoveryActionDto script = new SiteRecoveryActionDto().setType(SiteRecoveryActionDto.TYPE.RUN_SCRIPT).setScriptTargetType("VMWARE_VM")
                .setSources(new String[] {dbVmVid}).setScriptCredentialVid(credentials[0]).setScriptPath(path);
        long jobId = save(new JobDto().setType("SITE_RECOVERY").setActions(List.of(script, new SiteRecoveryActionDto()
                .setType(SiteRecoveryActionDto.TYPE.RUN_SCRIPT).setScriptTargetType("VMWARE_VM").setSources(new String[] {dbVmVid})
                .setScriptCredentialVid(credentials[1]).setScriptPath(path))));
        // A VM vid given as a script source must survive the save unchanged.
        assertEquals(List.of(dbVmVid), List.of(ProgramInside.system(() -> ProgramInside.bean(JobFacade.class).get(jobId)).getActions().get(0).getSources()));
        JobExecution je = run(jobId);
        assertEquals(List.of(SiteRecoveryActionExecution.STATE.SUCCEEDED, SiteRecoveryActionExecution.STATE.FAILED),
                actionExecutions(je).stream().map(SiteRecoveryActionExecution::getState).toList());
        // The guest must have a process whose command line starts with the script path, owned by
        // Administrator and exited with code 0.
        assertTrue(VsphereInventory.vm(TAG + "-vc.lab.local", "vm-101").guestProcesses.values().stream()
                .anyMatch(p -> p.getCmdLine().startsWith(path) && "Administrator".equals(p.getOwner()) && p.getExitCode() == 0));
    }

    @Test
    void stopEndsAWaitingRunAndBadActionsAreRefused() throws Exception {
        // A 1-minute wait comes first, so the run is still waiting when the stop arrives.
        long jobId = save(new JobDto().setType("SITE_RECOVERY").setActions(List.of(wait(1), wait(0))));
        Job job = read(() -> gr.get(Job.class, jobId));
        long after = start(job);
        // There is no exit condition in the loop header: it leaves by break once the new execution
        // has an action record, or fails the assertion after 30 seconds; it polls every 100 ms.
        for (long end = System.currentTimeMillis() + 30_000; ; Thread.sleep(100)) {
            JobExecution je = executions(job).stream().filter(e -> e.getId() > after).findFirst().orElse(null);
            if (je != null && !actionExecutions(je).isEmpty()) {
                break;
            }
            assertTrue(System.currentTimeMillis() < end, "the run did not reach its first action");
        }
        // the call JobService.stop makes after the facade's licence check: the wait ends, the second action never runs
        ProgramInside.system(() -> {
            ProgramInside.bean(JobService.class).stop(new StopJobRequest().setJobIds(new Long[] {jobId}));
            return null;
        });
        // Uses the same after value, so it waits for the execution the stop was sent to.
        JobExecution je = awaitEnd(job, after);
        assertEquals(JobExecution.STATE.STOPPED, je.getState());
        // Only the first action has a record, and it was STOPPED; the wait(0) that follows never
        // got one.
        assertEquals(List.of(SiteRecoveryActionExecution.STATE.STOPPED),
                actionExecutions(je).stream().map(SiteRecoveryActionExecution::getState).toList());
        // a wait without a time and a failover of an item that does not exist are refused when saved
        for (SiteRecoveryActionDto bad : List.of(wait(0).setTimeToWait(null), failover("VM-999999"))) {
            // Each bad action is saved alone in its own job; assertThrows accepts any Exception,
            // so only the refusal is checked, not its kind.
            assertThrows(Exception.class, () -> save(new JobDto().setType("SITE_RECOVERY").setActions(List.of(bad))));
        }
    }
}
