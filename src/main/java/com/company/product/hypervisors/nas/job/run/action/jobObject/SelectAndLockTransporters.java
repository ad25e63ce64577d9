/*
 * A job-object action that picks and locks source and target transporters for a NAS backup object
 * through NasTransporterSelectionService. run reads the detection and load states from the job
 * context and reports WAITING. It then makes a fresh selection or, on a later run of the same
 * instance, re-locks the pair chosen before. The chosen ids live in instance fields, and prototype
 * scope gives each bean lookup its own instance with its own ids. The result is stored on the
 * object context; anything thrown becomes a retryable failure, and RUNNING is reported on every
 * exit.
 */
package com.company.product.hypervisors.nas.job.run.action.jobObject;

import com.company.product.hypervisors.nas.job.run.action.transporter.NasTransporterSelectionService;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.executionStep.model.JobExecutionStep;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.jobRunner.JobObjectRunContext;
import com.company.product.services.job.run.jobRunner.JobRunContext;
import com.company.product.services.job.run.jobRunner.exception.JobRunnerException;
import com.company.product.services.job.run.processing.action.job.manageJobTransporterLoad.ManageTransporterLoadState;
import com.company.product.services.job.run.processing.action.jobObject.AbstractSelectAndLockTransporters;
import com.company.product.services.job.run.processing.call.RunJobObjectActionRequest;
import com.company.product.services.job.run.processing.call.RunJobObjectActionResponse;
import com.company.product.services.job.run.processing.service.transporterDetection.AbstractTransporterSelectionService;
import com.company.product.services.job.run.processing.service.transporterDetection.call.SelectAndLockTransportersAgainRequest;
import com.company.product.services.job.run.processing.service.transporterDetection.call.SelectAndLockTransportersRequest;
import com.company.product.services.job.run.processing.service.transporterDetection.call.SelectAndLockTransportersResponse;
import com.company.product.services.job.run.processing.service.transporterDetection.call.TransporterDetectionResponse;
import com.company.product.services.transporter.core.dto.LoadResult;
import com.company.product.utils.CollectionUtils;

import java.util.List;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component(SelectAndLockTransporters.BEAN_NAME)
@Scope("prototype")
public class SelectAndLockTransporters extends AbstractSelectAndLockTransporters {

    /**
     * Used as the Spring component name, so this action can be looked up by name.
     */
    final static public String BEAN_NAME = "NasSelectAndLockTransporters";

    @Autowired
    protected NasTransporterSelectionService nasTransporterSelectionService;

    /**
     * assertSupportedJob is given this set through getSupportedJobTypes, so only backup jobs get
     * past the first check in run.
     */
    private static final Set<Job.TYPE> SUPPORTED_JOB_TYPE = CollectionUtils.set(Job.TYPE.BACKUP);

    /**
     * {@value}
     */
    private static final int DEFAULT_DISK_LOAD = 1;

    /**
     * Set in the finally block, so it becomes true after the first call whether that call
     * succeeded, failed or threw.
     */
    private boolean hasRunOnce = false;
    /**
     * Both ids change only after a successful selection; a failed, stopped or throwing run leaves
     * the previous values in place.
     */
    private Long sourceTransporterId = null;
    private Long targetTransporterId = null;

    @Override
    public RunJobObjectActionResponse run(RunJobObjectActionRequest request) {
        try {
            JobRunContext jobRunContext = request.getParentContext();
            JobObjectRunContext jobObjectRunContext = request.getContext();

            Job job = jobRunContext.getJob();
            assertSupportedJob(job, getSupportedJobTypes());

            TransporterDetectionResponse transporterDetectionResponse = jobRunContext.getActionState(TransporterDetectionResponse.class);

            ManageTransporterLoadState transporterLoadState = jobRunContext.getActionState(ManageTransporterLoadState.class);
            // Unlike the detection response, which may be null and is passed on as is, missing
            // load state aborts the run. The exception is caught below and turned into a retryable
            // failure.
            if (transporterLoadState == null) {
                throw new JobRunnerException(Lang.get("services.jobrunner.jo.action.vm.selecting.transporters.no.state"));
            }
            SourceObject sourceObject = jobObjectRunContext.getSourceObject();

            // Keyed by the source object's vid; the result is null when the load state has no
            // entry for this object.
            LoadResult transporterLoadResult = transporterLoadState.getSourceObjectToLoad().get(InventoryTypeService.toVid(sourceObject));

            boolean lockSourceTransporter = isLockSourceTransporter(job.getType(), sourceObject);

            boolean lockTargetTransporter = isLockTargetTransporter(job.getType(), sourceObject);

            SelectAndLockTransportersResponse tlResult;

            request.getJobObjectRunListener().reportState(JobExecutionStep.STATE.WAITING);

            boolean changeTargetRepo = isChangeTargetRepository(jobObjectRunContext);

            // Example: a second run after a success with the same target repository has hasRunOnce
            // true, both ids set and changeTargetRepo false, so it re-locks the same pair. If the
            // first run failed before selecting, the ids are still null and a fresh selection is
            // made.
            boolean againRequest = hasRunOnce && sourceTransporterId != null && targetTransporterId != null && !changeTargetRepo;

            List<? extends SourceObject> sourceObjects = jobService.getSourceObjects(job);

            String targetStorageVid = getTargetStorageVid(jobObjectRunContext);

            if (againRequest) {
                // Same fields as the fresh request below, plus the stored ids, so the service can
                // lock the previously chosen pair.
                tlResult = getService().selectAndLockTransportersAgain((SelectAndLockTransportersAgainRequest) new SelectAndLockTransportersAgainRequest()
                        .setSourceTransporterId(sourceTransporterId)
                        .setTargetTransporterId(targetTransporterId)
                        .setSrcInfo(jobObjectRunContext.getSrcInfo())
                        .setSourceObject(sourceObject)
                        .setSourceObjects(sourceObjects)
                        .setHvType(job.getHvType())
                        .setLockSourceTransporter(lockSourceTransporter)
                        .setLockTargetTransporter(lockTargetTransporter)
                        .setDiskCount(DEFAULT_DISK_LOAD)
                        .setTransporterDetectionResponse(transporterDetectionResponse)
                        .setTransporterLoadResult(transporterLoadResult)
                        .setJob(job)
                        .setJobType(job.getType())
                        .setActivity(activity)
                        .setTargetStorageVid(targetStorageVid)
                        .setStopListener(getStopListener()));
            } else {
                tlResult = getService().selectAndLockTransporters(new SelectAndLockTransportersRequest()
                        .setSrcInfo(jobObjectRunContext.getSrcInfo())
                        .setSourceObject(sourceObject)
                        .setSourceObjects(sourceObjects)
                        .setHvType(job.getHvType())
                        .setLockSourceTransporter(lockSourceTransporter)
                        .setLockTargetTransporter(lockTargetTransporter)
                        .setDiskCount(DEFAULT_DISK_LOAD)
                        .setTransporterDetectionResponse(transporterDetectionResponse)
                        .setTransporterLoadResult(transporterLoadResult)
                        .setJob(job)
                        .setJobType(job.getType())
                        .setActivity(activity)
                        .setTargetStorageVid(targetStorageVid)
                        .setStopListener(getStopListener()));
            }

            // A stopped result takes precedence over a failed one. Both log the same warning, and
            // only a failure carries the service's canRetry flag.
            if (tlResult.isFailed() || tlResult.isStopped()) {
                alerter.l7warn("services.jobrunner.jo.action.vm.selecting.transporters.ended", tlResult.getResult());
                if (tlResult.isStopped()) {
                    return RunJobObjectActionResponse.stopped();
                } else if (tlResult.isFailed()) {
                    return RunJobObjectActionResponse.failed()
                            .setCanRetry(tlResult.isCanRetry())
                            .setReason(Lang.toKey("services.jobrunner.jo.action.vm.selecting.transporters.reason"));
                }
            }
            // Reached only on success. A null transporter here throws NullPointerException, which
            // the catch block turns into a retryable failure.
            this.sourceTransporterId = tlResult.getSourceTransporter().getId();
            this.targetTransporterId = tlResult.getTargetTransporter().getId();

            // Stores the response as action state on the object context, the same mechanism this
            // method uses to read detection and load state from the job context.
            jobObjectRunContext.addActionState(tlResult);

            // The listener hears about the transporters only on a fresh selection; re-locking the
            // same pair does not report them again.
            if (!againRequest) {
                request.getJobObjectRunListener().reportUsedTransporters(tlResult.getSourceTransporter(), tlResult.getTargetTransporter());
            }
            return RunJobObjectActionResponse.succeeded();
        } catch (Throwable t) {
            alerter.error(t);
            return RunJobObjectActionResponse.failed(t).setCanRetry(true);
        } finally {
            // Runs on every exit path, so RUNNING is reported even when an exception occurs before
            // WAITING was reported.
            hasRunOnce = true;
            request.getJobObjectRunListener().reportState(JobExecutionStep.STATE.RUNNING);
        }
    }

    @Override
    protected Set<Job.TYPE> getSupportedJobTypes() {
        return SUPPORTED_JOB_TYPE;
    }

    @Override
    protected AbstractTransporterSelectionService getService() {
        return nasTransporterSelectionService;
    }

    @Override
    public int getRunWeight(JobObjectRunContext jobObjectRunContext) {
        // A fixed weight of 3, independent of the context passed in.
        return 3;
    }
}
