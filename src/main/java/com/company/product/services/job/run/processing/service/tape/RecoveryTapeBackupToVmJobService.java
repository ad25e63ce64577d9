/*
 * Prepares recovery of a tape backup onto a VM in two steps that share the job object context.
 * calcRecoverySavepoints chooses the savepoint, expands an INCREMENTAL one into its
 * full/incremental chain, and stores the whole list, with no comparison against a target, as a
 * RecoveryBackupFromTapeJobObjectState. selectAndLockTransporters then reads that state for the
 * current cartridge and its transporter. It registers the job run with the transporter service and
 * asks the selection service for the job's hypervisor type to pick transporters without locking
 * either side. Both methods catch every Throwable and turn it into a failed response, so callers
 * get a result rather than an exception.
 */
package com.company.product.services.job.run.processing.service.tape;

import com.company.product.constants.CommonConstants;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.event.EventConstants;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.executionStep.model.JobExecutionStep;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.jobRunner.JobObjectRunContext;
import com.company.product.services.job.run.jobRunner.JobRunContext;
import com.company.product.services.job.run.processing.action.job.tape.TapeCartridgeExecutionOrderState;
import com.company.product.services.job.run.processing.action.jobObject.tape.state.RecoveryBackupFromTapeJobObjectState;
import com.company.product.services.job.run.processing.call.RunJobObjectActionRequest;
import com.company.product.services.job.run.processing.call.RunJobObjectActionResponse;
import com.company.product.services.job.run.processing.service.transporterDetection.AbstractTransporterSelectionService;
import com.company.product.services.job.run.processing.service.transporterDetection.TransporterSelectionService;
import com.company.product.services.job.run.processing.service.transporterDetection.call.SelectAndLockTransportersRequest;
import com.company.product.services.job.run.processing.service.transporterDetection.call.SelectAndLockTransportersResponse;
import com.company.product.services.job.run.processing.service.transporterDetection.call.TransporterDetectionResponse;
import com.company.product.services.savepoint.core.model.Savepoint;
import com.company.product.services.transporter.core.call.AssignTransporterLoadResponse;
import com.company.product.services.transporter.core.call.RegisterJobRunRequest;
import com.company.product.services.transporter.core.call.RegisterJobRunResponse;
import com.company.product.services.transporter.core.dto.LoadResult;
import com.company.product.services.transporter.core.dto.RequestDescription;
import com.company.product.services.util.logging.Options;
import com.company.product.utils.CollectionUtils;
import com.company.product.utils.RenderingUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.joda.time.DateTime;
import org.springframework.stereotype.Service;

@Service
public class RecoveryTapeBackupToVmJobService extends AbstractRecoveryTapeBackupJobService {

    /**
     * In case of FULL - return just this one
     * In case of INCREMENTAL we need to find chain and recover ALL FULL & INCREMENTAL backups from tape
     * Any other savepoint type fails
     */
    public RunJobObjectActionResponse calcRecoverySavepoints(final RunJobObjectActionRequest request) {
        // Any Throwable, including errors from the lookups or the chain query, is logged and
        // becomes a fixed failure message.
        try {
            request.getContext().getJob();

            final SourceObject sourceObject = gr.reattach(request.getContext().getSourceObject());

            Savepoint selectedSp = null;

            // The selected savepoint is looked up only when one is set; otherwise the latest
            // savepoint is used below.
            if (sourceObject.getSavepointVid() != null) {
                selectedSp = InventoryUtils.get(gr, sourceObject.getSavepointVid());
            }

            // Check
            if (selectedSp == null && sourceObject.getSavepointVid() != null) { // Some strange case - just to be safe
                // Only a warning is logged here; the fallback to the latest savepoint happens in
                // the next block.
                alerter.l7warn("services.job.savepoint.purged.using.latest", sourceObject.getSourceVid(), sourceObject.getSavepointVid());
            }

            // Unlike the repository variant, the latest savepoint is looked up only when no
            // savepoint is selected or the selected one is gone.
            if (selectedSp == null) {

                selectedSp = gr.readAndReturn(new ExecuteAndReturnClosure() {

                    @Override
                    public <T> T execute() throws Exception {
                        BackupObject bo = InventoryUtils.get(gr, sourceObject.getSourceVid());

                        // Returns null when the source object is missing, which leads to the
                        // failure just below.
                        return bo == null ? null : (T) bo.getLastSavepoint();
                    }
                });
            }

            // Fails when neither the selected savepoint nor a latest savepoint exists.
            if (selectedSp == null) {
                return RunJobObjectActionResponse.failed(Lang.get("services.tape.job.last.sp.not.found2"));
            }

            //
            //  In all cases we need to recover full & incremental backups, not snapshots
            //

            // FULL is recovered alone, INCREMENTAL together with its chain
            List<Savepoint> spForRecovery = new ArrayList<>();

            if (selectedSp.getType() == Savepoint.TYPE.FULL) {
                spForRecovery.add(selectedSp);
            } else {

                if (selectedSp.getType() == Savepoint.TYPE.INCREMENTAL) {
                    // The chain query result replaces the list outright, so its order is the order
                    // recovered and reported.
                    spForRecovery = tapeBackupService.getChainFullIncSavepoints(selectedSp);
                } else {
                    // Any type other than FULL or INCREMENTAL is logged with the savepoint as
                    // prefix and fails the action.
                    alerter.l7error(Options.prefixedBy(selectedSp), "services.tape.job.last.sp.not.found",
                            selectedSp.toShortString());
                    return RunJobObjectActionResponse.failed(Lang.get("services.tape.job.last.sp.not.found2"));
                }
            }

            // Report
            if (!spForRecovery.isEmpty()) {
                Savepoint rootParentSp = spForRecovery.isEmpty() ? selectedSp : spForRecovery.get(0);

                alerter.l7info("services.tape.job.savepoints.recovery.calc", spForRecovery.size(),
                        selectedSp.toShortString(),
                        rootParentSp.toShortString(),
                        spForRecovery.stream().map(Savepoint::toShortString).collect(Collectors.joining(",")));
            } else {
                alerter.l7info("services.tape.job.no.recovery.points");
            }

            // The full list is stored: unlike the repository variant, nothing is skipped because a
            // target already holds it.
            RecoveryBackupFromTapeJobObjectState runJobObjectState = new RecoveryBackupFromTapeJobObjectState(spForRecovery);

            request.getContext().addActionState(runJobObjectState);

            // OK
            return RunJobObjectActionResponse.succeeded();

        } catch (Throwable t) {
            alerter.error(t);
            return RunJobObjectActionResponse.failed(Lang.get("services.tape.job.savepoints.recovery.calc.failed"));
        }
    }

    /**
     * Different implementation - we have no source transporter
     */
    @Override
    protected RunJobObjectActionResponse selectAndLockTransporters(RunJobObjectActionRequest request) {
        // The state stored by calcRecoverySavepoints. If it is absent, recoveryState is null and
        // building the selection request throws, which the catch turns into a retryable failure.
        RecoveryBackupFromTapeJobObjectState recoveryState = request.getContext().getActionState(RecoveryBackupFromTapeJobObjectState.class);

        try {

            // Start time used for the duration in the closing info message.
            DateTime startTime = DateTime.now();

            JobRunContext jobRunContext = request.getParentContext();
            JobObjectRunContext jobObjectRunContext = request.getContext();
            Job job = jobRunContext.getJob();
            SourceObject sourceObject = jobObjectRunContext.getSourceObject();
            // Tape state shared at job level; it receives the load result from registration.
            TapeCartridgeExecutionOrderState tapeJobState = getTapeState(request);

            alerter.l7info("services.tape.job.select.transporters.start");

            //
            //  Select and lock transporter for data transmission
            //

            // Register job run with transporter service
            List<RequestDescription> requestDescriptions = new ArrayList<>();

            // Single request describing the source object
            requestDescriptions.add(
                    new RequestDescription(sourceObject.getName(), sourceObject.getId())
                            .setVid(InventoryTypeService.toVid(sourceObject)));

            // A single request description is registered, so the response is expected to hold one
            // load result.
            RegisterJobRunRequest registerJobRunRequest = new RegisterJobRunRequest(job, requestDescriptions);

            RegisterJobRunResponse response = transporterService.registerJobRun(registerJobRunRequest);

            // Only the first load result is used. An empty list throws, and the catch reports that
            // as a retryable failure.
            LoadResult loadResult = response.getList().get(0);

            tapeJobState.setLoadResult(loadResult);

            //  Select and lock
            TransporterDetectionResponse transporterDetectionResponse = jobRunContext.getActionState(TransporterDetectionResponse.class);

            // WAITING is reported while selection may block; the finally block sets RUNNING again
            // on every exit path, including failures and exceptions.
            request.getJobObjectRunListener().reportState(JobExecutionStep.STATE.WAITING);

            // The service is chosen by the job's hypervisor type. The single source object is
            // passed both alone and as a one-element list. Neither transporter is locked, one disk
            // is assumed, the cartridge and its transporter come from the recovery state, and the
            // progress listener serves as the stop listener.
            SelectAndLockTransportersResponse tlResult = getService(job.getHvType()).selectAndLockTransporters(
                    new SelectAndLockTransportersRequest()
                            .setSrcInfo(jobObjectRunContext.getSrcInfo())
                            .setSourceObject(sourceObject) // same as sourceObjects.get(0)
                            .setSourceObjects(CollectionUtils.arl(sourceObject))
                            .setHvType(job.getHvType())
                            .setLockSourceTransporter(false)
                            .setLockTargetTransporter(false) // target is not locked here
                            .setDiskCount(1)
                            .setTransporterDetectionResponse(transporterDetectionResponse)
                            .setTransporterLoadResult(loadResult)
                            .setJob(job)
                            .setJobType(job.getType())
                            .setActivity(EventConstants.ACTIVITY.RECOVER_BACKUP_FROM_TAPE_TO_VM)
                            .setSourceCartridge(recoveryState.getCurrentCartridge())
                            .setSourceCartridgeTransporter(recoveryState.getCurrentCartridgeTransporter())
                            .setStopListener(request.getJobObjectRunListener().getProgressListener()));

            // A stopped result wins over a failed one; on failure the retry flag is copied from
            // the selection result, and the response carries a reason key instead of a message.
            if (tlResult.isFailed() || tlResult.isStopped()) {
                alerter.l7warn("services.jobrunner.jo.action.vm.selecting.transporters.ended", tlResult.getResult());

                if (tlResult.isStopped()) {
                    return RunJobObjectActionResponse.stopped();
                } else if (tlResult.isFailed()) {

                    return RunJobObjectActionResponse.failed().setCanRetry(tlResult.isCanRetry())
                            .setReason(Lang.toKey("services.jobrunner.jo.action.vm.selecting.transporters.reason"));
                }
            }

            // The selection result is stored on the job object context so that later actions can
            // read the chosen transporters.
            jobObjectRunContext.addActionState(tlResult);

            // Mark as OK
            AssignTransporterLoadResponse loadResponse = new AssignTransporterLoadResponse(AssignTransporterLoadResponse.RESULT.SATISFIED, tlResult.getAllocatedLoad(), loadResult.getRequestId());

            request.getContext().addActionState(loadResponse);

            // Reports the transporters used to the job object listener, even though neither was
            // locked here.
            request.getJobObjectRunListener().reportUsedTransporters(tlResult.getSourceTransporter(), tlResult.getTargetTransporter());

            alerter.l7info("services.tape.job.select.transporters.finished", RenderingUtils.prettySeconds(startTime,
                    DateTime.now()));

            return RunJobObjectActionResponse.succeeded();

        } catch (Throwable t) {
            alerter.error(t);

            // Unlike a failed selection, an unexpected exception is always marked retryable and
            // carries the throwable itself.
            return RunJobObjectActionResponse.failed(t).setCanRetry(true);

        } finally {
            request.getJobObjectRunListener().reportState(JobExecutionStep.STATE.RUNNING);
        }
    }

    private AbstractTransporterSelectionService getService(CommonConstants.HvType hvType) {
        // Integrations are looked up in a map keyed by hypervisor type; a missing entry gives
        // null, and the call at the selection step then throws and is caught as a retryable
        // failure.
        return (AbstractTransporterSelectionService) integrationLocatorService.getIntegrations(TransporterSelectionService.class).get(hvType);
    }
}
