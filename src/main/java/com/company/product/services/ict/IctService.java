/*
 * Runs integrity checks on jobs, single jobs, monitorings and source objects by resolving the
 * hypervisor-specific IctServiceIntegration and delegating the work to it. A REASON picks which
 * job types are affected, and the matching jobs are loaded and checked one at a time, with some
 * replication jobs skipped. Batch, per-job and monitoring runs share one ReentrantLock obtained
 * from tenantLocks and use tryLock, so a run that finds the lock held returns at once and does
 * nothing. Failures are wrapped in IctServiceException, and errors raised inside queued tasks or
 * single job runs are sent to the alerter instead.
 */
package com.company.product.services.ict;

import com.company.product.constants.CommonConstants;
import com.company.product.constants.ResourceConstants;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.i18n.Lang;
import com.company.product.services.ict.call.RunIctOnAllJobsRequest;
import com.company.product.services.ict.call.RunIctOnJobRequest;
import com.company.product.services.ict.call.RunIctOnMonitoringRequest;
import com.company.product.services.ict.call.RunIctOnSourceObjectRequest;
import com.company.product.services.ict.call.RunIctOnSourceObjectResponse;
import com.company.product.services.ict.integration.IctServiceIntegration;
import com.company.product.services.ict.utility.IctOperationUtilityService;
import com.company.product.services.integration.IntegrationHolder;
import com.company.product.services.integration.IntegrationLocatorService;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.inventory.core.type.TypeInfo;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobObject;
import com.company.product.services.multitenancy.util.TenantLocal;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.logging.Options;
import com.company.product.services.util.task.TaskExecutorService;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

@Service
public class IctService {
    @Autowired
    private IntegrationLocatorService integrationLocatorService;

    @Autowired
    private GenericResolver gr;

    @Autowired
    @Qualifier("AlerterIct")
    private Alerter alerter;

    @Autowired
    private TaskExecutorService taskExecutorService;

    @Autowired
    private IctOperationUtilityService ictOperationUtilityService;

    /**
     * Events that can trigger a check; getAffectedJobTypes maps every constant here to a list of
     * job types, and canSkipIct handles AFTER_BACKUP_JOB_RUN specially.
     */
    public enum REASON {
        AFTER_HYPERVISOR_DISCOVERY,
        AFTER_REPOSITORY_DISCOVERY,
        AFTER_JOB_GROUP_CHANGE,
        JOB_RUN,
        AFTER_REPLICATION_JOB_RUN,
        AFTER_BACKUP_JOB_RUN,
        AFTER_FILE_LEVEL_BACKUP_JOB_RUN,
        AFTER_BACKUP_COPY_JOB_RUN,
        AFTER_REPLICA_FAILOVER_JOB_RUN,
        AFTER_SITE_RECOVERY_RUN,
        AFTER_REPLICA_FAILBACK_JOB_RUN,
        AFTER_CREATED_BACKUP_OBJECT,
        AFTER_BACKUP_OBJECT_SAVEPOINT_REMOVE
    }

    /**
     * Holds the lock shared by the batch, per-job and monitoring runs; initialValue creates a
     * fresh ReentrantLock the first time get() has no value yet.
     */
    private final TenantLocal<ReentrantLock> tenantLocks = new TenantLocal<ReentrantLock>() {
        @Override
        protected ReentrantLock initialValue() {
            return new ReentrantLock();
        }
    };

    public void runIctOnAllJobs(RunIctOnAllJobsRequest request) throws IctServiceException {
        // Asynchronous requests return to the caller at once, so IctServiceException can only be
        // logged inside the task; synchronous ones let it propagate.
        if (request.isAsync()) {
            // The task name is a localized message with the reason filled in.
            String name = Lang.get("services.ict.all.job.task", request.getReason());
            taskExecutorService.queue(name, BasicAccountInfo.createSystem(), (taskInfoReference) -> {
                try {
                    doRunIctOnAllJobs(request);

                } catch (IctServiceException e) {
                    alerter.error(e);
                }
            });

        } else {
            doRunIctOnAllJobs(request);
        }
    }


    private void runIctOnJob(RunIctOnJobRequest request) throws IctServiceException {
        // Same split as runIctOnAllJobs: the queued task logs failures, while the inline path
        // throws them to the caller.
        if (request.isAsync()) {
            String name = Lang.get("services.ict.job.task", request.getReason());
            taskExecutorService.queue(name, BasicAccountInfo.createSystem(), (taskInfoReference) -> {
                try {
                    doRunIctOnJob(request);

                } catch (IctServiceException e) {
                    alerter.error(e);
                }
            });

        } else {
            doRunIctOnJob(request);
        }
    }

    /**
     * Validates a single source object without taking the tenant lock, so it can run alongside a
     * batch.
     */
    public RunIctOnSourceObjectResponse runIctOnSourceObject(RunIctOnSourceObjectRequest request) throws IctServiceException {
        try {
            alerter.l7info(this.ictOperationUtilityService.createLogPrefixOptions(request.getSourceObjectParent()), "services.ict.so.start",
                    request.getReason(), request.isIgnoreParentEntityStateDuringIct());

            // The integration is chosen by the hypervisor type of the object's parent, not of the
            // object itself.
            CommonConstants.HvType hvType = this.ictOperationUtilityService.getHvType(request.getSourceObjectParent());

            IntegrationHolder<IctServiceIntegration> integrations = integrationLocatorService.getIntegrations(IctServiceIntegration.class);
            IctServiceIntegration stragegy = integrations.get(hvType);

            // A null integration becomes FeatureNotSupportedException, which the catch below wraps
            // like any other Throwable.
            if (stragegy == null) {
                throw new FeatureNotSupportedException("Unknown source type");
            }

            return stragegy.validateSourceObject(request);

        } catch (Throwable t) {
            throw new IctServiceException(t);
        }
    }

    private void doRunIctOnAllJobs(RunIctOnAllJobsRequest request) throws IctServiceException {
        ReentrantLock lock = tenantLocks.get();
        // tryLock does not wait: a second request arriving while the lock is held is dropped, not
        // queued, and the caller sees a normal return.
        if (!lock.tryLock()) {
            return; // the operation is carried out by another thread
        }

        try {
            // The list is a fresh ArrayList, so it can be changed below without affecting later
            // calls.
            List<Job.TYPE> affectedJobTypes = getAffectedJobTypes(request);
            Object[] bcjFilter = null;

            Object[] filter;
            // The filter array pairs attribute names with values; an empty hvTypes list means no
            // hypervisor restriction at all.
            List<CommonConstants.HvType> hvTypes = request.getHvTypes();
            if (hvTypes.isEmpty()) {
                filter = new Object[]{"type", affectedJobTypes};
            } else {
                // Backup copy jobs are taken out of the hypervisor-filtered query and fetched by
                // type alone, so every backup copy job is included whatever its hvType. For
                // example, AFTER_FILE_LEVEL_BACKUP_JOB_RUN with one hvType gives a type list of
                // [BACKUP_COPY], which leaves an empty type list for the hypervisor query, while
                // bcjFilter selects all backup copy jobs.
                if (affectedJobTypes.contains(Job.TYPE.BACKUP_COPY)) {
                    affectedJobTypes.remove(Job.TYPE.BACKUP_COPY);
                    bcjFilter = new Object[]{"type", Job.TYPE.BACKUP_COPY};
                }
                filter = new Object[]{"type", affectedJobTypes, "hvType", hvTypes};
            }

            List<Job> jobs = gr.getMultipleByAttribute(Job.class, null, filter);

            if (bcjFilter != null){
                List<Job> bcJobs = gr.getMultipleByAttribute(Job.class, null, bcjFilter);
                if (!bcJobs.isEmpty()) {
                    jobs.addAll(bcJobs);
                }
            }

            // The stop flag is checked before each job, so a stop ends the loop between jobs and
            // the finally block still releases the lock.
            for (Job job : jobs) {
                if (request.isStopped()) {
                    return;
                }

                if (canSkipIct(request.getReason(), job)){
                    continue;
                }

                try {
                    // The stop listener is passed on so the integration handling this job sees the
                    // same stop signal. When the job request is not async, doRunIctOnJob runs on
                    // this thread, and its tryLock succeeds because a ReentrantLock can be taken
                    // again by the thread that already holds it.
                    RunIctOnJobRequest jobRequest = (RunIctOnJobRequest) new RunIctOnJobRequest(job, request.getReason(), false).setStopListener(request.getStopListener());
                    runIctOnJob(jobRequest);

                } catch (Throwable t) {
                    alerter.error(t);
                }
            }

        } catch (Throwable t) {
            throw new IctServiceException(t);

        } finally {
            lock.unlock();
        }
    }

    /**
     * Returns true only for AFTER_BACKUP_JOB_RUN combined with a REPLICATION or
     * REAL_TIME_REPLICATION job whose first job object's source is not a backup object. Every
     * other combination, and a job with no objects, is not skipped.
     */
    private boolean canSkipIct(REASON reason, Job job) throws Exception {
        // A one-element array lets the lambda below set the result, since a lambda cannot assign a
        // local variable.
        final boolean[] skipIct = {false};
        if (REASON.AFTER_BACKUP_JOB_RUN.equals(reason)) {
            if (Job.TYPE.REPLICATION.equals(job.getType()) || Job.TYPE.REAL_TIME_REPLICATION.equals(job.getType())) {
                // replication jobs whose source is not a backup object are skipped
                gr.read(() -> {
                    // The job is reattached and its objects are read inside the lambda given to
                    // gr.read, not from the instance passed in.
                    Job localJob = gr.reattach(job);
                    List<JobObject> jobObjects = localJob.getObjects();
                    if (!CollectionUtils.isEmpty(jobObjects)) {
                        // Only the first job object is inspected; the type of its source is
                        // decided from the source vid alone.
                        JobObject jobObject = jobObjects.get(0);
                        String sourceVid = jobObject.getSourceVid();
                        TypeInfo typeInfo = InventoryTypeService.getTypeInfoFromVid(sourceVid);
                        if (!InventoryUtils.is(typeInfo, ResourceConstants.TYPE.BACKUP_OBJECT)) {
                            skipIct[0] = true;
                        }
                    }
                });
            }
        }
        return skipIct[0];
    }

    private void doRunIctOnJob(RunIctOnJobRequest request) throws IctServiceException {
        ReentrantLock lock = tenantLocks.get();
        if (!lock.tryLock()) {
            return; // the operation is carried out by another thread
        }

        try {
        Job job = request.getJob();

        // Logged with the job as the message prefix before the integration is chosen, so a run
        // with an unsupported hypervisor still leaves a start entry.
        alerter.l7info(Options.prefixedBy(job), "services.ict.job.start", request.getReason());

        IntegrationHolder<IctServiceIntegration> integrations = integrationLocatorService.getIntegrations(IctServiceIntegration.class);
        // The integration is chosen by the job's own hypervisor type. Unlike runIctOnMonitorings,
        // a missing integration here is an error.
        IctServiceIntegration integration = integrations.get(job.getHvType());
        if (integration == null) {
            throw new FeatureNotSupportedException("unknown source hypervisor type: " + job.getHvType());
        }

        integration.runIctOnJob(request);

        } catch (Throwable t) {
            throw new IctServiceException(t);

        } finally {
            lock.unlock();
        }
    }

    private List<Job.TYPE> getAffectedJobTypes(RunIctOnAllJobsRequest request) {
        List<Job.TYPE> affectedJobTypes = new ArrayList<>();
        // A null reason makes the switch throw NullPointerException. Every REASON constant has a
        // case, so default is reached only by a constant added later without one.
        switch (request.getReason()) {
            case JOB_RUN:
            // JOB_RUN and AFTER_BACKUP_OBJECT_SAVEPOINT_REMOVE give the widest list, twelve job
            // types.
            case AFTER_BACKUP_OBJECT_SAVEPOINT_REMOVE: {
                affectedJobTypes.add(Job.TYPE.BACKUP);
                affectedJobTypes.add(Job.TYPE.REPLICATION);
                affectedJobTypes.add(Job.TYPE.BACKUP_COPY);
                affectedJobTypes.add(Job.TYPE.RECOVERY_VMS);
                affectedJobTypes.add(Job.TYPE.FLASH_BOOT);
                affectedJobTypes.add(Job.TYPE.REPLICA_FAILOVER);
                affectedJobTypes.add(Job.TYPE.SITE_RECOVERY);
                affectedJobTypes.add(Job.TYPE.REPLICA_FAILBACK);
                affectedJobTypes.add(Job.TYPE.RECOVERY_ORACLE_DATABASE);
                affectedJobTypes.add(Job.TYPE.REAL_TIME_REPLICATION);
                affectedJobTypes.add(Job.TYPE.REAL_TIME_REPLICA_FAILOVER);
                affectedJobTypes.add(Job.TYPE.FILE_LEVEL);
                break;
            }
            // Gives the same four types as AFTER_REPLICA_FAILBACK_JOB_RUN.
            case AFTER_REPLICATION_JOB_RUN: {
                affectedJobTypes.add(Job.TYPE.REPLICA_FAILOVER);
                affectedJobTypes.add(Job.TYPE.REAL_TIME_REPLICA_FAILOVER);
                affectedJobTypes.add(Job.TYPE.SITE_RECOVERY);
                affectedJobTypes.add(Job.TYPE.REAL_TIME_REPLICATION);
                break;
            }
            case AFTER_BACKUP_JOB_RUN:
            case AFTER_BACKUP_COPY_JOB_RUN:
            case AFTER_CREATED_BACKUP_OBJECT: {
                // With hvTypes empty, REPLICATION is never added for these reasons.
                List<CommonConstants.HvType> hvTypes = request.getHvTypes();
                // for ict from original backup object
                affectedJobTypes.add(Job.TYPE.BACKUP_COPY);
                affectedJobTypes.add(Job.TYPE.RECOVERY_VMS);
                affectedJobTypes.add(Job.TYPE.FLASH_BOOT);
                if (!hvTypes.isEmpty()) {
                    // for ict from replicated backup object
                    IntegrationHolder<IctServiceIntegration> ictIntegrations = integrationLocatorService.getIntegrations(IctServiceIntegration.class);
                    for (CommonConstants.HvType hvType : hvTypes) {
                        // REPLICATION is added once, as soon as any listed hypervisor's
                        // integration supports replication from backup; the break stops at the
                        // first match so the type is not duplicated.
                        if (ictIntegrations.get(hvType).isReplicationFromBackupJobTypeSupported()) {
                            affectedJobTypes.add(Job.TYPE.REPLICATION);

                            break;
                        }
                    }
                }
                break;
            }
            // Only backup copy jobs are affected, which with hvTypes set is the case that fully
            // empties the hypervisor-filtered type list in doRunIctOnAllJobs.
            case AFTER_FILE_LEVEL_BACKUP_JOB_RUN: {
                affectedJobTypes.add(Job.TYPE.BACKUP_COPY);
                break;
            }
            case AFTER_REPLICA_FAILOVER_JOB_RUN: {
                affectedJobTypes.add(Job.TYPE.SITE_RECOVERY);
                affectedJobTypes.add(Job.TYPE.REPLICA_FAILBACK);
                break;
            }
            case AFTER_REPLICA_FAILBACK_JOB_RUN: {
                affectedJobTypes.add(Job.TYPE.REPLICA_FAILOVER);
                affectedJobTypes.add(Job.TYPE.REAL_TIME_REPLICA_FAILOVER);
                affectedJobTypes.add(Job.TYPE.SITE_RECOVERY);
                affectedJobTypes.add(Job.TYPE.REAL_TIME_REPLICATION);
                break;
            }
            case AFTER_HYPERVISOR_DISCOVERY: {
                affectedJobTypes.add(Job.TYPE.BACKUP);
                affectedJobTypes.add(Job.TYPE.REPLICATION);
                affectedJobTypes.add(Job.TYPE.REPLICA_FAILOVER);
                affectedJobTypes.add(Job.TYPE.SITE_RECOVERY);
                affectedJobTypes.add(Job.TYPE.REPLICA_FAILBACK);
                affectedJobTypes.add(Job.TYPE.RECOVERY_ORACLE_DATABASE);
                affectedJobTypes.add(Job.TYPE.REAL_TIME_REPLICATION);
                affectedJobTypes.add(Job.TYPE.REAL_TIME_REPLICA_FAILOVER);
                affectedJobTypes.add(Job.TYPE.FILE_LEVEL);

                break;
            }
            case AFTER_JOB_GROUP_CHANGE: {
                affectedJobTypes.add(Job.TYPE.BACKUP_COPY);
                affectedJobTypes.add(Job.TYPE.RECOVERY_VMS);
                affectedJobTypes.add(Job.TYPE.FLASH_BOOT);
                affectedJobTypes.add(Job.TYPE.REPLICA_FAILOVER);
                affectedJobTypes.add(Job.TYPE.SITE_RECOVERY);
                affectedJobTypes.add(Job.TYPE.REPLICA_FAILBACK);
                break;
            }
            case AFTER_REPOSITORY_DISCOVERY: {
                // Uses the same logic as the backup-run reasons: three base types plus REPLICATION
                // when any listed integration supports it.
                List<CommonConstants.HvType> hvTypes = request.getHvTypes();
                //for ict from original backup object
                affectedJobTypes.add(Job.TYPE.BACKUP_COPY);
                affectedJobTypes.add(Job.TYPE.RECOVERY_VMS);
                affectedJobTypes.add(Job.TYPE.FLASH_BOOT);
                if (!hvTypes.isEmpty()) {
                    // for ict from replicated backup object
                    IntegrationHolder<IctServiceIntegration> ictIntegrations = integrationLocatorService.getIntegrations(IctServiceIntegration.class);
                    for (CommonConstants.HvType hvType : hvTypes) {
                        if (ictIntegrations.get(hvType).isReplicationFromBackupJobTypeSupported()) {
                            affectedJobTypes.add(Job.TYPE.REPLICATION);

                            break;
                        }
                    }
                }
                break;
            }
            case AFTER_SITE_RECOVERY_RUN:
            {
                affectedJobTypes.add(Job.TYPE.SITE_RECOVERY);
                affectedJobTypes.add(Job.TYPE.REPLICA_FAILBACK);
                break;
            }
            default: {
                throw new FeatureNotSupportedException();
            }
        }

        return affectedJobTypes;
    }

    /**
     * Runs synchronously on the caller's thread and shares the tenant lock with the job runs, so
     * it is dropped while a job run holds that lock on another thread.
     */
    public void runIctOnMonitorings(RunIctOnMonitoringRequest request) throws IctServiceException {
        ReentrantLock lock = tenantLocks.get();
        if (!lock.tryLock()) {
            return; // the operation is carried out by another thread
        }

        try {
            IntegrationHolder<IctServiceIntegration> integrations = integrationLocatorService.getIntegrations(IctServiceIntegration.class);
            IctServiceIntegration integration = integrations.get(request.getHvType());

            // A hypervisor type without an integration is silently ignored rather than reported as
            // unsupported.
            if (integration != null) {
                integration.runIctOnMonitoring(request);
            }

        } catch (Throwable t) {
            throw new IctServiceException(t);

        } finally {
            lock.unlock();
        }
    }
}
