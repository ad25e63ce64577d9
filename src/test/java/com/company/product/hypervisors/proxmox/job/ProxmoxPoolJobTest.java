/*
 * The tests drive a ProxmoxStandInServer on a free local port through the program's own services:
 * discovery refresh, JobFacade saves, the run engine's queue, JobService stops and the IctService
 * inventory check. onCluster creates and refreshes a cluster item, collects a name-to-vid map of
 * its nodes, VMs and pools, and passes both to a ClusterWork; its finally block removes every job
 * id the work recorded, then the item, then stops the server. Flash-boot runs are followed by
 * polling the current action name until WaitForFlashBootStop, stopping the job through JobService,
 * and polling until the engine no longer reports it running. What the Proxmox side holds is read
 * through a separate ProxmoxService client on the same port.
 */
package com.company.product.hypervisors.proxmox.job;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.services.inventory.dto.CollectInventoryRequest;
import com.company.product.api.services.inventory.model.InventoryNode;
import com.company.product.api.services.inventory.model.InventoryNodeImpl;
import com.company.product.api.services.job.management.dto.JobDto;
import com.company.product.bootstrap.ProgramInside;
import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.physical.job.PhysicalJobRunTest;
import com.company.product.hypervisors.proxmox.discovery.core.ProxmoxDiscoveryService;
import com.company.product.hypervisors.proxmox.discovery.core.call.CreateProxmoxDiscoveryItemRequest;
import com.company.product.hypervisors.proxmox.discovery.core.call.RefreshDiscoveryItemRequest;
import com.company.product.hypervisors.proxmox.discovery.core.model.ProxmoxDiscoveryItem;
import com.company.product.hypervisors.proxmox.discovery.core.model.ProxmoxHost;
import com.company.product.hypervisors.proxmox.discovery.core.model.ProxmoxPool;
import com.company.product.hypervisors.proxmox.discovery.core.model.VirtualMachine;
import com.company.product.libs.proxmox.model.VirtualMachineConfig;
import com.company.product.libs.proxmox.service.ProxmoxService;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.dao.Restriction;
import com.company.product.services.event.EventConstants;
import com.company.product.services.event.core.model.Event;
import com.company.product.services.ict.IctService;
import com.company.product.services.ict.call.RunIctOnAllJobsRequest;
import com.company.product.services.ict.call.RunIctOnSourceObjectRequest;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.inventory.facade.InventoryNodeService;
import com.company.product.services.job.executionStep.model.JobExecutionStep;
import com.company.product.services.job.jobExecution.JobExecutionService;
import com.company.product.services.job.jobExecution.model.JobExecution;
import com.company.product.services.job.management.core.JobService;
import com.company.product.services.job.management.core.call.StopJobRequest;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobObject;
import com.company.product.services.job.management.core.model.JobOptions;
import com.company.product.services.job.management.facade.JobFacade;
import com.company.product.services.job.run.jobRunner.VmwareBehindLicenceRunTest;
import com.company.product.services.job.run.jobRunner.thread.tasks.JobRunTask;
import com.company.product.services.job.run.processing.action.job.runExecutionSteps.BackupRunStepsAndEventsTest;
import com.company.product.services.job.run.processing.action.jobObject.vmVerification.AbstractLockVmVerificationResources;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.Test;

import standins.proxmox.ProxmoxStandInServer;

/**
 * Behind the licence check: a refresh of a Proxmox VE cluster stores the stand-in's two resource pools,
 * listed in the environment tree below the item; a flash boot that targets one puts its VM into it; a pool removed at
 * the server is not found after a refresh, and the inventory check of a run of the job that targets it warns (ict33).
 */
public class ProxmoxPoolJobTest {

    /**
     * System.nanoTime makes the names of repositories, jobs and items differ from one test run to
     * the next.
     */
    private static final String TAG = "pxp" + System.nanoTime();

    @Test
    void poolsAreStoredAndAFlashBootedVmLandsInTheChosenOne() throws Exception {
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        ProxmoxStandInServer server = new ProxmoxStandInServer();
        server.start(port);
        ProxmoxDiscoveryService proxmox = ProgramInside.bean(ProxmoxDiscoveryService.class);
        GenericResolver gr = ProgramInside.bean(GenericResolver.class);
        // One-element and two-element arrays let the lambdas assign values while staying
        // effectively final, and they let the finally block clean up whatever was created before a
        // failure. Entries that are still null are skipped there.
        ProxmoxDiscoveryItem[] item = new ProxmoxDiscoveryItem[1];
        Long[] jobIds = new Long[2];
        try {
            BackupRepository repository = VmwareBehindLicenceRunTest.repository(TAG);
            ProxmoxDiscoveryItem di = item[0] = ProgramInside.system(() -> proxmox.create(new CreateProxmoxDiscoveryItemRequest()
                    .setName(TAG + "-pve").setType(ProxmoxDiscoveryItem.TYPE.CLUSTER).setHost("127.0.0.1").setPort(port)
                    .setUsername("root@pam").setPassword("secret").setSshPort(22)));
            refresh(proxmox, di);
            // pools returns a TreeMap, so the key set prints in name order.
            Map<String, InventoryNode> pools = pools(di);
            assertEquals("[production, test]", pools.keySet().toString());

            Map<String, String> vids = ProgramInside.system(() -> {
                Map<String, String> found = new TreeMap<>();
                gr.read(() -> {
                    // VMs are found by name across all discovery items, and only the web-01 whose
                    // host belongs to this item is kept. For it, the map records the VM's vid and
                    // its node's vid.
                    for (VirtualMachine vm : gr.getMultipleByAttribute(VirtualMachine.class, null, "name", "web-01")) {
                        if (di.getId().equals(vm.getHost().getDiscoveryItem().getId())) {
                            found.put("vm", InventoryTypeService.toVid(vm));
                            found.put("node", InventoryTypeService.toVid(vm.getHost()));
                        }
                    }
                });
                return found;
            });
            // The backup job's first job object targets the backup, and that backup's vid becomes
            // the flash boot's source.
            Job backup = BackupRunStepsAndEventsTest.backup(vids.get("vm"), "PROXMOX", repository).getJob();
            jobIds[0] = backup.getId();
            String backupVid = ProgramInside.system(() -> gr.getMultipleByAttribute(JobObject.class, null, JobObject.JOB_FIELD, backup)
                    .get(0).getTargetVid());
            // The flash boot targets web-01's node and the "test" pool, whose vid comes from the
            // tree node found above.
            long boot = jobIds[1] = ProgramInside.system(() -> ProgramInside.bean(JobFacade.class).save(new JobDto().setType("FLASH_BOOT")
                    .setName(TAG + "-boot").setHvType("PROXMOX").setSources(new String[] {backupVid}).setTargetLuVid(vids.get("node"))
                    .setTargetPoolVid(pools.get("test").getVid())));
            Job job = ProgramInside.system(() -> gr.get(Job.class, boot));
            // the flash boot runs until its VM is booted (it then waits to be stopped): the VM is in the pool
            String pool = VmwareBehindLicenceRunTest.withoutPreconditions(job, () -> {
                JobExecutionService executions = ProgramInside.bean(JobExecutionService.class);
                ProgramInside.system(() -> {
                    executions.queue(new JobRunTask().setType(JobRunTask.TYPE.RUN).setJob(job).setAccountInfo(BasicAccountInfo.createSystem())
                            .setInitiatedByInfo(BasicAccountInfo.createCurrent()).setScheduled(false).setRunType(JobRunTask.RUN_TYPE.ALL)
                            .setResume(false));
                    return null;
                });
                for (long end = System.currentTimeMillis() + 90_000; System.currentTimeMillis() < end; Thread.sleep(300)) {
                    // The run is checked every 300 ms for up to 90 seconds. Reaching the
                    // WaitForFlashBootStop action means the VM has been booted.
                    if ("WaitForFlashBootStop".equals(executions.getCurrentActionName(job))) {
                        // The server's own VMs are 100, 101 and 102, as the assertion below shows,
                        // so a VM id above 102 whose name contains web-01 is the booted copy. Its
                        // pool is read before the stop, because the stop discards the VM.
                        try (ProxmoxService service = new ProxmoxService("127.0.0.1", port, "root@pam", "secret", null)) {
                            String inPool = service.getClusterResourceVms().getClusterVMs().stream()
                                    .filter(vm -> vm.getName().contains("web-01") && vm.getVmId() > 102)
                                    .map(VirtualMachineConfig::getPool).findFirst().orElse(null);
                            ProgramInside.system(() -> {
                                ProgramInside.bean(JobService.class).stop(new StopJobRequest().setJobIds(new Long[] {boot}));
                                return null;
                            });
                            // This waits up to 60 seconds for the engine to report the job
                            // stopped. The loop has no body and ends silently on timeout, so the
                            // assertion below is what catches a stop that never ends.
                            for (long stop = System.currentTimeMillis() + 60_000; executions.isRunningNow(job)
                                    && System.currentTimeMillis() < stop; Thread.sleep(300)) {
                                // stopping
                            }
                            // the stop discarded the booted VM: the cluster holds its own VMs only
                            assertEquals("[100, 101, 102]", service.getClusterResourceVms().getClusterVMs().stream().map(VirtualMachineConfig::getVmId)
                                    .sorted().toList().toString());
                            // Returning from inside the try-with-resources block still closes the
                            // client.
                            return inPool;
                        }
                    }
                }
                throw new AssertionError("the flash boot did not boot in time");
            });
            assertEquals("test", pool);

            // the pool removed at the server is not found after a refresh, and the run's inventory check warns of it
            server.removePool("test");
            refresh(proxmox, di);
            assertEquals(List.of(true, false), List.of(((InventoryNodeImpl) pools(di).get("production")).isAccessible(),
                    ((InventoryNodeImpl) pools(di).get("test")).isAccessible()));
            // The inventory check is run directly on the job's first object, with reason JOB_RUN
            // and activity FLASH_BOOT. It runs inside readAndReturn so that local.getObjects() is
            // read within a session, and its result is ignored.
            ProgramInside.system(() -> gr.readAndReturn(new com.company.product.services.core.closure.ExecuteAndReturnClosure() {
                @Override
                @SuppressWarnings("unchecked")
                public <T> T execute() throws Exception {
                    Job local = gr.get(Job.class, boot);
                    return (T) ProgramInside.bean(IctService.class).runIctOnSourceObject(new RunIctOnSourceObjectRequest()
                            .setReason(IctService.REASON.JOB_RUN).setSourceObject(local.getObjects().get(0)).setSourceObjectParent(local)
                            .setActivity(EventConstants.ACTIVITY.FLASH_BOOT));
                }
            }));
            // The check's finding is stored as an event keyed by the job's id, and its name must
            // be ict33.
            assertTrue(ProgramInside.system(() -> gr.getMultipleByAttribute(Event.class, null, "jobId", boot)).stream()
                    .anyMatch(e -> "ict33".equals(e.getName())));
        } finally {
            // the jobs and the cluster go: the other Proxmox tests add the stand-in's cluster again
            ProgramInside.system(() -> {
                // Jobs are removed before the item, and either step is skipped if the try block
                // failed before the value was set.
                for (Long id : jobIds) {
                    if (id != null) {
                        ProgramInside.bean(JobFacade.class).remove(true, id);
                    }
                }
                if (item[0] != null) {
                    proxmox.remove(item[0]);
                }
                return null;
            });
            server.stop();
        }
    }

    /**
     * A backup of two VMs saved with boot verification on one node verifies both after the backup, on
     * every run: the run's steps hold the verifications' results, no longer WAITING; each VM boots on the node under its
     * own VM id, and each boot is discarded after its verification (the cluster keeps its own VMs only). The runs begin
     * behind the verification's licence check (the lock step that holds it is left out of the chain here only).
     */
    @Test
    void aBackupWithBootVerificationVerifiesEachOfItsVms() throws Exception {
        // The "-vv" suffix gives this test's cluster item and repository names of their own.
        onCluster("-vv", (port, vids, jobIds) -> {
            // save adds the job's id to jobIds, so onCluster removes the job even when an
            // assertion fails.
            long backup = save(jobIds, "BACKUP", VmwareBehindLicenceRunTest.repository(TAG + "-vv"), vids.get("web-01"), vids.get("win-01"));
            verifyOn(backup, vids.get("pve1"));
            // Each of the three runs must verify both VMs, and the server's VM list after each run
            // shows that the verification boots were discarded.
            for (int run = 0; run < 3; run++) {
                JobExecution je = runVerified(backup);
                assertEquals(JobExecution.STATE.SUCCEEDED, je.getState());
                // verifications returns one state per execution step in id order, here one step
                // for each of the two VMs.
                assertEquals("[SUCCEEDED, SUCCEEDED]", verifications(je), "run " + run);
                try (ProxmoxService service = new ProxmoxService("127.0.0.1", port, "root@pam", "secret", null)) {
                    assertEquals("[100, 101, 102]", service.getClusterResourceVms().getClusterVMs().stream().map(VirtualMachineConfig::getVmId)
                            .sorted().toList().toString());
                }
            }
        });
    }

    /**
     * A backup copy of a Proxmox VE job's backups into another repository copies each VM's recovery point
     * and, saved with boot verification, verifies each copy.
     */
    @Test
    void aBackupCopyOfProxmoxBackupsCopiesAndVerifiesEachVm() throws Exception {
        onCluster("-bc", (port, vids, jobIds) -> {
            BackupRepository source = VmwareBehindLicenceRunTest.repository(TAG + "-bc");
            // A plain backup is run first so that the source repository holds backups to copy.
            // PhysicalJobRunTest.run waits until the run reaches a terminal state.
            assertEquals(JobExecution.STATE.SUCCEEDED, PhysicalJobRunTest.run(save(jobIds, "BACKUP", source, vids.get("web-01"), vids.get("win-01")))
                    .getState());
            BackupRepository copies = VmwareBehindLicenceRunTest.repository(TAG + "-bc-copy");
            // The copy job's sources are the vids of the source repository's backups, in name
            // order.
            long copy = save(jobIds, "BACKUP_COPY", copies, backups(source).stream().map(InventoryTypeService::toVid).toArray(String[]::new));
            verifyOn(copy, vids.get("pve1"));
            JobExecution je = runVerified(copy);
            assertEquals(JobExecution.STATE.SUCCEEDED, je.getState());
            assertEquals("[SUCCEEDED, SUCCEEDED]", verifications(je));
            // Each copy holds one recovery point, because the source backup ran once.
            assertEquals("[1, 1]", backups(copies).stream().map(bo -> bo.getSavepoints().size()).toList().toString());
        });
    }

    /**
     * A flash boot of two VMs into a pool, run twice and stopped each time: while it runs the program lists
     * each booted VM under the name the server gives it, not NOT_FOUND; each stop leaves none of them in the program; no
     * Proxmox item is read out of its session (the refresh at the run's start and the discards log no such failure).
     */
    @Test
    void aFlashBootOfTwoVmsListsThemWhileItRunsAndLeavesNoneAfterEachStop() throws Exception {
        onCluster("-fb", (port, vids, jobIds) -> {
            BackupRepository repository = VmwareBehindLicenceRunTest.repository(TAG + "-fb");
            assertEquals(JobExecution.STATE.SUCCEEDED, PhysicalJobRunTest.run(save(jobIds, "BACKUP", repository, vids.get("web-01"), vids.get("win-01")))
                    .getState());
            // The flash boot takes both backups as sources and targets node pve1 and the "test"
            // pool, both looked up in the vid map by name.
            long boot = ProgramInside.system(() -> ProgramInside.bean(JobFacade.class).save(new JobDto().setType("FLASH_BOOT").setName(TAG + "-fb-boot")
                    .setHvType("PROXMOX").setSources(backups(repository).stream().map(InventoryTypeService::toVid).toArray(String[]::new))
                    .setTargetLuVid(vids.get("pve1")).setTargetPoolVid(vids.get("test"))));
            jobIds.add(boot);
            Job job = ProgramInside.system(() -> ProgramInside.bean(GenericResolver.class).get(Job.class, boot));
            JobExecutionService executions = ProgramInside.bean(JobExecutionService.class);
            // The log's current length is recorded so that the final check searches only the text
            // written during the two runs.
            int logged = Files.readString(Path.of("logs", "0", "main.log")).length();
            for (int run = 0; run < 2; run++) {
                VmwareBehindLicenceRunTest.withoutPreconditions(job, () -> {
                    ProgramInside.system(() -> {
                        executions.queue(new JobRunTask().setType(JobRunTask.TYPE.RUN).setJob(job).setAccountInfo(BasicAccountInfo.createSystem())
                                .setInitiatedByInfo(BasicAccountInfo.createCurrent()).setScheduled(false).setRunType(JobRunTask.RUN_TYPE.ALL).setResume(false));
                        return null;
                    });
                    // Unlike the earlier poll, a timeout here fails the test through assertTrue
                    // inside the loop instead of letting the loop fall through.
                    for (long end = System.currentTimeMillis() + 90_000; !"WaitForFlashBootStop".equals(executions.getCurrentActionName(job)); Thread.sleep(300)) {
                        assertTrue(System.currentTimeMillis() < end, "the flash boot did not boot in time");
                    }
                    try (ProxmoxService service = new ProxmoxService("127.0.0.1", port, "root@pam", "secret", null)) {
                        // The server's VMs above 102 are formatted exactly like booted() with the
                        // condition NORMAL, and both lists are sorted. Equal lists therefore mean
                        // that the program lists each booted VM under the server's VM id and name,
                        // in the NORMAL condition.
                        List<String> onServer = service.getClusterResourceVms().getClusterVMs().stream().filter(vm -> vm.getVmId() > 102)
                                .map(vm -> vm.getVmId() + " " + vm.getName() + " NORMAL").sorted().toList();
                        assertEquals(2, onServer.size());
                        assertEquals(onServer, booted(vids.get("pve1")));
                    }
                    ProgramInside.system(() -> {
                        ProgramInside.bean(JobService.class).stop(new StopJobRequest().setJobIds(new Long[] {boot}));
                        return null;
                    });
                    // This waits up to 60 seconds for the stop to finish. The assertion after the
                    // callback checks the result.
                    for (long stop = System.currentTimeMillis() + 60_000; executions.isRunningNow(job) && System.currentTimeMillis() < stop; Thread.sleep(300)) {
                        // stopping
                    }
                    return null;
                });
                // After each stop, the program lists no VM above 102 on pve1.
                assertEquals(List.of(), booted(vids.get("pve1")), "run " + run);
            }
            // substring(logged) drops the text logged before the runs, so only failures from these
            // two runs count.
            assertFalse(Files.readString(Path.of("logs", "0", "main.log")).substring(logged)
                    .contains("LazyInitializationException: could not initialize proxy [com.company.product.hypervisors.proxmox"), "a Proxmox item read out of its session");
        });
    }

    /** The VMs above the stand-in's own (100-102) that the program lists on the node: VM id, name and condition. */
    private static List<String> booted(String nodeVid) throws Exception {
        // The node entity is resolved from its vid with InventoryUtils.get, and the VMs whose host
        // is that node are then read. Each VM becomes "id name condition", and the list is sorted
        // so it can be compared with the server's list.
        GenericResolver gr = ProgramInside.bean(GenericResolver.class);
        return ProgramInside.system(() -> gr.getMultipleByAttribute(VirtualMachine.class, null, "host", InventoryUtils.get(gr, nodeVid))).stream()
                .filter(vm -> vm.getVmId() > 102).map(vm -> vm.getVmId() + " " + vm.getName() + " " + vm.getCondition()).sorted().toList();
    }

    /** Work on a Proxmox VE cluster: the stand-in's port, the vids of its VMs, nodes and pools by name, the ids of the jobs saved. */
    public interface ClusterWork {
        /**
         * jobIds is the list that onCluster empties in its finally block, so work must add the id
         * of every job it saves.
         */
        void run(int port, Map<String, String> vids, List<Long> jobIds) throws Exception;
    }

    /** Runs the work on a cluster discovered from a new stand-in; the jobs it saved and the cluster go afterwards. */
    public static void onCluster(String tag, ClusterWork work) throws Exception {
        // Port 0 lets the operating system pick a free port, and the socket is closed at once so
        // the server can bind it.
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        ProxmoxStandInServer server = new ProxmoxStandInServer();
        server.start(port);
        ProxmoxDiscoveryService proxmox = ProgramInside.bean(ProxmoxDiscoveryService.class);
        GenericResolver gr = ProgramInside.bean(GenericResolver.class);
        // The tag gives each test's cluster item a name of its own.
        ProxmoxDiscoveryItem di = ProgramInside.system(() -> proxmox.create(new CreateProxmoxDiscoveryItemRequest().setName(TAG + tag)
                .setType(ProxmoxDiscoveryItem.TYPE.CLUSTER).setHost("127.0.0.1").setPort(port).setUsername("root@pam").setPassword("secret").setSshPort(22)));
        List<Long> jobIds = new ArrayList<>();
        try {
            refresh(proxmox, di);
            Map<String, String> vids = new TreeMap<>();
            ProgramInside.system(() -> {
                gr.read(() -> {
                    // Hosts of every discovery item are read and only this item's are kept. Host,
                    // VM and pool names share one map, so a repeated name keeps the last vid put.
                    // The item's pools are put again for each host, under the same keys.
                    for (ProxmoxHost host : gr.getAll(ProxmoxHost.class)) {
                        if (di.getId().equals(host.getDiscoveryItem().getId())) {
                            vids.put(host.getName(), InventoryTypeService.toVid(host));
                            gr.getMultipleByAttribute(VirtualMachine.class, null, "host", host).forEach(vm -> vids.put(vm.getName(), InventoryTypeService.toVid(vm)));
                            gr.getMultipleByAttribute(ProxmoxPool.class, null, "discoveryItem", host.getDiscoveryItem()).forEach(pool -> vids.put(pool.getName(), InventoryTypeService.toVid(pool)));
                        }
                    }
                });
                return null;
            });
            // The refresh has completed before the work runs, so the map already holds every vid
            // the work looks up.
            work.run(port, vids, jobIds);
        } finally {
            ProgramInside.system(() -> {
                // Only ids of saved jobs are ever added, so no null check is needed here.
                for (Long id : jobIds) {
                    ProgramInside.bean(JobFacade.class).remove(true, id);
                }
                proxmox.remove(di);
                return null;
            });
            server.stop();
        }
    }

    /** Saves a Proxmox VE job of the sources into the repository through the job facade, and runs the inventory check after it. */
    public static long save(List<Long> jobIds, String type, BackupRepository repository, String... sources) throws Exception {
        // The nanoTime suffix keeps the names of several jobs of the same type within one test
        // apart.
        long id = ProgramInside.system(() -> ProgramInside.bean(JobFacade.class).save(new JobDto().setType(type).setName(TAG + "-" + type + "-" + System.nanoTime())
                .setHvType("PROXMOX").setSources(sources).setTargetStorageVid(InventoryTypeService.toVid(repository))));
        jobIds.add(id);
        // The synchronous check with reason AFTER_HYPERVISOR_DISCOVERY covers all Proxmox jobs,
        // not only the one just saved.
        ProgramInside.system(() -> {
            ProgramInside.bean(IctService.class).runIctOnAllJobs(RunIctOnAllJobsRequest.sync(IctService.REASON.AFTER_HYPERVISOR_DISCOVERY,
                    CommonConstants.HvType.PROXMOX));
            return null;
        });
        return id;
    }

    /** The job verifies its VMs by booting them on the node. */
    public static void verifyOn(long jobId, String nodeVid) throws Exception {
        GenericResolver gr = ProgramInside.bean(GenericResolver.class);
        ProgramInside.system(() -> {
            // The options are changed inside gr.write on the loaded job, with no explicit save in
            // the callback.
            gr.write(() -> gr.get(Job.class, jobId).getJobOptions().setVmVerificationType(JobOptions.VM_VERIFICATION_TYPE.BOOT_VERIFICATION)
                    .setVmVerificationTargetVid(nodeVid).setVmVerificationRto(1));
            return null;
        });
    }

    /** Runs the job without the verification's lock step (which holds its licence check). */
    public static JobExecution runVerified(long jobId) throws Exception {
        // Actions that are instances of AbstractLockVmVerificationResources are left out only
        // while PhysicalJobRunTest.run queues the job and waits for it.
        return VmwareBehindLicenceRunTest.without(ProgramInside.system(() -> ProgramInside.bean(GenericResolver.class).get(Job.class, jobId)),
                action -> action instanceof AbstractLockVmVerificationResources, () -> PhysicalJobRunTest.run(jobId));
    }

    /** The verification state of each step of the run. */
    private static String verifications(JobExecution je) throws Exception {
        // Steps are read in id order, so the list keeps the order in which the run created them.
        return ProgramInside.system(() -> ProgramInside.bean(GenericResolver.class).getMultipleByAttribute(JobExecutionStep.class,
                Restriction.asc("id"), "jobExecution", je)).stream().map(JobExecutionStep::getVerificationState).toList().toString();
    }

    private static List<BackupObject> backups(BackupRepository repository) throws Exception {
        GenericResolver gr = ProgramInside.bean(GenericResolver.class);
        return ProgramInside.system(() -> gr.readAndReturn(new com.company.product.services.core.closure.ExecuteAndReturnClosure() {
            @Override
            @SuppressWarnings("unchecked")
            public <T> T execute() {
                // The backups are sorted by name. Calling size() on each backup's savepoints
                // inside the read loads them, so callers can still count the savepoints after the
                // read has ended.
                List<BackupObject> found = gr.getMultipleByAttribute(BackupObject.class, Restriction.asc("name"), "repository", gr.get(BackupRepository.class, repository.getId()));
                found.forEach(bo -> bo.getSavepoints().size());
                return (T) found;
            }
        }));
    }

    private static void refresh(ProxmoxDiscoveryService proxmox, ProxmoxDiscoveryItem di) throws Exception {
        // Unlike the helper in the discovery test, this refresh lets a failure propagate, which
        // fails the calling test.
        ProgramInside.system(() -> {
            proxmox.refresh(new RefreshDiscoveryItemRequest().setDiscoveryItem(di));
            return null;
        });
    }

    /** The pools the environment tree lists below the item, by name. */
    private static Map<String, InventoryNode> pools(ProxmoxDiscoveryItem di) throws Exception {
        // The first node of the collected tree is the item, and its pools are its direct children
        // of type PROXMOX_POOL.
        List<InventoryNode> tree = ProgramInside.system(() -> ProgramInside.bean(InventoryNodeService.class).collect(
                new CollectInventoryRequest().setViewType(ApiConstants.INVENTORY_VIEW_TYPE.PROXMOX_ENVIRONMENT)
                        .setRootNodeVid(InventoryTypeService.toVid(di))));
        // A TreeMap keeps the pools in name order, for example [production, test].
        Map<String, InventoryNode> pools = new TreeMap<>();
        for (InventoryNode node : tree.get(0).getChildren()) {
            if ("PROXMOX_POOL".equals(node.getType())) {
                pools.put(node.getName(), node);
            }
        }
        return pools;
    }
}
