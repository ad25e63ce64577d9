package com.company.product.services.job.run.processing.action.jobObject;

import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.hypervisor.core.HypervisorDiscoveryService;
import com.company.product.services.hypervisor.core.call.DoVmSnapshotActionRequest;
import com.company.product.services.hypervisor.interfaces.HasSavepoints;
import com.company.product.services.hypervisor.interfaces.VirtualMachine;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.job.management.core.model.JobObject;
import com.company.product.services.job.management.core.model.JobOptions;
import com.company.product.services.job.management.core.scheduling.JobScheduleConstants;
import com.company.product.services.job.run.jobRunner.JobObjectRunContext;
import com.company.product.services.job.run.jobRunner.JobRunContext;
import com.company.product.services.job.run.processing.call.RunJobObjectActionRequest;
import com.company.product.services.job.run.processing.call.RunJobObjectActionResponse;
import com.company.product.services.job.run.processing.strategy.jobObject.AbstractJobObjectAction;
import com.company.product.services.job.run.processing.strategy.jobObject.SupportsMainJoRun;
import com.company.product.services.savepoint.core.SavepointRetentionMigrateService;
import com.company.product.services.savepoint.core.call.CalculateExpiredDateRequest;
import com.company.product.services.savepoint.core.model.Savepoint;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.ValidationUtils;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Applies the job's recovery point retention to the target of the job object (the backup object
 * a backup wrote, the replica a replication wrote) once its data copy made a new recovery point.
 * "Keep forever" keeps everything; "keep N" keeps the N newest recovery points; the ruleset keeps
 * the recovery points its daily, weekly, monthly and yearly rules choose, each until the date
 * its rule gives. The newest recovery point and the ones kept forever or protected by their own
 * policy are never taken; a run whose schedule keeps its recovery point for a time of its own
 * protects the newest recovery point until then. A backup object's dropped recovery points expire now and the expired
 * savepoint removal deletes them; a replica's are removed at once (they are its snapshots).
 */
@Component(ApplySavepointPolicyToTargetObject.BEAN_NAME)
@Scope("prototype")
public class ApplySavepointPolicyToTargetObject extends AbstractJobObjectAction implements SupportsMainJoRun {

    public static final String BEAN_NAME = "ApplySavepointPolicyToTargetObject";

    @Autowired
    private SavepointRetentionMigrateService savepointRetentionMigrateService;

    @Autowired
    private HypervisorDiscoveryService hypervisorDiscoveryService;

    @Override
    public RunJobObjectActionResponse run(RunJobObjectActionRequest request) {
        try {
            JobObjectRunContext context = request.getContext();
            JobOptions options = context.getJob().getJobOptions();
            if (options == null || options.getSavepointRetentionMode() == JobOptions.SAVEPOINT_RETENTION_MODE.FOREVER) {
                return RunJobObjectActionResponse.skipped();
            }
            String targetVid = getTargetVid(context);
            if (!ValidationUtils.isValidVid(targetVid)) {
                return RunJobObjectActionResponse.skipped();
            }
            Object target = InventoryUtils.get(gr, targetVid);
            if (target == null) {
                return RunJobObjectActionResponse.skipped();
            }
            List<Savepoint> dropped = applyPolicy(target, options, context.getParentContext());
            if (target instanceof VirtualMachine vm) {
                removeReplicaSavepoints(vm, dropped);
            }
            return RunJobObjectActionResponse.succeeded();
        } catch (Throwable t) {
            alerter.error(t);
            return RunJobObjectActionResponse.failed(t).setCanRetry(true);
        }
    }

    /**
     * The target the data copy recorded, else the job object's target (a site recovery item's is
     * the target of its replication job object).
     */
    protected String getTargetVid(JobObjectRunContext context) {
        if (context.getBackupTargetVid() != null) {
            return context.getBackupTargetVid();
        }
        JobObject replicationJobObject = context.getReplicationJobObject();
        if (replicationJobObject != null) {
            return gr.reattach(replicationJobObject).getTargetVid();
        }
        return context.getSourceObject().getTargetVid();
    }

    /**
     * Sets the expiration of the target's recovery points the policy governs and returns those it
     * drops.
     */
    private List<Savepoint> applyPolicy(Object target, JobOptions options, JobRunContext jobRunContext) throws Exception {
        return gr.writeAndReturn(new ExecuteAndReturnClosure() {
            @Override
            @SuppressWarnings("unchecked")
            public <T> T execute() throws Exception {
                List<Savepoint> all = new ArrayList<>(getSavepoints(gr.reattach(target)));
                all.sort(Comparator.comparing(Savepoint::getCreated).reversed());
                boolean scheduleKeepsNewest = !all.isEmpty() && jobRunContext != null && jobRunContext.hasCustomRetentionSetting();
                if (scheduleKeepsNewest) {
                    // the schedule of this run keeps its recovery point for a time of its own, outside the job's count
                    Savepoint newest = all.get(0);
                    newest.setProtectedPolicy(Savepoint.PROTECTED_POLICY.PROTECT_UNTIL)
                            .setExpirationDate(keepUntil(newest.getCreated(), jobRunContext.getCustomKeepSavepointType(),
                                    jobRunContext.getCustomKeepSavepointCount()));
                    gr.save(newest);
                }
                List<Savepoint> governed = new ArrayList<>();
                for (int i = 1; i < all.size(); i++) {
                    // The newest recovery point (index 0) is always kept.
                    Savepoint sp = all.get(i);
                    if (sp.getProtectedPolicy() == null || sp.getProtectedPolicy() == Savepoint.PROTECTED_POLICY.USE_JOB_RETENTION) {
                        governed.add(sp);
                    }
                }
                DateTime now = DatetimeUtils.getCurrentDatetime();
                List<Savepoint> dropped = new ArrayList<>();
                if (isExact(options)) {
                    int keep = options.getMaxSavepointCount() == null ? Integer.MAX_VALUE
                            : Math.max(options.getMaxSavepointCount() - (scheduleKeepsNewest ? 0 : 1), 0);
                    for (int i = keep; i < governed.size(); i++) {
                        dropped.add(governed.get(i));
                    }
                } else {
                    Map<DateTime, Savepoint> byCreated = new TreeMap<>();
                    for (Savepoint sp : all) {
                        byCreated.put(sp.getCreated(), sp);
                    }
                    Map<DateTime, DateTime> expiredMap = savepointRetentionMigrateService.calculateExpirationDate(new CalculateExpiredDateRequest()
                            .setSavepointMap(byCreated)
                            .setDays(options.getKeepDayCount())
                            .setWeeks(options.getKeepWeekCount())
                            .setMonths(options.getKeepMonthCount())
                            .setYears(options.getKeepYearCount())).getExpiredMap();
                    for (Savepoint sp : governed) {
                        DateTime expiration = expiredMap.get(sp.getCreated());
                        if (expiration == null || !expiration.isAfter(now)) {
                            dropped.add(sp);
                        } else {
                            sp.setExpirationDate(expiration);
                            gr.save(sp);
                        }
                    }
                }
                // each new point stays immutable for the days the job keeps points immutable from its creation (as the tape
                // copy keeps the points it writes), on a repository that supports object lock, whichever rule keeps the points
                if (!all.isEmpty() && options.getKeepImmutableCount() != null && options.getKeepImmutableCount() > 0
                        && gr.reattach(target) instanceof BackupObject bo && bo.getRepository().isImmutableObjectLockSupported()) {
                    all.get(0).setImmutableExpired(all.get(0).getCreated().plusDays(options.getKeepImmutableCount()));
                    gr.save(all.get(0));
                }
                for (Savepoint sp : dropped) {
                    sp.setExpirationDate(now);
                    gr.save(sp);
                }
                return (T) dropped;
            }
        });
    }

    private static DateTime keepUntil(DateTime created, JobScheduleConstants.CustomKeepSavepointType type, int count) {
        return switch (type) {
            case DAYS -> created.plusDays(count);
            case WEEKS -> created.plusWeeks(count);
            case MONTHS -> created.plusMonths(count);
            case YEARS -> created.plusYears(count);
        };
    }

    private static boolean isExact(JobOptions options) {
        if (options.getSavepointRetentionMode() != null) {
            return options.getSavepointRetentionMode() == JobOptions.SAVEPOINT_RETENTION_MODE.EXACT;
        }
        return options.getKeepDayCount() == null && options.getKeepWeekCount() == null
                && options.getKeepMonthCount() == null && options.getKeepYearCount() == null;
    }

    private static List<Savepoint> getSavepoints(Object target) {
        if (target instanceof BackupObject bo) {
            return bo.getSavepoints();
        }
        if (target instanceof HasSavepoints holder) {
            return holder.getSavepoints();
        }
        return new ArrayList<>();
    }

    /**
     * A replica's recovery points are its snapshots: the dropped ones are removed from the VM and
     * from the inventory.
     */
    private void removeReplicaSavepoints(VirtualMachine vm, List<Savepoint> dropped) throws Exception {
        for (Savepoint sp : dropped) {
            String snapshotId = sp.getInternalSavepointIdentifier() != null ? sp.getInternalSavepointIdentifier() : sp.getUuid();
            hypervisorDiscoveryService.doVmSnapshotAction(new DoVmSnapshotActionRequest()
                    .setVirtualMachine(vm).setAction(DoVmSnapshotActionRequest.ACTION.REMOVE).setSnapshotId(snapshotId));
            gr.write(() -> gr.remove(gr.reattach(sp)));
        }
    }
}
