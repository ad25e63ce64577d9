/*
 * Turns on the data consistency check for those objects of a backup or replication job that
 * qualify, then dismisses the job's check-required alarms. `run` rejects other job types and takes
 * an exclusive edit lock on the job. It then collects qualifying objects in a read transaction
 * through `isDataConsistencyCheckRequired` and sets their flag in a separate write transaction. An
 * object qualifies when it has custom state, its source VM is on Windows, and its target holds a
 * savepoint created before the product update date. Every failure is wrapped in
 * `JobServiceException`, and the lock is released in `finally` on every exit.
 */
package com.company.product.services.job.management.core.operations;

import com.company.product.api.services.job.management.dto.EnableDataConsistencyCheckResponseDto;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.core.EventService;
import com.company.product.services.hypervisor.interfaces.HasSavepoints;
import com.company.product.services.hypervisor.interfaces.VirtualMachine;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.job.management.core.JobServiceException;
import com.company.product.services.job.management.core.events.JobDataConsistencyCheckRequiredAlarm;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobObject;
import com.company.product.services.savepoint.core.model.Savepoint;
import com.company.product.services.util.lock.LockUtils;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockRequest;
import com.company.product.services.util.lock.model.LockResult;
import com.company.product.services.util.logging.Options;
import com.company.product.services.util.version.VersionService;
import com.company.product.utils.CollectionUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class EnableDataConsistencyCheckOperation extends AbstractJobManagementOperation {
    @Autowired
    private EventService eventService;

    /**
     * Job types that can have the check enabled; any other type makes `run` throw
     * `FeatureNotSupportedException`, which the catch wraps into `JobServiceException`.
     */
    private static final Set<Job.TYPE> SUPPORTED_TYPES = CollectionUtils.set(
        Job.TYPE.BACKUP,
        Job.TYPE.REPLICATION
    );
    
    /**
     * Returns `CANNOT_LOCK` when the job is held by another activity and `OK` otherwise, including
     * when no object needs the check.
     */
    public EnableDataConsistencyCheckResponseDto run(final Job job) throws JobServiceException {
        // Declared outside `try` so `finally` can release it; it is still null if the type check
        // throws before locking.
        LockResult lock = null;
        try {
            alerter.l7info(
                Options.prefixedBy(job), 
                "services.job.data.consistency.check.started", 
                new Object[]{}
            );
            if (!SUPPORTED_TYPES.contains(job.getType())) {
                throw new FeatureNotSupportedException();
            }
            // The exclusive `EDIT` lock spans both the read and the write transaction below, so
            // the job is held by this operation between collecting objects and flagging them.
            lock = lockService.lock(LockRequest.exclusive(job, DEFAULT_LOCK_OWNER, true, LockingConstants.LOCK_REASON.EDIT));
            if (lock.notGranted()) {
                // The log names the activity that holds the job, taken from the refused lock
                // result.
                alerter.l7info(
                    Options.prefixedBy(job),
                    "services.job.data.consistency.check.cannot.lock",
                    new Object[] { LockUtils.getBlockingActivity(lock, gr) }
                );
                return new EnableDataConsistencyCheckResponseDto(EnableDataConsistencyCheckResponseDto.RESULT.CANNOT_LOCK);
            }

            // Filled from inside the read lambda, so the list reference must stay effectively
            // final.
            List<JobObject> dataConsistencyCheckRequiredJobObjects = new ArrayList<>();
            gr.read(() -> {
                Job localJob = gr.reattach(job);
                for (JobObject jobObject : localJob.getObjects()) {
                    if (isDataConsistencyCheckRequired(jobObject)) {
                        dataConsistencyCheckRequiredJobObjects.add(jobObject);
                    }
                }
            });
            // Source vids are joined with commas, so two qualifying objects produce their two vids
            // separated by one comma; with none the argument is an empty string.
            alerter.l7info(
                Options.prefixedBy(job),
                "services.job.data.consistency.check.objects",
                new Object[]{
                    dataConsistencyCheckRequiredJobObjects
                        .stream()
                        .map(JobObject::getSourceVid)
                        .collect(Collectors.joining(","))
                }
            );
            // Nothing qualifies: returns `OK` without writing and without touching alarms.
            if (dataConsistencyCheckRequiredJobObjects.isEmpty()) {
                return new EnableDataConsistencyCheckResponseDto(EnableDataConsistencyCheckResponseDto.RESULT.OK);
            }
            gr.write(() -> {
                for (JobObject jobObject : dataConsistencyCheckRequiredJobObjects) {
                    // Objects gathered in the earlier read transaction are reattached to the write
                    // session before being changed and saved.
                    JobObject localJobObject = gr.reattach(jobObject);
                    localJobObject.setDataConsistencyCheckEnabled(true);
                    gr.save(localJobObject);
                }
            });
            // Alarms are dismissed only after the flags are saved; if the write throws, the alarms
            // stay.
            eventService.dismissAlarmsWithName(job, JobDataConsistencyCheckRequiredAlarm.class);
            alerter.l7info(
                Options.prefixedBy(job),
                "services.job.data.consistency.check.finished",
                new Object[]{}
            );
            return new EnableDataConsistencyCheckResponseDto(EnableDataConsistencyCheckResponseDto.RESULT.OK);
        } catch (Throwable t) {
            throw new JobServiceException(t);
        } finally {
            lockService.unlock(lock);
        }
    }

    /**
     * True only when all three checks pass. For example, custom state set, a Windows source VM,
     * and a target with one savepoint before the update date gives true; the same object on a
     * non-Windows VM gives false whatever its savepoints.
     */
    public boolean isDataConsistencyCheckRequired(JobObject jobObject) {
        if (jobObject.getCustomState() != null) {
            VirtualMachine vm = InventoryUtils.getExisting(gr, jobObject.getSourceVid());
            boolean isValidOsType = vm.isWindowsPlatform();
            if (!isValidOsType) {
                return false;
            }
            boolean hasSavepointBeforeProductUpdate = false;
            Identifiable target = InventoryUtils.get(gr, jobObject.getTargetVid());
            // A target that is null or doesn't implement `HasSavepoints` leaves the result false.
            if (target instanceof HasSavepoints spObject) {
                for (Savepoint savepoint : spObject.getSavepoints()) {
                    // The loop stops at the first savepoint older than the product update date,
                    // since one is enough.
                    if (savepoint.getCreated().isBefore(VersionService.getProductUpdatedDate())) {
                        hasSavepointBeforeProductUpdate = true;
                        break;
                    }
                }
            }
            return hasSavepointBeforeProductUpdate;
        }
        return false;
    }
}
