package com.company.product.services.job.run.processing.action.jobObject.dataCopy;

import com.company.product.api.plugin.features.job.call.ExecuteJobRequest;
import com.company.product.constants.ResourceConstants;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.model.HasTypeId;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.job.jobExecution.model.JobExecution;
import com.company.product.services.job.management.core.JobObjectService;
import com.company.product.services.job.management.core.JobObjectServiceException;
import com.company.product.services.job.management.core.JobService;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobObject;
import com.company.product.services.job.management.core.model.JobObjectRuntimeInfo;
import com.company.product.services.job.run.jobRunner.JobObjectRunContext;
import com.company.product.services.job.run.jobRunner.JobRunContext;
import com.company.product.services.job.run.jobRunner.exception.JobRunnerException;
import com.company.product.services.job.run.jobRunner.reporting.JobObjectRunListener;
import com.company.product.services.job.run.processing.action.job.createExecutionSteps.SourceObjectInfo;
import com.company.product.services.job.run.processing.action.job.plugin.HypervisorPluginHolder;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.call.RunDataCopyRequest;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.call.RunDataCopyResponse;
import com.company.product.services.job.run.processing.call.RunJobObjectActionRequest;
import com.company.product.services.job.run.processing.call.RunJobObjectActionResponse;
import com.company.product.services.job.run.processing.strategy.jobObject.SupportsCleanupJoRun;
import com.company.product.services.savepoint.core.SavepointService;
import com.company.product.utils.CollectionUtils;

import java.util.Set;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * The data copy of a flash boot: the plugin boots a savepoint of the job object's backup straight from its repository
 * as a machine of the target host, or discards a machine booted that way. The strategy sets the action before any run:
 * FLASH_BOOT boots in the main run and closes the plugin job in the post run, DISCARD discards the booted machine in
 * the main run, FLASH_BOOT_WITH_DISCARD boots in the main run (for the verification) and discards in the cleanup after
 * it. Subclasses prepare the hypervisor's plugin job and record the booted or discarded machine.
 */
public abstract class AbstractFlashBootDataCopy extends AbstractDataCopy implements SupportsCleanupJoRun {

    public enum ACTION {
        FLASH_BOOT,
        DISCARD,
        FLASH_BOOT_WITH_DISCARD
    }

    private static final Set<Job.TYPE> SUPPORTED_JOB_TYPE = CollectionUtils.set(Job.TYPE.FLASH_BOOT);
    private static final Set<HasTypeId> SUPPORTED_JO_TYPE = CollectionUtils.set(ResourceConstants.TYPE.BACKUP_OBJECT);

    @Autowired
    protected SavepointService savepointService;

    @Autowired
    protected JobService jobService;

    @Autowired
    protected JobObjectService jobObjectService;

    private ACTION action;

    /**
     * Must be set before any run, cleanup or post-run call.
     */
    public void setAction(ACTION action) {
        this.action = action;
    }

    @Override
    public RunJobObjectActionResponse run(final RunJobObjectActionRequest request) {
        switch (action) {
            case FLASH_BOOT:
            case FLASH_BOOT_WITH_DISCARD:
                return runFlashBootExecute(request, false);
            case DISCARD:
                return runFlashBootExecute(request, true);
            default:
                throw new FeatureNotSupportedException();
        }
    }

    /**
     * Only FLASH_BOOT_WITH_DISCARD discards here; the boot's plugin job is closed before the
     * discard and the discard's after it, close errors are only reported.
     */
    @Override
    public RunJobObjectActionResponse runCleanupAfterMainRun(final RunJobObjectActionRequest request) {
        if (action != ACTION.FLASH_BOOT_WITH_DISCARD) {
            return RunJobObjectActionResponse.skipped();
        }
        try {
            closeLastPluginCall(request.getContext().getSourceObject());
        } catch (Exception e) {
            alerter.error(e);
        }
        RunJobObjectActionResponse response = runFlashBootExecute(request, true);
        try {
            closeLastPluginCall(request.getContext().getSourceObject());
        } catch (Exception e) {
            alerter.error(e);
        }
        return response;
    }

    /**
     * FLASH_BOOT_WITH_DISCARD has no post-run step.
     */
    @Override
    public RunJobObjectActionResponse postRun(RunJobObjectActionRequest request) {
        if (action == ACTION.FLASH_BOOT_WITH_DISCARD) {
            throw new FeatureNotSupportedException();
        }
        return super.postRun(request);
    }

    private RunJobObjectActionResponse runFlashBootExecute(final RunJobObjectActionRequest request, final boolean discard) {
        try {
            final JobRunContext jobRunContext = request.getParentContext();
            final JobObjectRunContext jobObjectRunContext = request.getContext();
            assertSupportedJob(jobObjectRunContext.getJob(), SUPPORTED_JOB_TYPE);

            final JobObject jobObject = gr.reattach(jobObjectRunContext.getSourceObject());
            assertSupportedSourceType(jobObject, SUPPORTED_JO_TYPE);

            // A discard of an object that booted nothing has nothing to do.
            if (discard && jobObject.getTargetVid() == null && !isBootedVm(jobObject)) {
                return RunJobObjectActionResponse.skipped();
            }

            final JobExecution jobExecution = gr.get(JobExecution.class, jobRunContext.getJobExecutionId());
            final DateTime executionStartTime = jobRunContext.getJobRunStatistics().getJobStarted();
            final HypervisorPluginHolder holder = jobRunContext.getActionState(HypervisorPluginHolder.class);
            final SourceObjectInfo srcInfo = jobObjectRunContext.getSrcInfo();
            final BackupObject sourceItem = InventoryUtils.getExisting(gr, jobObject.getSourceVid());

            ExecuteJobRequest pluginJobRequest = gr.readAndReturn(new ExecuteAndReturnClosure() {
                @Override
                @SuppressWarnings("unchecked")
                public <T> T execute() throws Exception {
                    return (T) preparePluginCall(jobObject, jobExecution, executionStartTime,
                            request.getJobObjectRunListener(), discard);
                }
            });

            jobObjectService.updateJobObjectRuntimeStatus(jobObject,
                    discard ? JobObjectRuntimeInfo.STATUS.DISCARDING : JobObjectRuntimeInfo.STATUS.STARTING);

            RunDataCopyRequest runDataCopyRequest = new RunDataCopyRequest()
                    .setSrcInfo(srcInfo)
                    .setPluginRequest(pluginJobRequest)
                    .setPluginJobService(holder.getJobService(sourceItem.getHvType()))
                    .setContext(jobObjectRunContext);
            RunDataCopyResponse runDataCopyResponse = runDataCopyCall(runDataCopyRequest);
            RunJobObjectActionResponse response = createResponse(runDataCopyResponse);
            if (response.isOk() || response.isStopped()) {
                if (discard) {
                    analyzeDiscardedObject(runDataCopyResponse, jobObject);
                } else {
                    analyzeBootedObject(runDataCopyResponse, jobObject, srcInfo, response.isStopped());
                }
            } else if (discard && jobObject.getTargetVid() == null) {
                // keeps DISCARDING, so a later discard tries again
                jobObjectService.updateJobObjectRuntimeStatus(jobObject, JobObjectRuntimeInfo.STATUS.DISCARDING);
            } else {
                jobObjectService.updateJobObjectRuntimeStatus(jobObject, JobObjectRuntimeInfo.STATUS.FAILED);
            }
            return response;
        } catch (Throwable t) {
            alerter.error(t);
            return RunJobObjectActionResponse.failed(t).setCanRetry(false);
        }
    }

    /**
     * The plugin job that boots (or, with discard, destroys) the job object's machine; called in a read session.
     */
    protected abstract ExecuteJobRequest preparePluginCall(JobObject jobObject, JobExecution jobExecution, DateTime startTime,
            JobObjectRunListener jobObjectRunListener, boolean discard) throws Exception;

    /**
     * Records the machine the plugin booted as the object's target.
     */
    protected abstract void analyzeBootedObject(RunDataCopyResponse runDataCopyResponse, JobObject jobObject, SourceObjectInfo srcInfo,
            boolean wasStopped) throws JobRunnerException, JobObjectServiceException;

    /**
     * Records the discard of the booted machine.
     */
    protected abstract void analyzeDiscardedObject(RunDataCopyResponse runDataCopyResponse, JobObject jobObject)
            throws JobObjectServiceException;

    /**
     * RUNNING_VM and DISCARDING both mean a booted machine may still exist.
     */
    private boolean isBootedVm(JobObject jobObject) {
        JobObjectRuntimeInfo runtimeInfo = jobObject.getJobObjectRuntimeInfo();
        if (runtimeInfo == null) {
            return false;
        }
        return runtimeInfo.getStatus() == JobObjectRuntimeInfo.STATUS.RUNNING_VM
                || runtimeInfo.getStatus() == JobObjectRuntimeInfo.STATUS.DISCARDING;
    }

    @Override
    public int getRunWeight(JobObjectRunContext jobObjectRunContext) {
        return 100;
    }

    @Override
    public int getPostRunWeight(JobObjectRunContext jobObjectRunContext) {
        return 2;
    }

    @Override
    public int getCleanupRunWeight(JobObjectRunContext jobObjectRunContext) {
        return 2;
    }
}
