/*
 * Uses a transporter with load factor 1, whose single GENERIC_TASK slot the tests fill and queue
 * on. Loads are taken in two ways: non-job loads through
 * TransporterService.assignTransporterNonJobLoad, and job loads through the load manager's
 * registerJobRun and assignJobLoad. A request expected to block is run in a CompletableFuture. The
 * test thread then polls getPendingSummary until the request is queued, frees the slot, and waits
 * for the future. Each assignment is later released with removeTransporterLoad or
 * unregisterJobRun, and the checks of current load 0 confirm that. The priority test reads the
 * manager's private tenant-local queue by reflection to see the priority a queued job request
 * holds.
 */
package com.company.product.services.transporter.loadBalancing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.company.product.bootstrap.ProgramInside;
import com.company.product.hypervisors.physical.transporter.core.call.AddPhysicalTransporterRequest;
import com.company.product.hypervisors.physical.transporter.core.operations.ManagePhysicalTransporterOperation;
import com.company.product.services.transporter.core.TransporterService;
import com.company.product.services.transporter.core.call.AssignTransporterLoadResponse;
import com.company.product.services.transporter.core.call.AssignTransporterNonJobLoadRequest;
import com.company.product.services.transporter.core.call.DiscoverTransporterRequest;
import com.company.product.services.transporter.core.call.RemoveTransporterLoadRequest;
import com.company.product.services.transporter.loadBalancing.call.AssignLoadResponse;
import com.company.product.services.transporter.core.dto.LoadDetailsRequestHolder;
import com.company.product.services.transporter.core.dto.LoadResult;
import com.company.product.services.transporter.core.dto.RequestDescription;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

import com.company.product.api.services.job.management.dto.JobDto;
import com.company.product.services.job.management.facade.JobFacade;
import com.company.product.services.multitenancy.util.TenantLocal;
import com.company.product.services.transporter.loadBalancing.dto.LoadRequest;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/**
 * Load on a transporter of one slot. The first request takes the slot, the next waits in the queue until
 * the slot is freed, and one that cannot wait long enough is timed out by the load manager's watchdog task; a job
 * run waits for the slot of another until that run ends.
 */
@SuppressWarnings("unchecked")
class TransporterLoadManagerServiceTest {

    @Test
    void requestsWaitForTheSlotAndTimeOut() throws Exception {
        TransporterService service = ProgramInside.bean(TransporterService.class);
        TransporterLoadManagerService loadManager = ProgramInside.bean(TransporterLoadManagerService.class);
        // A unique host name gives a new transporter that no other test has loaded.
        TransporterHost th = oneSlot(service, "load-" + System.nanoTime());

        // The first request takes the only slot at once, so its 30-second timeout never comes into
        // play.
        AssignTransporterLoadResponse first = assign(service, th, "first", 30);
        assertEquals(AssignTransporterLoadResponse.RESULT.SATISFIED, first.getResult());
        assertEquals(1, first.getAllocatedLoadFor(th.getId()).getLoadFor(TransporterHost.LOAD_TYPE.GENERIC_TASK));
        assertEquals(1, ProgramInside.system(() -> service.getTransporterLoadStats(th)).getCurrentLoad());

        // The second request runs on another thread because the assignment blocks until it is
        // satisfied or times out. Its 60-second timeout leaves room for the polling below.
        CompletableFuture<AssignTransporterLoadResponse> second = CompletableFuture.supplyAsync(() -> {
            try {
                return assign(service, th, "second", 60);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        // Polls every 100 ms for up to 10 s until the summary shows a waiting request. The
        // assertion fails if the future finishes first, because a finished future means the
        // request never queued, or if time runs out.
        for (long end = System.currentTimeMillis() + 10_000; !pending(loadManager, th); Thread.sleep(100)) {
            assertFalse(System.currentTimeMillis() > end || second.isDone(), "the second request does not wait");
        }
        ProgramInside.system(() -> {
            // Removing the first load frees the slot for the queued request. The 20-second get
            // bounds how long the handover may take.
            service.removeTransporterLoad(new RemoveTransporterLoadRequest(first.getRequestId()));
            return null;
        });
        AssignTransporterLoadResponse secondResponse = second.get(20, TimeUnit.SECONDS);
        assertEquals(AssignTransporterLoadResponse.RESULT.SATISFIED, secondResponse.getResult());

        // the slot is taken: a request that waits one second is timed out by the watchdog (every 10 s)
        long start = System.currentTimeMillis();
        assertEquals(AssignTransporterLoadResponse.RESULT.TIMED_OUT, assign(service, th, "third", 1).getResult());
        assertFalse(System.currentTimeMillis() - start > 15_000);

        ProgramInside.system(() -> {
            service.removeTransporterLoad(new RemoveTransporterLoadRequest(secondResponse.getRequestId()));
            return null;
        });
        // Once the second load is removed, no load remains on this host.
        assertEquals(0, ProgramInside.system(() -> service.getTransporterLoadStats(th)).getCurrentLoad());

        // job runs: the second job waits for the slot of the first until the first run ends
        long firstJob = -System.nanoTime(), secondJob = firstJob - 1;
        // After the first job run takes the slot, getAssignedJobs lists only that job.
        assertEquals(AssignLoadResponse.RESULT.SATISFIED, assignJob(loadManager, th, firstJob).getResult());
        assertEquals(List.of(firstJob), ProgramInside.system(() -> loadManager.getAssignedJobs(th)));
        CompletableFuture<AssignLoadResponse> waiting = CompletableFuture.supplyAsync(() -> {
            try {
                return assignJob(loadManager, th, secondJob);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        for (long end = System.currentTimeMillis() + 10_000; !pending(loadManager, th); Thread.sleep(100)) {
            assertFalse(System.currentTimeMillis() > end || waiting.isDone(), "the second job does not wait");
        }
        ProgramInside.system(() -> {
            // Unregistering the first run releases its load, which lets the waiting job take the
            // slot. After that, only the second job is assigned.
            loadManager.unregisterJobRun(firstJob);
            return null;
        });
        assertEquals(AssignLoadResponse.RESULT.SATISFIED, waiting.get(20, TimeUnit.SECONDS).getResult());
        assertEquals(List.of(secondJob), ProgramInside.system(() -> loadManager.getAssignedJobs(th)));
        // Unregistering the second run as well brings the load back to 0.
        ProgramInside.system(() -> {
            loadManager.unregisterJobRun(secondJob);
            return null;
        });
        assertEquals(0, ProgramInside.system(() -> service.getTransporterLoadStats(th)).getCurrentLoad());
    }

    /**
     * A job saved with another priority gives it to its request waiting for a transporter (by which the
     * queue is sorted where the licence allows job priority).
     */
    @Test
    void aJobSavedWithAnotherPriorityGivesItToItsWaitingRequest() throws Exception {
        TransporterService service = ProgramInside.bean(TransporterService.class);
        TransporterLoadManagerService loadManager = ProgramInside.bean(TransporterLoadManagerService.class);
        String name = "prio-" + System.nanoTime();
        TransporterHost th = oneSlot(service, name);
        // The non-job request holds the slot for up to 60 s, so the job's request has to queue
        // behind it.
        AssignTransporterLoadResponse first = assign(service, th, "first", 60);
        // The job is saved through JobFacade so that it has an id. That id is used both for the
        // load request and for the second save, which changes the job's priority.
        JobDto job = new JobDto().setType("BACKUP").setName(name).setHvType("VMWARE");
        long jobId = ProgramInside.system(() -> ProgramInside.bean(JobFacade.class).save(job));
        CompletableFuture<AssignLoadResponse> waiting = CompletableFuture.supplyAsync(() -> {
            try {
                return assignJob(loadManager, th, jobId);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        for (long end = System.currentTimeMillis() + 10_000; !pending(loadManager, th); Thread.sleep(100)) {
            assertFalse(System.currentTimeMillis() > end || waiting.isDone(), "the job does not wait");
        }
        // The job is saved again under the same id with priority 1 while its request is still
        // waiting.
        ProgramInside.system(() -> ProgramInside.bean(JobFacade.class).save(job.setId(jobId).setJobPriority(1)));
        // the queue of the load manager holds the job's waiting request
        Field loads = TransporterLoadManagerService.class.getDeclaredField("loads");
        loads.setAccessible(true);
        Object holder = ProgramInside.system(() -> ((TenantLocal<?>) loads.get(loadManager)).get());
        Field requests = holder.getClass().getDeclaredField("requests");
        requests.setAccessible(true);
        List<Integer> priorities = ProgramInside.system(() -> ((List<LoadRequest>) requests.get(holder)).stream()
                .filter(r -> Long.valueOf(jobId).equals(r.getJobIdentifier())).map(LoadRequest::getJobPriority).toList());
        // The run and the first load are released before the assertion, so the slot is freed even
        // when the check fails.
        ProgramInside.system(() -> {
            loadManager.unregisterJobRun(jobId);
            service.removeTransporterLoad(new RemoveTransporterLoadRequest(first.getRequestId()));
            return null;
        });
        // Exactly one queued request belongs to the job, and it has taken priority 1 from the
        // second save.
        assertEquals(List.of(1), priorities);
    }

    /** A transporter of one slot, discovered. */
    private static TransporterHost oneSlot(TransporterService service, String host) throws Exception {
        // Load factor 1 is what gives the host a single GENERIC_TASK slot. The first assignment's
        // count of 1 and the second request's wait both rely on it.
        TransporterHost th = ProgramInside.system(() -> ProgramInside.bean(ManagePhysicalTransporterOperation.class)
                .add((AddPhysicalTransporterRequest) new AddPhysicalTransporterRequest().setName(host).setHost(host).setPort(9446)
                        .setDataPortRangeStart(9448).setDataPortRangeEnd(10000).setLoadFactor(1)
                        .setLoggingLevel(TransporterHost.LOGGING_LEVEL.AUTO).setLocal(false).setPreventModification(false)
                        .setFirewalled(false)).getTransporterHost());
        // The new host is discovered before any load is assigned to it.
        ProgramInside.system(() -> {
            service.discover(new DiscoverTransporterRequest().setTransporterHost(th));
            return null;
        });
        return th;
    }

    private static AssignLoadResponse assignJob(TransporterLoadManagerService loadManager, TransporterHost th, long job) throws Exception {
        // Requests one GENERIC_TASK unit on this host, with the counts held in a mutable HashMap
        // rather than the immutable result of Map.of.
        Map<Long, LoadDetailsRequestHolder> load = Map.of(th.getId(),
                new LoadDetailsRequestHolder(new java.util.HashMap<>(Map.of(TransporterHost.LOAD_TYPE.GENERIC_TASK, 1))));
        return ProgramInside.system(() -> {
            // registerJobRun returns one LoadResult per RequestDescription, so the single
            // description gives a single result. That result is then assigned with a 60-second
            // timeout.
            LoadResult registered = loadManager.registerJobRun(job, false, null, List.of(new RequestDescription("job " + job, job)), null).get(0);
            return loadManager.assignJobLoad(registered, 60, null, load, false, null);
        });
    }

    private static AssignTransporterLoadResponse assign(TransporterService service, TransporterHost th, String title, int timeout) throws Exception {
        Map<Long, LoadDetailsRequestHolder> load = Map.of(th.getId(),
                new LoadDetailsRequestHolder(new java.util.HashMap<>(Map.of(TransporterHost.LOAD_TYPE.GENERIC_TASK, 1))));
        // The non-job request carries a description with a null job id and the caller's timeout in
        // seconds.
        return ProgramInside.system(() -> service.assignTransporterNonJobLoad(new AssignTransporterNonJobLoadRequest(
                load, timeout, null, new RequestDescription(title, null), false)));
    }

    /**
     * The summary holds one entry per transporter given, and a non-null entry for this host means
     * a request is waiting on it.
     */
    private static boolean pending(TransporterLoadManagerService loadManager, TransporterHost th) throws Exception {
        return ProgramInside.system(() -> loadManager.getPendingSummary(List.of(th))).get(0) != null;
    }
}
