/*
 * Recovers a backup's savepoints from tape cartridges through repeated plugin calls. run works out
 * the savepoint list once, when the job object has no recovery state yet, and keeps it in instance
 * fields together with the pass counters. A retried run on the same instance therefore resumes
 * with the savepoints still left. For each savepoint, runBySavepoint locks resources, builds the
 * plugin request through the subclass inside a read closure, wraps the call in the cartridge's
 * reading activity, and calls itself again on the next cartridge when the savepoint is incomplete.
 * The parent context's next-savepoint flag links one pass to the next and is cleared on any failed
 * pass.
 */
package com.company.product.services.job.run.processing.action.jobObject.dataCopy;

import com.company.product.api.plugin.features.job.JobService;
import com.company.product.api.plugin.features.job.call.ExecuteJobRequest;
import com.company.product.api.plugin.features.job.model.progress.FinishedJobStateInfo;
import com.company.product.constants.ResourceConstants;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.model.HasTypeId;
import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.job.jobExecution.model.JobExecution;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobObject;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.jobRunner.JobObjectRunContext;
import com.company.product.services.job.run.jobRunner.JobRunContext;
import com.company.product.services.job.run.jobRunner.exception.JobActionException;
import com.company.product.services.job.run.jobRunner.exception.JobRunnerException;
import com.company.product.services.job.run.jobRunner.reporting.AggregatedJobObjectRunListener;
import com.company.product.services.job.run.jobRunner.reporting.JobObjectRunListener;
import com.company.product.services.job.run.processing.action.job.plugin.HypervisorPluginHolder;
import com.company.product.services.job.run.processing.action.job.tape.TapeCartridgeExecutionOrderState;
import com.company.product.services.job.run.processing.action.jobObject.bandwidth.BandwidthAllocationState;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.call.RunDataCopyRequest;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.call.RunDataCopyResponse;
import com.company.product.services.job.run.processing.action.jobObject.tape.state.RecoveryBackupFromTapeJobObjectState;
import com.company.product.services.job.run.processing.call.RunJobObjectActionRequest;
import com.company.product.services.job.run.processing.call.RunJobObjectActionResponse;
import com.company.product.services.job.run.processing.service.dataCopy.RecoveredVmInventorySkipNotifier;
import com.company.product.services.job.run.processing.service.tape.RecoveryTapeBackupToVmJobService;
import com.company.product.services.job.run.processing.service.transporterDetection.call.SelectAndLockTransportersResponse;
import com.company.product.services.savepoint.core.model.Savepoint;
import com.company.product.services.tape.cartridge.core.model.TapeCartridge;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.logging.Options;
import com.company.product.utils.CollectionUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Base of the recoveries of a backup from tape to a machine of a hypervisor other than VMware (whose own
 * {@code VmwareRecoveryTapeBackupDataCopy} this follows). The savepoints to recover are calculated once a job object;
 * each one is read from its cartridge by one plugin call, the cartridge's reading activity started before and
 * finished after it. With several savepoints the last one is read first as well (it makes the machine), then the
 * chain in order, the last pass telling the plugin it writes the last recovery point. A savepoint left incomplete
 * on a cartridge is read again from the next cartridge. After the last pass the machine the plugin reports becomes
 * the job object's target (the subclass accounts it); a machine the inventory cannot show skips the object.
 */
public abstract class AbstractRecoveryTapeBackupDataCopy extends AbstractDataCopy {

    /**
     * Checked at the start of every run; a mismatch is caught and returned as a retryable failure.
     */
    private static final Set<Job.TYPE> SUPPORTED_JOB_TYPE = CollectionUtils.set(Job.TYPE.RECOVERY_VMS_FROM_TAPE);
    private static final Set<HasTypeId> SUPPORTED_JO_TYPE = CollectionUtils.set(ResourceConstants.TYPE.BACKUP_OBJECT);

    @Autowired
    protected RecoveryTapeBackupToVmJobService recoveryTapeBackupToVmJobService;

    /**
     * Called only when the final pass succeeds but the recovered machine cannot be accounted.
     */
    @Autowired
    private RecoveredVmInventorySkipNotifier recoveredVmInventorySkipNotifier;

    /**
     * Savepoints still to be read; each completed pass removes its entry.
     */
    private final List<Savepoint> savepoints = new ArrayList<>();
    /**
     * Counts the distinct savepoints from the calculation, without the duplicated head entry.
     */
    private int recoverySpCount = 0;
    /**
     * Counts completed passes across runs; it drives progress and decides which pass is the last.
     */
    private int recoveredSpCount = 0;
    /**
     * True only when the calculation returned exactly one savepoint.
     */
    private boolean singleSavepoint = false;

    /**
     * What one plugin call reads and where it writes.
     */
    public record TapePass(RunJobObjectActionRequest request, JobExecution jobExecution, TransporterHost sourceTransporter,
            TransporterHost targetTransporter, TapeCartridge cartridge, Savepoint savepoint, boolean singleSavepoint,
            boolean lastRecoveryPoint, boolean nextSavepoint, Long bandwidthLimit) {
    }

    /**
     * The plugin call of one pass. Runs in a read transaction; throws a {@link JobActionException} to refuse.
     */
    protected abstract ExecuteJobRequest preparePluginCall(TapePass pass) throws Exception;

    /**
     * After the last pass: takes the machine the plugin reported (its last state) as the object's target. Returns the
     * reason to skip the object when the inventory does not show the machine, null when it was accounted; a finished
     * run without a machine is an error, a stopped one records nothing.
     */
    protected abstract String accountRecoveredMachine(FinishedJobStateInfo lastState, SourceObject sourceObject, boolean stopped)
            throws JobRunnerException;

    @Override
    public RunJobObjectActionResponse run(RunJobObjectActionRequest request) {
        try {
            JobObjectRunContext context = request.getContext();
            assertSupportedJob(context.getJob(), SUPPORTED_JOB_TYPE);
            SourceObject jobObject = gr.reattach(context.getSourceObject());
            assertSupportedSourceType(jobObject, SUPPORTED_JO_TYPE);
            // Only the first run of the job object calculates. Later runs find the state and reuse
            // the savepoint list and counters as earlier passes left them.
            if (context.getActionState(RecoveryBackupFromTapeJobObjectState.class) == null) {
                RunJobObjectActionResponse response = recoveryTapeBackupToVmJobService.calcRecoverySavepoints(request);
                // On failure, the fields are still unset, so a later run calculates again.
                if (response.isFail()) {
                    return response;
                }
                savepoints.addAll(context.getActionState(RecoveryBackupFromTapeJobObjectState.class).getSavepointsForRecovery());
                recoverySpCount = savepoints.size();
                singleSavepoint = recoverySpCount == 1;
                // For example, [A, B, C] gives a count of 3, and the list becomes [C, A, B, C].
                if (savepoints.size() > 1) {
                    // the last savepoint first as well: it makes the machine the chain is then written into
                    savepoints.add(0, savepoints.get(savepoints.size() - 1));
                }
                // The first pass never continues a chain.
                request.getParentContext().setNextSavepoint(false);
            }

            JobObjectRunListener runListener = request.getJobObjectRunListener();
            ProgressListener progressListener = runListener.getProgressListener();
            // The aggregated listener spreads progress over recoverySpCount savepoints. The span
            // on the next lines divides 100, or 10000 at high precision, among the passes: three
            // savepoints give four passes, so 100 / 4 = 25 each.
            AggregatedJobObjectRunListener aggregated = new AggregatedJobObjectRunListener(alerter, runListener, recoverySpCount);
            // with more than one savepoint the duplicated head adds one pass
            int span = savepoints.isEmpty() ? 0 : (progressListener.isHighPrecision() ? 10_000 : 100) / (singleSavepoint ? 1 : recoverySpCount + 1);
            RunJobObjectActionResponse skipped = null;
            for (Iterator<Savepoint> i = savepoints.iterator(); i.hasNext();) {
                // A stop between passes returns without finishing the aggregated listener, and the
                // unread savepoints stay in the list.
                if (getStopListener().isStopped()) {
                    return RunJobObjectActionResponse.stopped();
                }
                Savepoint savepoint = i.next();
                // The object is reattached on each pass, so custom state stored by an earlier pass
                // is seen. While that state is null the pass is logged as creating the machine.
                // With several savepoints, the numbered log line appears only once the state is
                // set.
                jobObject = gr.reattach(jobObject);
                if (jobObject.getCustomState() == null) {
                    alerter.l7info(Options.prefixedBy(jobObject, savepoint), "services.tape.job.action.run.sp.create.vm");
                }
                if (singleSavepoint || jobObject.getCustomState() != null) {
                    alerter.l7info(Options.prefixedBy(jobObject, savepoint), "services.tape.job.action.run.sp", recoveredSpCount + 1, recoverySpCount);
                }
                // With [C, A, B, C] and a count of 3, only the fourth pass has recoveredSpCount ==
                // 3. With a single savepoint, its one pass is the last.
                boolean lastSavepoint = singleSavepoint || recoveredSpCount == recoverySpCount;
                // Pass n reports within [n*span, (n+1)*span), so with a span of 25 the third pass
                // covers 50 to 75.
                aggregated.setProgressListener(progressListener.withSpan(recoveredSpCount * span, (recoveredSpCount + 1) * span));
                // The request keeps the aggregated listener after this point, and runBySavepoint
                // hands it to the plugin request.
                request.setJobObjectRunListener(aggregated);

                RunJobObjectActionResponse response = runBySavepoint(request, savepoint, lastSavepoint);
                switch (response.getResult()) {
                case SKIPPED:
                    // A skipped pass is remembered and the loop goes on, so later passes still
                    // run.
                    skipped = response;
                    break;
                case OK:
                    break;
                case FAILED:
                case STOPPED:
                    // On failure or stop the savepoint stays in the list, so a retried run repeats
                    // this pass.
                    aggregated.finishDataCopy();
                    return response;
                default:
                    // Any other result is thrown and then caught below as a retryable failure.
                    throw new FeatureNotSupportedException("unknown response type: " + response.getResult());
                }
                // A pass whose savepoint differs from the list's last entry sets the flag for the
                // following pass. With [C, A, B, C], the first C pass leaves the flag false, while
                // A and B set it.
                if (!savepoint.getId().equals(savepoints.get(savepoints.size() - 1).getId())) {
                    request.getParentContext().setNextSavepoint(true);
                }
                // The entry is removed before the close, so a failing close does not repeat the
                // pass.
                i.remove();
                // Only the final pass closes the plugin job. A close error is only logged and does
                // not fail the run.
                if (lastSavepoint) {
                    try {
                        closeLastPluginCall(jobObject);
                    } catch (Throwable t) {
                        alerter.error(t);
                    }
                }
                recoveredSpCount++;
                // Progress is cumulative, so after two passes with a span of 2500 it reports 5000.
                // The log line then shows 5000 / 100 = 50.0.
                runListener.reportProgress(recoveredSpCount * span);
                alerter.l7info("services.jobrunner.jo.action.backup.done.sp", savepoint.getUuid(), recoveredSpCount * span / 100f);
            }
            // recoveredSpCount is a field, so passes completed in an earlier run also count here.
            // It is zero only when no pass has completed yet.
            if (recoveredSpCount == 0) {
                aggregated.skipStepDataCopy();
            } else {
                aggregated.finishDataCopy();
            }
            // A skip from any pass takes precedence over success.
            return skipped != null ? skipped : RunJobObjectActionResponse.succeeded();
        } catch (Throwable t) {
            alerter.error(t);
            // Any throwable out of run is reported as retryable.
            return RunJobObjectActionResponse.failed(t).setCanRetry(true);
        }
    }

    /**
     * One pass: locks the cartridge's resources, reads the savepoint from the current cartridge, and on an incomplete
     * savepoint goes on with the next cartridge.
     */
    private RunJobObjectActionResponse runBySavepoint(RunJobObjectActionRequest request, Savepoint savepoint, boolean lastSavepoint) {
        try {
            RunJobObjectActionResponse response = recoveryTapeBackupToVmJobService.selectAndLockJobResources(request, savepoint);
            // When locking fails, the response is returned before any cartridge activity is
            // started.
            if (!response.isOk()) {
                return response;
            }
            JobObjectRunContext context = request.getContext();
            JobRunContext jobRunContext = request.getParentContext();
            Job job = context.getJob();
            SourceObject jobObject = gr.reattach(context.getSourceObject());
            JobExecution jobExecution = gr.get(JobExecution.class, jobRunContext.getJobExecutionId());
            // The cartridge order state belongs to the job run; the recovery state belongs to this
            // job object.
            TapeCartridgeExecutionOrderState tapeJobState = context.getParentContext().getActionState(TapeCartridgeExecutionOrderState.class);
            RecoveryBackupFromTapeJobObjectState recoveryState = context.getActionState(RecoveryBackupFromTapeJobObjectState.class);
            HypervisorPluginHolder holder = jobRunContext.getActionState(HypervisorPluginHolder.class);
            // Transporters and bandwidth may be absent, and the pass then carries null for them.
            SelectAndLockTransportersResponse transporters = context.getActionState(SelectAndLockTransportersResponse.class);
            BandwidthAllocationState bandwidth = context.getActionState(BandwidthAllocationState.class);
            BackupObject sourceItem = InventoryUtils.getExisting(gr, jobObject.getSourceVid());
            JobService pluginJobService = holder.getJobService(sourceItem.getHvType());

            TapeCartridge cartridge = recoveryState.getCurrentCartridge();
            // True when the current cartridge holds the savepoint's final part. The plugin is told
            // it writes the last recovery point only on the last pass and on that part.
            boolean lastSavepointPart = recoveryTapeBackupToVmJobService.isLastSavepointPart(recoveryState.getCurrentSavepoint(), cartridge);
            alerter.l7info(Options.prefixedBy(jobObject, savepoint, cartridge), "services.tape.job.run.by.sp", lastSavepoint, lastSavepointPart);
            TapePass pass = new TapePass(request, jobExecution, transporters == null ? null : transporters.getSourceTransporter(),
                    transporters == null ? null : transporters.getTargetTransporter(), cartridge, savepoint, singleSavepoint,
                    lastSavepoint && lastSavepointPart, jobRunContext.isNextSavepoint(), bandwidth == null ? null : bandwidth.getBandwidthLimit());
            // The subclass builds the plugin request inside a read closure; a JobActionException
            // it throws decides retry in the catch at the end.
            ExecuteJobRequest pluginRequest = gr.readAndReturn(new ExecuteAndReturnClosure() {
                @Override
                @SuppressWarnings("unchecked")
                public <T> T execute() throws Exception {
                    return (T) preparePluginCall(pass);
                }
            });

            // Reading is started before the call. It is finished on the failure branch below or,
            // for an OK or stopped result, further down.
            recoveryTapeBackupToVmJobService.startReadingCartridgeActivity(tapeJobState, cartridge, getCurrentInitiator(jobRunContext),
                    jobRunContext.getInitiatedByInfo());
            RunDataCopyResponse copyResponse = runDataCopyCall(new RunDataCopyRequest().setSrcInfo(context.getSrcInfo())
                    .setPluginRequest(pluginRequest).setPluginJobService(pluginJobService).setContext(context));
            response = createResponse(copyResponse);
            String reason = recoveryTapeBackupToVmJobService.convertToReasonText(copyResponse.getPluginReason());
            if (response.isFail()) {
                // The plugin's last state is passed only when it is a FinishedJobStateInfo;
                // otherwise null is passed.
                recoveryTapeBackupToVmJobService.finishReadingFailedCartridgeActivity(job, jobObject,
                        copyResponse.getLastPluginJobState() instanceof FinishedJobStateInfo finished ? finished : null,
                        tapeJobState, cartridge, reason, getCurrentInitiator(jobRunContext), jobRunContext.getInitiatedByInfo());
                // Any failed pass clears the flag, so the next pass does not continue a chain.
                jobRunContext.setNextSavepoint(false);
                if (copyResponse.isFailedByIncompleteSavepoint()) {
                    // the savepoint continues on another cartridge
                    response = recoveryTapeBackupToVmJobService.selectNextCartridge(request);
                    if (response.isOk()) {
                        // The same savepoint and last-pass flag are used again. The recursive call
                        // locks resources anew and reads from the newly selected cartridge.
                        return runBySavepoint(request, savepoint, lastSavepoint);
                    }
                }
            }
            // This also covers the result of a recursive call, but the failed activity above was
            // already finished, so only an OK or stopped outcome of this level finishes reading
            // here.
            if (response.isOk() || response.isStopped()) {
                recoveryTapeBackupToVmJobService.finishReadingCartridge(tapeJobState, cartridge, reason, getCurrentInitiator(jobRunContext),
                        jobRunContext.getInitiatedByInfo());
                if (lastSavepoint) {
                    // The recovered machine is accounted only on the last pass; a stopped pass
                    // passes stopped=true, so that the subclass records nothing.
                    String skipReason = accountRecoveredMachine(copyResponse.getLastPluginJobState() instanceof FinishedJobStateInfo finished
                            ? finished : null, jobObject, response.isStopped());
                    // A skip reason turns only an OK result into a skip, and only JobObject
                    // instances trigger the notifier.
                    if (skipReason != null && response.isOk()) {
                        if (jobObject instanceof JobObject recovered) {
                            recoveredVmInventorySkipNotifier.notifyRecoveredVmNotAccounted(recovered, context.getSrcInfo().getName());
                        }
                        response = RunJobObjectActionResponse.skipped(skipReason);
                    }
                }
            }
            return response;
        } catch (Throwable t) {
            alerter.error(t);
            // The failure is retryable unless the throwable is a JobActionException that forbids a
            // retry.
            return RunJobObjectActionResponse.failed(t).setCanRetry(!(t instanceof JobActionException) || ((JobActionException) t).isCanRetry());
        }
    }

    @Override
    public int getRunWeight(JobObjectRunContext jobObjectRunContext) {
        return 100;
    }

    @Override
    public int getPostRunWeight(JobObjectRunContext jobObjectRunContext) {
        return 2;
    }
}
