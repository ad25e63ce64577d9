/*
 * Implements the action that creates the storage-array snapshot during the main run and deletes it
 * in post-run. The main run checks the job type and skips when there is no snapshot state or when
 * every source VM is a template. Otherwise it sweeps obsolete volatile objects, builds a generated
 * name and a timestamped description, and asks the device integration for this storage type to
 * create the snapshot, recording the id the device returns. Failures go through mode-dependent
 * handling, and any exception makes the action fail without retry. Post-run removes the array
 * snapshot if the state is still present.
 */
package com.company.product.services.job.run.processing.action.job.storagesnapshot;

import com.company.product.constants.CommonConstants;
import com.company.product.services.branding.core.BrandingResolver;
import com.company.product.services.event.EventConstants;
import com.company.product.services.i18n.Lang;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.run.jobRunner.JobRunContext;
import com.company.product.services.job.run.processing.action.job.storagesnapshot.events.EventError296;
import com.company.product.services.job.run.processing.action.job.storagesnapshot.events.EventError297;
import com.company.product.services.job.run.processing.call.RunJobActionRequest;
import com.company.product.services.job.run.processing.call.RunJobActionResponse;
import com.company.product.services.job.run.processing.strategy.job.SupportsPostRun;
import com.company.product.services.storagesnapshot.call.DoStorageSnapshotActionRequest;
import com.company.product.services.storagesnapshot.call.DoStorageSnapshotActionResponse;
import com.company.product.services.storagesnapshot.integration.StorageSnapshotDeviceServiceIntegration;
import com.company.product.services.util.logging.Options;
import com.company.product.services.util.version.VersionService;
import com.company.product.services.util.volatiles.VolatileObjectService;
import com.company.product.services.util.volatiles.dto.VolatileObjectProcessingConfiguration;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.LocaleUtils;

import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component(CreateStorageSnapshot.BEAN_NAME)
@Scope(ConfigurableBeanFactory.SCOPE_PROTOTYPE)
public class CreateStorageSnapshot extends AbstractStorageSnapshotAction implements SupportsPostRun {

    public static final String BEAN_NAME = "StorageSnapshotCreateStorageSnapshot";

    @Autowired
    private VolatileObjectService volatileObjectService;

    @Override
    public RunJobActionResponse run(final RunJobActionRequest request) {

        try {

            final JobRunContext jobRunContext = request.getContext();
            final Job job = jobRunContext.getJob();
            assertSupportedJob(job, SUPPORTED_JOB_TYPE);

            if (isSkipStorageSnapshotAction(jobRunContext)) {
                return RunJobActionResponse.skipped();
            }

            // A backup made up only of templates needs no array snapshot.
            if (isAllSourceVmTemplate(jobRunContext)) {
                return RunJobActionResponse.skipped();
            }

            // Runs before creation; its errors are only logged, so they never block the new
            // snapshot.
            cleanupObsoleteStorageSnapshots(job);

            final BackupFromStorageSnapshotInfo storageSnapshotInfo = getBackupFromStorageSnapshotInfo(jobRunContext);
            final CommonConstants.StorageSnapshotDeviceType storageType = storageSnapshotInfo.getStorageType();
            // The timestamp appears only in the snapshot description.
            final String timestamp =
                    LocaleUtils.toStringEnglish(
                            DatetimeUtils.getCurrentDatetime(),
                            LocaleUtils.getTimestampFormat10()
                    );

            final String storageVid = storageSnapshotInfo.getStorageVid();
            final String storageName = storageSnapshotInfo.getStorageName();
            // This generated value is sent as the snapshot identifier, and later stored as the
            // snapshot name, while the device's own returned id becomes storageSnapshotId.
            final String storageSnapshotId = createSnapshotId();
            final String snapshotDescription = createSnapshotDescription(timestamp);

            final StorageSnapshotDeviceServiceIntegration integration =
                    integrationLocatorService
                            .getIntegrations(StorageSnapshotDeviceServiceIntegration.class)
                            .get(storageType);

            final DoStorageSnapshotActionRequest createSnapshotActionRequest =
                    DoStorageSnapshotActionRequest.createSnapshotRequest(
                            storageVid,
                            storageSnapshotId,
                            snapshotDescription,
                            request.getJobRunListener().getProgressListener(),
                            jobRunContext.getCurrentRunCount(),
                            job
                    );

            alerter.l7info(
                    Options.prefixedBy(job),
                    "storage.snapshot.services.jobrunner.job.action.snapshot.create",
                    storageSnapshotId,
                    storageType,
                    storageName
            );

            final DoStorageSnapshotActionResponse response = integration.doSnapshot(createSnapshotActionRequest);

            // The stop check comes before the failure check, so a stop wins even if the call
            // failed, and no snapshot id is recorded in that case.
            if (request.getJobRunListener().getProgressListener().isStopped()) {
                return RunJobActionResponse.stopped();
            }

            if (response.isFailed()) {
                return handleStorageSnapshotActionFailed(job, jobRunContext, storageName,
                        response.getReason(), response.isCanRetry());
            }

            alerter.l7info(
                    Options.prefixedBy(job),
                    "storage.snapshot.services.jobrunner.job.action.snapshot.create.success",
                    response.getSnapshotId(),
                    storageType,
                    storageSnapshotInfo.getStorageVid()
            );

            // The device-assigned id is what cleanup later uses to delete the snapshot.
            storageSnapshotInfo.setStorageSnapshotId(response.getSnapshotId());
            storageSnapshotInfo.setStorageSnapshotName(storageSnapshotId);

            return RunJobActionResponse.succeeded();

        } catch (final Throwable t) {
            // This catches any throwable, including errors from the integration lookup; no cleanup
            // is done here, and the failure is not retryable.
            alerter.error(t);
            return RunJobActionResponse.failed(t).setCanRetry(false);
        }
    }

    @Override
    public RunJobActionResponse postRun(final RunJobActionRequest request) {

        try {

            final JobRunContext jobRunContext = request.getContext();
            if (isSkipStorageSnapshotAction(jobRunContext)) {
                return RunJobActionResponse.skipped();
            }

            final Job job = gr.reattach(jobRunContext.getJob());
            final BackupFromStorageSnapshotInfo storageSnapshotInfo = getBackupFromStorageSnapshotInfo(jobRunContext);

            // Calls the overload that takes the info object, so only the array snapshot is
            // deleted; VM snapshots and the context state are left alone. If creation never
            // succeeded, the id is null and this is a no-op.
            cleanupStorageSnapshot(job, storageSnapshotInfo);
            return RunJobActionResponse.succeeded();

        } catch (final Throwable t) {
            alerter.error(t);
            // Unlike run, this failure keeps the default retry setting.
            return RunJobActionResponse.failed(t);
        }
    }

    @Override
    public int getRunWeight(final JobRunContext jobRunContext) {
        // Main run and post-run each count as one unit of weight.
        return 1;
    }

    @Override
    public int getPostRunWeight(final JobRunContext jobRunContext) {
        return 1;
    }

    /**
     * Builds the id from the product acronym and the first five characters of a random UUID; for
     * example, a UUID starting "3f2a9c1e" contributes "3f2a9", so two runs rarely produce the same
     * name.
     */
    private String createSnapshotId() {
        return Lang.get("storage.snapshot.services.jobrunner.job.storage.snapshot.id.format",
                VersionService.getProductVersion().getProductAcronymName(),
                StringUtils.substring(UUID.randomUUID().toString(), 0, 5));
    }

    private String createSnapshotDescription(final String timestamp) {
        return Lang.get("storage.snapshot.services.jobrunner.job.storage.snapshot.description.format",
                BrandingResolver.getApplicationName(),
                timestamp
        );
    }

    /**
     * A non-retryable failure triggers full cleanup right away, which also removes the state so
     * post-run skips. A retryable failure keeps the state for the next attempt. In FAIL_ON_ERRORS
     * mode the action fails and keeps the device's retry flag; otherwise it raises EventError297
     * and reports success.
     */
    private RunJobActionResponse handleStorageSnapshotActionFailed(final Job job,
                                                                   final JobRunContext jobRunContext,
                                                                   final String storageName,
                                                                   final String reason,
                                                                   final boolean canRetry) {

        if (!canRetry) {
            cleanupStorageSnapshot(job, jobRunContext);
        }

        if (isFailedActionWhenCanNotUseStorageSnapshot(job.getJobOptions())) {

            alerter.alarmError(EventConstants.SOURCE.JOB, new EventError296(job, storageName, reason));
            return RunJobActionResponse.failed().setCanRetry(canRetry);

        }

        alerter.alarmError(EventConstants.SOURCE.JOB, new EventError297(job, storageName, reason));
        return RunJobActionResponse.succeeded();
    }

    /**
     * Limited to this job and to SUPPORTED_HV_TYPE, with an empty processing configuration; any
     * exception is logged and swallowed.
     */
    private void cleanupObsoleteStorageSnapshots(final Job job) {

        try {
            volatileObjectService.removeObsoleteVolatileObjectsByJob(
                    job,
                    SUPPORTED_HV_TYPE,
                    VolatileObjectProcessingConfiguration.EMPTY
            );
        } catch (final Exception e) {
            alerter.error(e);
        }
    }
}
