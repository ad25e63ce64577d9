/*
 * Runs a job action that finds transporters for a job's source objects, either right away or by
 * recording that detection is deferred. run validates the job type and builds the source object
 * list, then asks jobService whether automatic detection is required at job start. If it is, run
 * calls VmwareTransporterSelectionService with a stop listener tied to the run context; otherwise
 * it logs an info message. Both paths add a TransporterDetectionResponse to the context as action
 * state. For replica failback to the original location, each source object's target LU VID is
 * first replaced with the replica VM's original LU VID.
 */
package com.company.product.hypervisors.vmware.job.run.action.job;

import com.company.product.hypervisors.vmware.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.vmware.job.run.action.transporter.VmwareTransporterSelectionService;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.core.progress.DefaultStopListener;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobOptions;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.jobRunner.JobRunContext;
import com.company.product.services.job.run.processing.action.job.AbstractJobAction;
import com.company.product.services.job.run.processing.call.RunJobActionRequest;
import com.company.product.services.job.run.processing.call.RunJobActionResponse;
import com.company.product.services.job.run.processing.service.transporterDetection.call.DetectTransportersRequest;
import com.company.product.services.job.run.processing.service.transporterDetection.call.TransporterDetectionResponse;
import com.company.product.services.job.run.processing.strategy.job.SupportsMainRun;
import com.company.product.services.util.logging.Options;
import com.company.product.utils.CollectionUtils;

import java.util.List;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Scenario: detects available transporters for a job
 */

@Component(DetectTransporterAvailability.BEAN_NAME)
@Scope(BeanDefinition.SCOPE_PROTOTYPE)
public class DetectTransporterAvailability extends AbstractJobAction implements SupportsMainRun {

    public static final String BEAN_NAME = "VmwareDetectTransporterAvailability";

    @Autowired
    protected VmwareTransporterSelectionService vmwareTransporterSelectionService;

    /**
     * Job types passed to assertSupportedJob in run.
     */
    private static final Set<Job.TYPE> SUPPORTED_JOB_TYPE = CollectionUtils.set(Job.TYPE.BACKUP, Job.TYPE.REPLICATION, Job.TYPE.RECOVERY_VMS, Job.TYPE.FLASH_BOOT, Job.TYPE.REPLICA_FAILBACK, Job.TYPE.RECOVERY_VMS_FROM_TAPE);


    @Override
    public RunJobActionResponse run(final RunJobActionRequest request) {
        try {
            JobRunContext jobRunContext = request.getContext();
            Job job = gr.reattach(jobRunContext.getJob());
            assertSupportedJob(job, SUPPORTED_JOB_TYPE);
            assertSupportedRecoveryTapeBackupToVmJob(job);

            // Source objects are resolved before the detection decision, so the failback rewrite
            // below applies whether or not detection runs now.
            List<? extends SourceObject> sourceObjects = getSourceObjects(job);

            if (jobService.isAutomaticDetectionRequiredOnJobStart(job.getType(), job.getJobOptions())) {
                TransporterDetectionResponse detectionResponse = vmwareTransporterSelectionService.detectTransporters(
                        new DetectTransportersRequest()
                                .setJob(job)
                                .setHvType(job.getHvType())
                                .setActivity(activity)
                                .setSourceObjects(sourceObjects)
                                .setStopListener(new DefaultStopListener() {
                                    // Stopping the job run also stops detection, because this
                                    // listener reports the context's stop flag.
                                    @Override
                                    public boolean isStopped() {
                                        return jobRunContext.isStopped();
                                    }
                                })
                );

                // The response is stored before the stopped and availability checks, so it is in
                // the context whichever result follows.
                jobRunContext.addActionState(detectionResponse);

                if (detectionResponse.isStopped()) return RunJobActionResponse.stopped();

                // Having no available transporter fails the action but marks it retryable.
                if (!detectionResponse.hasAvailableTransporters())
                    return RunJobActionResponse
                            .failed(Lang.toKey("vmware.services.jobrunner.job.action.transporter"))
                            .setCanRetry(true);
            } else {
                alerter.l7info(
                        Options.prefixedBy(job),
                        "vmware.services.jobrunner.job.action.transporter.deferred.detection"
                );
                // The deferred marker keeps a TransporterDetectionResponse in the context even
                // though nothing was detected.
                jobRunContext.addActionState(TransporterDetectionResponse.deferredDetection());
            }
            return RunJobActionResponse.succeeded();
        } catch (Throwable t) {
            // Any throwable is reported and turned into a failed response.
            alerter.error(t);
            return RunJobActionResponse.failed(t);
        }
    }

    @Override
    public int getRunWeight(JobRunContext jobRunContext) {
        return 2;
    }

    private List<? extends SourceObject> getSourceObjects(final Job job) {
        List<? extends SourceObject> sourceObjects = jobService.getSourceObjects(job);

        // Only failback to the original location rewrites targets; the list from jobService is
        // changed in place and returned in both branches.
        if (job.getType() == Job.TYPE.REPLICA_FAILBACK && job.getJobOptions().getTargetLocationType() == JobOptions.TARGET_LOCATION_TYPE.ORIGINAL_LOCATION) {
            for (final SourceObject sourceObject : sourceObjects) {
                sourceObject.setTargetLuVid(getFailbackOriginalLuVid(sourceObject));
            }
            return sourceObjects;
        }
        return sourceObjects;
    }

    private String getFailbackOriginalLuVid(final SourceObject sourceObject) {
        try {
            // Reads the replica VM inside gr.readAndReturn; when the VM or its original info is
            // missing, the current target LU VID is kept.
            return gr.readAndReturn(new ExecuteAndReturnClosure() {
                @Override
                public <T> T execute() throws Exception {
                    VirtualMachine replicaVm = InventoryUtils.get(gr, sourceObject.getSourceVid());
                    if (replicaVm != null && replicaVm.getOriginalInfo() != null)
                        return (T) replicaVm.getOriginalInfo().getLuVid();
                    return (T) sourceObject.getTargetLuVid();
                }
            });
        } catch (Exception e) {
            // On any exception the current target LU VID is returned, so the source object's value
            // stays as it was.
            e.printStackTrace();
            return sourceObject.getTargetLuVid();
        }
    }
}
