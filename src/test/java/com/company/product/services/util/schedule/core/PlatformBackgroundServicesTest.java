package com.company.product.services.util.schedule.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.company.product.bootstrap.ProgramInside;
import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.nutanix.constants.NutanixConstants;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.i18n.Lang;
import com.company.product.services.settings.core.SettingsService;
import com.company.product.services.util.lock.LockService;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockContainer;
import com.company.product.services.util.lock.model.LockOwner;
import com.company.product.services.util.lock.model.LockRequest;
import com.company.product.services.util.lock.model.LockResult;
import com.company.product.services.util.lock.model.LockRetryPolicy;
import com.company.product.services.util.schedule.ScheduleConstants;
import com.company.product.services.util.schedule.model.Schedule;
import com.company.product.services.util.schedule.model.ScheduleMetadata;
import com.company.product.services.util.task.TaskExecutorService;
import com.company.product.services.util.task.model.TaskClosure;
import com.company.product.services.util.volatiles.VolatileObjectService;
import com.company.product.services.util.volatiles.call.ReportObjectCreatedRequest;
import com.company.product.services.util.volatiles.model.VolatileObject;

import java.sql.Time;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.junit.jupiter.api.Test;

/**
 * The per-tenant scheduler and the task executor (a unique task is not started again while it runs, a
 * removed one no more), the lock service (taken, refused to another thread, taken again by its own thread, a timed
 * lock released by the expiry sweep, several locks taken all or none) and the leftover volatile-object cleanup task (an obsolete snapshot removed, a
 * type the hypervisor cannot remove kept with its failure counted, then dropped once it failed more often than the
 * alternative processing's retry count allows).
 */
public class PlatformBackgroundServicesTest {

    @Test
    void uniqueTaskSkipsWhileRunningAndStopsWhenRemoved() throws Exception {
        TaskExecutorService tasks = ProgramInside.bean(TaskExecutorService.class);
        String name = "task-85-" + System.nanoTime();
        Schedule schedule = Schedule.createPeriodical(name, ScheduleConstants.EveryType.SECOND, 1).beSilent();
        AtomicInteger runs = new AtomicInteger();
        CountDownLatch release = new CountDownLatch(1);
        ProgramInside.system(() -> {
            tasks.queueUnique(name, BasicAccountInfo.createMasterSystem(), schedule, (TaskClosure) f -> {
                runs.incrementAndGet();
                release.await(20, TimeUnit.SECONDS);
            });
            return null;
        });
        ScheduleMetadata metadata = waitFor(() -> {
            ScheduleMetadata m = metadata(name);
            return m != null && m.getSkipCount() >= 2 ? m : null;
        }, 15);
        assertEquals(1, runs.get(), "a due run while the task still runs is skipped");
        assertEquals(1, metadata.getRunCount());
        release.countDown();
        waitFor(() -> runs.get() >= 2 ? runs : null, 15);

        ProgramInside.system(() -> {
            tasks.removeTask(schedule.getUuid());
            return null;
        });
        int after = runs.get();
        Thread.sleep(2500);
        assertTrue(metadata(name) == null && runs.get() <= after + 1, "no runs after the task is removed");
    }

    @Test
    void lockTakenRefusedReenteredAndExpired() throws Exception {
        LockService locks = ProgramInside.bean(LockService.class);
        String name = "lock-85-" + System.nanoTime();
        LockOwner owner = LockOwner.create("owner-85");
        ProgramInside.system(() -> {
            LockResult first = locks.lock(LockRequest.exclusive(name, owner, 0, 0, LockingConstants.LOCK_REASON.EDIT));
            assertTrue(first.granted());
            // another thread is refused, and told who holds the lock and why
            LockResult other = CompletableFuture.supplyAsync(() -> locks.lock(
                    LockRequest.exclusive(name, LockOwner.create("other-85"), 0, 0, LockingConstants.LOCK_REASON.DELETE))).get();
            assertFalse(other.granted());
            assertEquals(owner, other.getFirstBlockingLockInfo().getLockOwner());
            assertEquals(LockingConstants.LOCK_REASON.EDIT, other.getFirstBlockingLockInfo().getLockReason());
            // the holding thread takes it again; one unlock per take
            LockResult again = locks.lock(LockRequest.exclusive(name, owner, 0, 0, LockingConstants.LOCK_REASON.EDIT));
            assertTrue(again.granted());
            locks.unlock(again);
            assertTrue(locks.isLockedExclusive(first.getType(), first.getId()));
            locks.unlock(first);
            assertFalse(locks.isLocked(first.getType(), first.getId()));

            // several locks are taken all or none: one held by another thread refuses the whole request
            String free = name + "-free";
            LockResult held = CompletableFuture.supplyAsync(() -> locks.lock(
                    LockRequest.exclusive(name + "-held", LockOwner.create("other-85"), 0, 0, LockingConstants.LOCK_REASON.DELETE))).get();
            assertTrue(held.granted());
            LockContainer both = locks.lock(List.of(LockRequest.exclusive(free, owner, 0, 0, LockingConstants.LOCK_REASON.EDIT),
                    LockRequest.exclusive(name + "-held", owner, 0, 0, LockingConstants.LOCK_REASON.EDIT)), LockRetryPolicy.ZERO);
            assertFalse(both.granted());
            LockResult freeAlone = locks.lock(LockRequest.exclusive(free, LockOwner.create("third-85"), 0, 0, LockingConstants.LOCK_REASON.EDIT));
            assertTrue(freeAlone.granted(), "the free lock was not kept from the refused request");
            locks.unlock(freeAlone);
            locks.unlock(held);

            // a timed lock is released by the expiry sweep, not before its time
            LockResult timed = locks.lock(LockRequest.NAMED_LOCK_TYPE, first.getId(), LockService.LOCK_TYPE.EXCLUSIVE, owner,
                    LockingConstants.LOCK_REASON.EDIT, 2000L);
            assertTrue(timed.granted() && locks.isLocked(timed.getType(), timed.getId()));
            waitFor(() -> locks.isLocked(timed.getType(), timed.getId()) ? null : timed, 20);
            return null;
        });
    }

    @Test
    void monthlyScheduleRunsEveryNthMonth() {
        Schedule schedule = new Schedule().setType(ScheduleConstants.ScheduleType.MONTHLY).setStartTime(Time.valueOf("02:00:00"))
                .setTimezone("UTC").setDayOfMonth(1).setMonth(2);
        assertEquals(new DateTime(2027, 5, 1, 2, 0, DateTimeZone.UTC), schedule.getNextRun(new DateTime(2027, 3, 1, 2, 0, DateTimeZone.UTC)));
    }

    @Test
    void cleanupTaskRemovesObsoleteObjectsAndCountsFailures() throws Exception {
        VolatileObjectService volatiles = ProgramInside.bean(VolatileObjectService.class);
        GenericResolver gr = ProgramInside.bean(GenericResolver.class);
        String suffix = "-85-" + System.nanoTime();
        Long snapshot = ProgramInside.system(() -> volatiles.create(request(NutanixConstants.TYPE.NUTANIX_SNAPSHOT, "snap" + suffix)));
        // a disk is no type the Nutanix integration removes
        Long disk = ProgramInside.system(() -> volatiles.create(request(NutanixConstants.TYPE.NUTANIX_DISK, "disk" + suffix)));

        runNow(Lang.get("services.volatile.task"));
        VolatileObject kept = waitFor(() -> ProgramInside.system(() -> {
            VolatileObject[] vo = new VolatileObject[2];
            gr.read(() -> {
                vo[0] = gr.get(VolatileObject.class, snapshot);
                vo[1] = gr.get(VolatileObject.class, disk);
            });
            return vo[0] == null && vo[1] != null && vo[1].getFirstFailure() != null ? vo[1] : null;
        }), 30);
        assertEquals(1, kept.getFailureCount());
        assertEquals(VolatileObject.STATE.OBSOLETE, kept.getState());

        // the alternative processing drops an object that failed more often than its retry count allows
        SettingsService settings = ProgramInside.context().getBean("SettingsService", SettingsService.class);
        ProgramInside.system(() -> {
            settings.setValues("system.volatile.object.processing.type", "ALTERNATIVE", "system.volatile.object.retry.count", "0",
                    "system.volatile.object.retry.interval", "1", "system.volatile.object.exponential.retry.interval.factor", "1");
            return null;
        });
        try {
            runNow(Lang.get("services.volatile.task"));
            waitFor(() -> ProgramInside.system(() -> {
                boolean[] gone = new boolean[1];
                gr.read(() -> gone[0] = gr.get(VolatileObject.class, disk) == null);
                return gone[0] ? disk : null;
            }), 30);
        } finally {
            ProgramInside.system(() -> {
                settings.setValue("system.volatile.object.processing.type", "DEFAULT");
                return null;
            });
        }
    }

    private static ReportObjectCreatedRequest request(NutanixConstants.TYPE type, String id) {
        return new ReportObjectCreatedRequest().setHvType(CommonConstants.HvType.NUTANIX).setIntegrationObjectType("GENERIC")
                .setObjectType(type).setObjectIdentifier(id).setParentType(NutanixConstants.TYPE.NUTANIX_VM)
                .setParentIdentifier("vm-uuid-gone-" + id).setObsoleteImmediately(true);
    }

    /**
     * Makes the master tenant's scheduled task of that name due now, as when its time comes, and waits until the
     * scheduler has handed it to the task pool (a run skipped because the task still runs is retried); gives the
     * task's schedule state after that run.
     */
    public static ScheduleMetadata runNow(String taskName) throws Exception {
        long[] before = new long[] {-1};
        return waitFor(() -> {
            synchronized (AbstractScheduleService.LOCK) {
                ScheduleMetadata m = metadata(taskName);
                assertNotNull(m, "no scheduled task " + taskName);
                if (before[0] < 0) {
                    before[0] = m.getRunCount();
                }
                if (m.getRunCount() > before[0]) {
                    return m;
                }
                m.setNextRun(DateTime.now());
                return null;
            }
        }, 60);
    }

    private static ScheduleMetadata metadata(String taskName) throws Exception {
        ScheduleServiceImpl schedules = ProgramInside.bean(ScheduleServiceImpl.class);
        return ProgramInside.system(() -> {
            synchronized (AbstractScheduleService.LOCK) {
                return schedules.getScheduleHolder().getUuidToSchedule().values().stream()
                        .filter(m -> taskName.equals(m.getSchedule().getName())).findFirst().orElse(null);
            }
        });
    }

    /** Polls until the check gives a value, failing after the timeout (seconds). */
    public static <T> T waitFor(ProgramInside.Work<T> check, int seconds) throws Exception {
        for (long end = System.currentTimeMillis() + seconds * 1000L; ; Thread.sleep(300)) {
            T value = check.run();
            if (value != null) {
                return value;
            }
            assertTrue(System.currentTimeMillis() < end, "timed out");
        }
    }
}
