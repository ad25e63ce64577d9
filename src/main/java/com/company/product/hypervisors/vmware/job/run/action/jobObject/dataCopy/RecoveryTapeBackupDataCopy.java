/*
 * Recovers a backup object from tape cartridges into a VMware virtual machine, running one pass
 * per savepoint. run builds the savepoint queue from the recovery state computed by
 * RecoveryTapeBackupToVmJobService, then gives each pass its own slice of the progress scale and
 * hands it to runBySavepoint. runBySavepoint locks resources, builds the plugin request through
 * preparePluginCall, runs the data copy and records the cartridge reading activity; when a
 * savepoint is incomplete on the current cartridge, it switches cartridges and repeats the pass.
 * After the final pass, analyzeTargetObject accounts the recovered VM in the inventory and links
 * it to the job object, or turns the result into a skip. Instance fields carry the queue, the pass
 * counters and the prepared target name across these calls, and postRun resets the prepared
 * resources.
 */
package com.company.product.hypervisors.vmware.job.run.action.jobObject.dataCopy;

import com.company.product.api.plugin.factory.services.lock.PluginLockService;
import com.company.product.api.plugin.factory.services.notification.PluginEventListener;
import com.company.product.api.plugin.features.job.JobConstants;
import com.company.product.api.plugin.features.job.JobService;
import com.company.product.api.plugin.features.job.call.ExecuteJobRequest;
import com.company.product.api.plugin.features.job.model.BackupEncryptionInfo;
import com.company.product.api.plugin.features.job.model.JobObjectInfo;
import com.company.product.api.plugin.features.job.model.progress.JobStateInfo;
import com.company.product.api.plugin.features.transporter.model.TransporterHostInfo;
import com.company.product.api.plugin.plugins.vmware.job.common.TargetHostInfo;
import com.company.product.api.plugin.plugins.vmware.job.recovery.backup.BackupRecoveryMappingInfo;
import com.company.product.api.plugin.plugins.vmware.job.recovery.backup.TapeBackupRecoveryFinishedJobStateInfo;
import com.company.product.api.plugin.plugins.vmware.job.recovery.backup.TapeBackupRecoveryJobImpl;
import com.company.product.api.plugin.plugins.vmware.transporter.model.VmwareTransporterHostInfo;
import com.company.product.constants.ResourceConstants;
import com.company.product.dto.Pair;
import com.company.product.hypervisors.vmware.discovery.core.call.AccountVirtualMachineRequest;
import com.company.product.hypervisors.vmware.discovery.core.call.AccountVirtualMachineResponse;
import com.company.product.hypervisors.vmware.discovery.core.context.VmDiscoverySkipReason;
import com.company.product.hypervisors.vmware.discovery.core.model.DatacenterAware;
import com.company.product.hypervisors.vmware.discovery.core.model.Folder;
import com.company.product.hypervisors.vmware.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.vmware.discovery.core.model.VmwareDiscoveryItem;
import com.company.product.hypervisors.vmware.job.run.action.dataCopy.call.ResolveTransporterVmResponse;
import com.company.product.hypervisors.vmware.job.run.action.jobObject.mapping.RecoveryMappingResolver;
import com.company.product.hypervisors.vmware.job.run.action.listener.VmwareJobPluginEventListener;
import com.company.product.hypervisors.vmware.job.run.action.listener.VmwareJobVolatileObjectListener;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.branding.core.BrandingResolver;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.core.facade.PluginDtoHelperService;
import com.company.product.services.core.model.HasTypeId;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.event.EventConstants;
import com.company.product.services.hypervisor.interfaces.DiscoveryItemAware;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.jobExecution.model.JobExecution;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobObject;
import com.company.product.services.job.management.core.model.JobOptions;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.jobRunner.JobObjectRunContext;
import com.company.product.services.job.run.jobRunner.JobRunContext;
import com.company.product.services.job.run.jobRunner.exception.JobActionException;
import com.company.product.services.job.run.jobRunner.exception.JobRunnerException;
import com.company.product.services.job.run.jobRunner.reporting.AggregatedJobObjectRunListener;
import com.company.product.services.job.run.jobRunner.reporting.JobObjectRunListener;
import com.company.product.services.job.run.processing.action.job.createExecutionSteps.SourceObjectInfo;
import com.company.product.services.job.run.processing.action.job.plugin.HypervisorPluginHolder;
import com.company.product.services.job.run.processing.action.job.tape.TapeCartridgeExecutionOrderState;
import com.company.product.services.job.run.processing.action.jobObject.bandwidth.BandwidthAllocationState;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.call.RunDataCopyRequest;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.call.RunDataCopyResponse;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.listeners.JobCustomStateListenerImpl;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.listeners.JobProgressListenerImpl;
import com.company.product.services.job.run.processing.action.jobObject.events.EventBecr002;
import com.company.product.services.job.run.processing.action.jobObject.tape.state.RecoveryBackupFromTapeJobObjectState;
import com.company.product.services.job.run.processing.call.RunJobObjectActionRequest;
import com.company.product.services.job.run.processing.call.RunJobObjectActionResponse;
import com.company.product.services.job.run.processing.service.dataCopy.RecoveredVmInventorySkipNotifier;
import com.company.product.services.job.run.processing.service.tape.RecoveryTapeBackupToVmJobService;
import com.company.product.services.job.run.processing.service.transporterDetection.call.SelectAndLockTransportersResponse;
import com.company.product.services.plugin.core.services.PluginLockServiceImpl;
import com.company.product.services.savepoint.core.SavepointService;
import com.company.product.services.savepoint.core.call.SavepointSelectionResponse;
import com.company.product.services.savepoint.core.model.Savepoint;
import com.company.product.services.tape.cartridge.core.TapeCartridgeService;
import com.company.product.services.tape.cartridge.core.model.TapeCartridge;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockOwner;
import com.company.product.services.util.logging.Options;
import com.company.product.utils.CollectionUtils;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.LocaleUtils;
import com.company.product.utils.RenderingUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * This class is used for data recovery from tape.
 * 
 */
@Component("VmwareRecoveryTapeBackupDataCopy")
@Scope("prototype")
public class RecoveryTapeBackupDataCopy extends AbstractDataCopyVmware
{
    @Autowired
    private SavepointService savepointService;

    /**
     * Supplies the disk, NIC and config-file storage mappings used in preparePluginCall; the bean
     * is selected by the qualifier name.
     */
    @Autowired
    @Qualifier("VmwareRecoveryMappingResolver")
    private RecoveryMappingResolver mappingResolver;

    /**
     * Provides the tape-specific steps: savepoint calculation, resource locking, cartridge
     * selection and the cartridge reading activity records.
     */
    @Autowired
    private RecoveryTapeBackupToVmJobService recoveryTapeBackupToVmJobService;

    @Autowired
    protected TapeCartridgeService tapeCartridgeService;

    /**
     * Called only when the final pass is OK but the recovered VM was not accounted, just before
     * that result becomes a skip.
     */
    @Autowired
    private RecoveredVmInventorySkipNotifier recoveredVmInventorySkipNotifier;

    /**
     * Target VM name from the latest preparePluginCall; it stays null until a plugin request has
     * been built, and resolveRecoveredVmName then falls back to the source name.
     */
    private String preparedTargetVmName;
    /**
     * Queue of passes still to run; each finished pass is removed through the loop iterator, so
     * the list shrinks as recovery goes on. With more than one savepoint it holds one entry more
     * than recoverySpCount, because the last savepoint is also placed at the front.
     */
    protected List<Savepoint> savepoints = new ArrayList<>();

    /**
     * Number of distinct savepoints to recover; it is set only when the queue is built.
     */
    private int recoverySpCount = 0;
    /**
     * Passes finished so far; it also serves as the index of the current pass, for its progress
     * span and to detect the final pass.
     */
    private int recoveredSpCount = 0;

    /**
     * True when exactly one savepoint is recovered; that single pass is then both first and last,
     * and the plugin job is marked as a single recovery point.
     */
    private boolean singleSavepoint = false;
    
    /**
     * Only tape-to-VM recovery jobs whose sources are backup objects are accepted; the assert
     * calls at the start of run check both sets.
     */
    private static final Set<Job.TYPE> SUPPORTED_JOB_TYPE = CollectionUtils.set(Job.TYPE.RECOVERY_VMS_FROM_TAPE);
    private static final Set<HasTypeId> SUPPORTED_JO_TYPE = CollectionUtils.set(ResourceConstants.TYPE.BACKUP_OBJECT);

    /**
     * Checks the job and source types, builds the savepoint queue when no recovery state is stored
     * yet, then runs the passes in order and combines their results. The first failure or stop
     * ends the loop, while skips are carried through to the end.
     */
    @Override
    public RunJobObjectActionResponse run(RunJobObjectActionRequest request)
    {
        // Any throwable raised in the body is logged and ends as a failed response that may be
        // retried.
        try {
            JobObjectRunContext jobObjectRunContext = request.getContext();
            Job job = jobObjectRunContext.getJob();
            assertSupportedJob(job, SUPPORTED_JOB_TYPE);
            JobObject jobObject = gr.reattach(jobObjectRunContext.getSourceObject());
            assertSupportedSourceType(jobObject, SUPPORTED_JO_TYPE);
            RecoveryBackupFromTapeJobObjectState recoveryState;
            recoveryState = request.getContext().getActionState(RecoveryBackupFromTapeJobObjectState.class);
            // With no recovery state in the context, the savepoints are calculated and the queue
            // is built here; otherwise the queue already held by this instance is used as it is.
            if (recoveryState == null) {
                RunJobObjectActionResponse response = recoveryTapeBackupToVmJobService.calcRecoverySavepoints(request);
                if (response.isFail()) {
                    return response;
                }
                // The state is read again after a successful call and used with no null check, so
                // the call must leave it in the context.
                recoveryState = request.getContext().getActionState(RecoveryBackupFromTapeJobObjectState.class);
                savepoints.addAll(recoveryState.getSavepointsForRecovery());
                this.recoverySpCount = savepoints.size();
                this.singleSavepoint = (this.recoverySpCount == 1);
                // With several savepoints the last one is also put at the front, so it runs first
                // and again at the end. For savepoints A, B, C the queue becomes C, A, B, C: four
                // passes, matching the recoverySpCount + 1 divisor used for the progress span
                // below.
                if (savepoints.size() > 1) {
                    savepoints.add(0, savepoints.get(savepoints.size() - 1));
                }
                // The next-savepoint mode starts off and is switched on after a pass whose
                // savepoint differs from the final one.
                request.getParentContext().setNextSavepoint(false);
            }
            
            JobObjectRunListener jobObjectRunListener = request.getJobObjectRunListener();
            ProgressListener progressListener = jobObjectRunListener.getProgressListener();
            // Wraps the caller's listener so that every pass reports through it; it is given the
            // savepoint count, and each pass swaps in its own progress span.
            AggregatedJobObjectRunListener aggregatedJobObjectRunListener = new AggregatedJobObjectRunListener(alerter, request.getJobObjectRunListener(), this.recoverySpCount);
            // Each pass gets an equal share of the scale: 10 000 at high precision, otherwise 100,
            // divided by the number of passes, which is recoverySpCount + 1 when there is more
            // than one savepoint. For example, 3 savepoints at normal precision gives 25 per pass,
            // so the spans are 0-25, 25-50, 50-75 and 75-100. An empty list gives 0 without
            // dividing at all.
            int spProgressSpan = savepoints.isEmpty() ? 0 : (progressListener.isHighPrecision() ? 10_000 : 100) / (this.singleSavepoint ? 1 : this.recoverySpCount + 1);
            
            /*
             * Go through all savepoints that need to be recovered.
             */
            RunJobObjectActionResponse skippedResponse = null;
            // An explicit iterator is used so that each finished pass can be removed from the
            // queue while iterating.
            for (Iterator<Savepoint> i = savepoints.iterator(); i.hasNext();) {
                // A stop is checked before every pass, so a stop between passes returns without
                // starting the next copy and without finishing the data-copy step.
                if (isStopped()) {
                    return RunJobObjectActionResponse.stopped();
                }
                
                Savepoint savepoint = i.next();
                
                // reconnect source object, reconnected objects will be used during running
                jobObject = gr.reattach(jobObject);
                // without a custom state yet, this run creates the vm
                if (jobObject.getCustomState() == null) {
                    alerter.l7info(Options.prefixedBy(jobObject, savepoint), "services.tape.job.action.run.sp.create.vm");
                }
                // The pass counter is logged when there is a custom state or a single savepoint;
                // on the first pass of a multi-savepoint queue with no custom state, only the VM
                // creation line appears.
                if (singleSavepoint || jobObject.getCustomState() != null) {
                    alerter.l7info(Options.prefixedBy(jobObject, savepoint), "services.tape.job.action.run.sp", this.recoveredSpCount + 1, this.recoverySpCount);
                }
                
                // prepare the progress listener
                boolean lastSavepoint = singleSavepoint || (this.recoveredSpCount == this.recoverySpCount);
                // lastSavepoint holds only on the final pass: for three savepoints the passes are
                // counted 0 to 3 and the equality holds at 3, while a single savepoint is last on
                // its only pass. Pass k reports within k and k + 1 spans, so with a span of 25 the
                // pass counted 1 moves from 25 to 50.
                int progress = this.recoveredSpCount * spProgressSpan;
                ProgressListener spProgressListener = progressListener.withSpan(progress, (this.recoveredSpCount + 1) * spProgressSpan);
                aggregatedJobObjectRunListener.setProgressListener(spProgressListener);

                // runBySavepoint and preparePluginCall read the listener from the request, so the
                // aggregated listener must be set before each call.
                request.setJobObjectRunListener(aggregatedJobObjectRunListener);

                RunJobObjectActionResponse response = runBySavepoint(request, savepoint, lastSavepoint);
                
                // A skip is remembered and the loop goes on; a later skip replaces an earlier one,
                // and the stored skip becomes the overall result if nothing fails.
                switch (response.getResult()) {
                case SKIPPED:
                    skippedResponse = response;
                    break;
                case OK:
                    // nothing to do, continue
                    break;
                case FAILED:
                case STOPPED:
                    // The data-copy step is finished on the aggregated listener before the failure
                    // or stop is returned.
                    aggregatedJobObjectRunListener.finishDataCopy();
                    return response;
                default:
                    // An unknown result becomes an exception, which the outer catch reports as a
                    // failed, retryable response.
                    throw new FeatureNotSupportedException("unknown response type: " + response.getResult());
                }
                
                // proceed to next savepoint, set save point operation
                if (!savepoint.getId().equals(savepoints.get(savepoints.size() - 1).getId())) {
                    // The comparison uses the final entry of the queue, which is still present
                    // because removal comes after it. For queue C, A, B, C the first pass (C)
                    // leaves the flag unchanged, A and B switch it on, and nothing here switches
                    // it back off.
                    request.getParentContext().setNextSavepoint(true);
                }
                // Removes the finished pass from the field, so the queue only holds passes not yet
                // run; removing before the comparison above would leave the list empty on the
                // final pass.
                i.remove();
                
                // close the last plugin call
                try {
                    // The plugin call is closed only after the final pass; a failure there is
                    // logged and does not change the result.
                    if (lastSavepoint) {
                        closeLastPluginCall(jobObject);
                    }
                } catch (Throwable t) {
                    alerter.error(t);
                }
                this.recoveredSpCount++;
                // Progress is reported at the end of the pass's span; the logged value divides it
                // by 100, which gives a percentage on the high-precision scale.
                progress = this.recoveredSpCount * spProgressSpan;
                jobObjectRunListener.reportProgress(progress);
                alerter.l7info("services.jobrunner.jo.action.backup.done.sp", savepoint.getUuid(), progress / 100f);
            }
            
            // Zero here means no pass has finished on this instance; since every pass inside the
            // loop either returns or counts, the queue was empty, and the data-copy step is marked
            // skipped instead of finished.
            if (this.recoveredSpCount == 0) {
                aggregatedJobObjectRunListener.skipStepDataCopy();
            } else {
                aggregatedJobObjectRunListener.finishDataCopy();
            }
            return skippedResponse != null ? skippedResponse : RunJobObjectActionResponse.succeeded();
        } catch (Throwable t) {
            alerter.error(t);
            return RunJobObjectActionResponse.failed(t).setCanRetry(true);
        }
    }

    /**
     * Runs one pass: it locks resources for the savepoint, builds and runs the plugin job on the
     * current cartridge, and records how reading that cartridge ended. When the copy fails because
     * the savepoint is incomplete on this cartridge, it selects the next cartridge and calls
     * itself again with the same savepoint, recursing once per cartridge switch. On the final pass
     * it also checks that the recovered VM is accounted in the inventory.
     */
    private RunJobObjectActionResponse runBySavepoint(RunJobObjectActionRequest request, Savepoint savepoint, boolean lastSavepoint)
    {
        try {
            /*
             * Select and lock resources needed for recovery.
             */
            RunJobObjectActionResponse response = recoveryTapeBackupToVmJobService.selectAndLockJobResources(request, savepoint);
            // Any result other than OK from the lock step, including a skip, is returned unchanged
            // to the loop in run.
            if (!response.isOk()) {
                return response;
            }

            /*
             * Get data from context objects.
             */
            JobRunContext jobRunContext = request.getParentContext();
            JobObjectRunContext jobObjectRunContext = request.getContext();
            Job job = jobObjectRunContext.getJob();
            JobObject jobObject = gr.reattach(jobObjectRunContext.getSourceObject());
            JobExecution jobExecution = gr.get(JobExecution.class, jobRunContext.getJobExecutionId());
            TapeCartridgeExecutionOrderState tapeJobState = jobObjectRunContext.getParentContext().getActionState(TapeCartridgeExecutionOrderState.class);
            RecoveryBackupFromTapeJobObjectState recoveryState = request.getContext().getActionState(RecoveryBackupFromTapeJobObjectState.class);
            HypervisorPluginHolder holder = jobRunContext.getActionState(HypervisorPluginHolder.class);
            SelectAndLockTransportersResponse detectionResponse = jobObjectRunContext.getActionState(SelectAndLockTransportersResponse.class);
            SourceObjectInfo srcInfo = jobObjectRunContext.getSrcInfo();
            BackupObject sourceItem = InventoryUtils.getExisting(gr, jobObject.getSourceVid());
            JobService pluginJobService = holder.getJobService(sourceItem.getHvType());

            // The transporters come from the selection response stored in the job object context;
            // the target transporter may be null, which preparePluginCall allows.
            TransporterHost sourceTransporter = detectionResponse.getSourceTransporter();
            TransporterHost targetTransporter = detectionResponse.getTargetTransporter();
            // The plugin job is always told to process one disk here.
            int disksToProcess = 1;
            BandwidthAllocationState bandwidthAllocationState = jobObjectRunContext.getActionState(BandwidthAllocationState.class);

            // prepare dataCopy service request
            // start copy data
            TapeCartridge sourceCartridge = recoveryState.getCurrentCartridge();
            // Tells whether the current cartridge holds the end of the savepoint; the plugin job
            // is marked as the last recovery point only when this and lastSavepoint are both true.
            boolean lastSavepointPart = recoveryTapeBackupToVmJobService.isLastSavepointPart(recoveryState.getCurrentSavepoint(), sourceCartridge);
            alerter.l7info(Options.prefixedBy(jobObject, savepoint, sourceCartridge),
                           "services.tape.job.run.by.sp", lastSavepoint, lastSavepointPart);
            final JobObject finalJobObject = jobObject;
            final Savepoint finalSavepoint = savepoint;
            // The plugin request is built inside gr.readAndReturn. The bandwidth limit is null
            // when no allocation state is stored, and the next-savepoint flag is read from the job
            // run context at this moment.
            ExecuteJobRequest pluginJobRequest = gr.readAndReturn(new ExecuteAndReturnClosure() {
                @Override
                public <T> T execute() throws Exception {
                    return (T)preparePluginCall(finalJobObject, jobExecution, sourceTransporter, targetTransporter,
                                    jobRunContext.getJobRunStatistics().getJobStarted(), disksToProcess,
                                    request.getJobObjectRunListener(), bandwidthAllocationState == null ? null : bandwidthAllocationState.getBandwidthLimit(),
                                    sourceCartridge, finalSavepoint, lastSavepoint, lastSavepointPart, jobRunContext.isNextSavepoint());
                }
            });
            
            // After the copy, a failed result closes this activity through the failed-cartridge
            // call below, and an OK or stopped result through the normal finish call.
            recoveryTapeBackupToVmJobService.startReadingCartridgeActivity(tapeJobState, sourceCartridge, getCurrentInitiator(jobRunContext), jobRunContext.getInitiatedByInfo());
            RunDataCopyRequest runDataCopyRequest = new RunDataCopyRequest().setSrcInfo(srcInfo).setPluginRequest(pluginJobRequest).setPluginJobService(pluginJobService)
                            .setContext(jobObjectRunContext);
            RunDataCopyResponse runDataCopyResponse = runDataCopyCall(runDataCopyRequest);
            response = createResponse(runDataCopyResponse);
            
            // error: switch to other cartridge
            if (response.isFail()) {
                TapeBackupRecoveryFinishedJobStateInfo jobStateInfo = null;
                // The plugin's last state goes into the failed-cartridge record only when it is
                // the tape recovery finished state; otherwise null is passed.
                if (runDataCopyResponse.getLastPluginJobState() != null && runDataCopyResponse.getLastPluginJobState() instanceof TapeBackupRecoveryFinishedJobStateInfo) {
                    jobStateInfo = (TapeBackupRecoveryFinishedJobStateInfo) runDataCopyResponse.getLastPluginJobState();
                }
                recoveryTapeBackupToVmJobService.finishReadingFailedCartridgeActivity(job, jobObject, jobStateInfo,
                                                                                      tapeJobState, sourceCartridge, recoveryTapeBackupToVmJobService.convertToReasonText(runDataCopyResponse.getPluginReason()),
                                                                                      getCurrentInitiator(jobRunContext), jobRunContext.getInitiatedByInfo());
                // A failed pass switches the next-savepoint mode off, so a repeated copy starts
                // without it.
                jobRunContext.setNextSavepoint(false);
                // An incomplete savepoint gets another try on the next cartridge. Any other
                // failure falls through and is returned, since the OK or stopped block below does
                // not run for it.
                if(runDataCopyResponse.isFailedByIncompleteSavepoint()) {
                    /*
                     * if savepoint is incomplete, we try to switch to other cartridge and run the savepoint again 
                     */
                    response = recoveryTapeBackupToVmJobService.selectNextCartridge(request);
                    if (response.isOk()) {
                        // The recursion repeats the whole pass, including resource locking and the
                        // lastSavepointPart check for the new cartridge.
                        return runBySavepoint(request, savepoint, lastSavepoint);
                    }
                    return response;
                }
            }

            // success or stopped
            if (response.isOk() || response.isStopped()) {
                recoveryTapeBackupToVmJobService.finishReadingCartridge(tapeJobState, sourceCartridge, recoveryTapeBackupToVmJobService.convertToReasonText(runDataCopyResponse.getPluginReason()),
                                                                        getCurrentInitiator(jobRunContext), jobRunContext.getInitiatedByInfo());
                /*
                 * if this is the last savepoint, confirm the recovered VM is in inventory, if not, it will be skipped;
                 * the check is done even if stopped
                 */
                if (lastSavepoint) {
                    // A skip reason turns only an OK result into a skip; a stopped result is
                    // returned as stopped. Exceptions thrown by the analysis reach the catch below
                    // and fail the pass.
                    String skipReason = analyzeTargetObject(runDataCopyResponse, jobObject, srcInfo, response.isStopped());

                    if (skipReason != null && response.isOk()) {
                        recoveredVmInventorySkipNotifier.notifyRecoveredVmNotAccounted(jobObject, resolveRecoveredVmName(srcInfo));
                        response = RunJobObjectActionResponse.skipped(skipReason);
                    }
                }
            }

            return response;
        } catch (Throwable t) {
            alerter.error(t);
            // Failures are retryable unless the throwable is a JobActionException that says
            // otherwise, such as the missing encryption password in preparePluginCall.
            return RunJobObjectActionResponse.failed(t).setCanRetry(!(t instanceof JobActionException) || ((JobActionException) t).isCanRetry());
        }
    }

    @Override
    public int getRunWeight(JobObjectRunContext jobObjectRunContext)
    {
        // The run weight is a fixed 100, whatever the number of savepoints or cartridges, and the
        // post-run weight below is a fixed 2.
        return 100;
    }

    @Override
    public int getPostRunWeight(JobObjectRunContext jobObjectRunContext)
    {
        return 2;
    }
    
    /**
     * Before the inherited close, copies the target VM's managed object id and name into the last
     * plugin job. Nothing is set when there is no last plugin job, no target vid, or no VM for
     * that vid.
     */
    @Override
    protected void closeLastPluginCall(SourceObject sourceObject) throws JobRunnerException 
    {
        com.company.product.api.plugin.features.job.model.Job pluginJob = getLastPluginJob();
        if (pluginJob != null) {
            JobObject jobObject = gr.reattach(sourceObject);
            if (jobObject.getTargetVid() != null) {
                VirtualMachine vm = InventoryUtils.get(gr, jobObject.getTargetVid());
                // The cast below relies on the last plugin job being a TapeBackupRecoveryJobImpl,
                // the type that preparePluginCall builds.
                if (vm != null) {
                    ((TapeBackupRecoveryJobImpl)pluginJob).setTargetVm(new JobObjectInfo(vm.getMorId(), vm.getName()));
                }
            }
        }
        super.closeLastPluginCall(sourceObject);
    }
    
    /**
     * Builds the plugin job for one pass, together with the listeners and lock service the plugin
     * calls back into. It reads the job, the source backup object and the target location from the
     * job object, resolves the target transporter VM when a target transporter is given, and
     * derives mappings, naming, transport, thin-disk and encryption settings. It then stamps the
     * job with the savepoint identifiers and the last-point flags.
     */
    @SuppressWarnings("unused")
    private ExecuteJobRequest preparePluginCall(
                                    SourceObject jobObject, JobExecution jobExecution, TransporterHost sourceTransporter, TransporterHost targetTransporter, DateTime startTime, int disksToProcess, JobObjectRunListener jobObjectRunListener,
                                    @N Long bandwidthLimit, TapeCartridge tapeCartridge, Savepoint savepoint, boolean lastSavepoint, boolean lastSavepointPart, boolean nextSavepoint)
                                                    throws Exception
    {
        // prepare all entities needed for prepare a recovery request.
        jobObject = gr.reattach(jobObject);
        Job job = jobObject.getJob();
        jobExecution = gr.reattach(jobExecution);
        TapeBackupRecoveryJobImpl pluginJob = new TapeBackupRecoveryJobImpl();
        BackupObject sourceItem = InventoryUtils.getExisting(gr, jobObject.getSourceVid());

        // The target location must exist and carry a VMware discovery item; the target VM may be
        // absent, and the plugin job then gets no target VM.
        Pair<String, Long> targetLuInfo = InventoryTypeService.fromVid(jobObject.getTargetLuVid());
        Identifiable targetLu = InventoryUtils.getExisting(gr, targetLuInfo);
        VirtualMachine targetItem = InventoryUtils.get(gr, jobObject.getTargetVid());
        VmwareDiscoveryItem targetDi = ((DiscoveryItemAware<VmwareDiscoveryItem>) targetLu).getDiscoveryItem();

        TransporterHostInfo sourceTransporterInfo = PluginDtoHelperService.toPluginType(sourceTransporter);
        // Without a target transporter, both the resolved transporter VM and its plugin info stay
        // null, and the volatile object listener gets no transporter discovery item.
        ResolveTransporterVmResponse targetTransporterVmResponse = 
                targetTransporter != null ? vmwareTransporterVmResolver.resolveTransporterVm(targetDi, targetTransporter) : null;
        VmwareTransporterHostInfo targetTransporterInfo = null;
        if (targetTransporter != null) {
            targetTransporterInfo = vmwarePluginDtoHelperService.toPluginType(targetTransporter,
                    targetTransporterVmResponse.getHostInfo(), targetTransporterVmResponse.getVirtualMachine());
        }
        TargetHostInfo targetHostInfo = vmwarePluginDtoHelperService.toPluginType(targetLu, targetDi);
        
        // prepare mapping info
        Pair<String, Long> spInfo = InventoryTypeService.fromVid(jobObject.getSavepointVid());
        // The mappings and the encryption info come from the savepoint stored on the job object (a
        // null id when it has none), not from the savepoint parameter, which only supplies the
        // identifiers sent to the plugin.
        SavepointSelectionResponse spSelectionResult = savepointService.selectSavepoint(spInfo == null ? null : spInfo.getTwo(), sourceItem, false);
        Map<String, String> vdiskMapping = dataCopyProcessingService.createDiskMappingForRecovery(job, jobObject, getActivityType(), spSelectionResult, mappingResolver);
        Map<String, String> vnicMapping = dataCopyProcessingService.createNicMappingForRecovery(jobObject, spSelectionResult, mappingResolver);
        JobOptions jobOptions = job.getJobOptions();
        String targetVmName = jobOperationUtilityService.createTargetObjectName(job.getType(), jobOptions.getNamingType(), sourceItem.getName(), jobObject.getTargetName());
        String annotation = Lang.get("vmware.services.job.execution.annotation", BrandingResolver.getApplicationName(), 
                RenderingUtils.prettyDate(null, LocaleUtils.getTimestampFormat10()));
        // Kept for resolveRecoveredVmName, which names the recovered VM in skip messages and
        // notifications.
        preparedTargetVmName = targetVmName;
        
        String folderMorId = null;
        // The folder is optional; without it, no folder id goes into the mapping info.
        Folder folder = InventoryUtils.get(gr, jobObject.getTargetVmFolderVid());
        if (folder != null) {
            folderMorId = folder.getMorId();
        }
        
        String targetConfigStorageMorId = mappingResolver.resolveConfigFileTargetStorage(jobObject);
        BackupRecoveryMappingInfo mappingInfo = new BackupRecoveryMappingInfo(targetConfigStorageMorId, folderMorId, vdiskMapping, vnicMapping);

        JobConstants.TRANSPORT_MODE transporterMode = DtoHelperService.convertTo(JobConstants.TRANSPORT_MODE.class, jobOptions.getTransporterMode());
        // Only the NORMAL encryption mode turns on encryptData, and only FORCE_THIN forces thin
        // disks.
        boolean useEncryption = JobOptions.ENCRYPTION_MODE.NORMAL.equals(jobOptions.getEncryptionMode());
        boolean convertToDiskToThin = JobOptions.THIN_DISK_MODE.FORCE_THIN.equals(jobOptions.getThinDiskMode());

        JobConstants.NETWORK_ACCELERATION_MODE networkAccelerationMode = getNetworkAccelerationMode(sourceTransporter, targetTransporter, job, sourceItem, false);

        // The start time is converted to the job's time zone and used both as a date and as
        // English formatted text.
        DateTime jobStart = DatetimeUtils.toTimezone(startTime, job.resolveTimezone());

        // check backup encryption settings
        BackupEncryptionInfo backupEncryptionInfo = savepointEncryptionOptionsService.getSavepointEncryptionInfo(spSelectionResult.getSavepoint(), jobOptions.getEncryptionPasswordId());
        // A backup that is encrypted but still needs a password raises an alarm and throws a
        // JobActionException marked not retryable, so runBySavepoint returns a failure with retry
        // off.
        if (backupEncryptionInfo.isUseBackupEncryption() && backupEncryptionInfo.isNeedPassword()) {
            alarm(new EventBecr002(job, sourceItem, describe(job)));
            throw new JobActionException(Lang.get("services.jobrunner.jo.action.backup.encryption.password.not.provided"), false);
        }

        // perform transporters validation
        if (backupEncryptionInfo.isUseBackupEncryption()) {
            // Transporters are validated for compatibility only when the backup itself is
            // encrypted.
            validateCompatibleTransporter(job, sourceItem, sourceTransporter, targetTransporter);
        }

        // The job is flagged as the last recovery point only when the final pass reaches the
        // cartridge holding the end of the savepoint; a new random UUID is made for every pass and
        // every cartridge retry.
        pluginJob.setName(job.getName())
                .setInitialAnnotation(annotation)
                .setUuid(UUID.randomUUID().toString())
                .setJobStartDate(jobStart)
                .setSourceTransporter(sourceTransporterInfo)
                .setTargetTransporter(targetTransporterInfo)
                .setDisksToProcess(disksToProcess)
                .setSourceBackupDataStorage(recoveryTapeBackupToVmJobService.getPluginBackupDataStorage(tapeCartridge))
                .setTargetHostInfo(targetHostInfo)
                .setSourceBackupObject(new JobObjectInfo(sourceItem.getUuid(), sourceItem.getName()))
                .setTargetVm(targetItem == null ? null : new JobObjectInfo(targetItem.getMorId(), targetItem.getName()))
                .setSingleRecoveryPoint(this.singleSavepoint)
                .setLastRecoveryPoint(lastSavepoint && lastSavepointPart)
                .setSourceVmTemplate(sourceItem.isVmTemplate())
                .setMappingInfo(mappingInfo)
                .setTargetVmName(targetVmName)
                .setSourceSavepointIdentifier(savepoint.getUuid())
                .setInternalSourceIdentifier(savepoint.getInternalSavepointIdentifier())
                .setNextSavepoint(nextSavepoint)
                .setPowerVmOn(jobOptions.getPowerVmsOn())
                .setGenerateMac(jobOptions.getGenerateMac())
                .setRecoveryType(PluginDtoHelperService.toPluginType(jobOptions.getRecoveryType()))
                .setConvertToThinDisk(convertToDiskToThin)
                .setNetworkAccelerationMode(networkAccelerationMode)
                .setTransporterMode(transporterMode)
                .setEncryptData(useEncryption)
                .setFormattedJobStartDate(LocaleUtils.toStringEnglish(jobStart, LocaleUtils.getTimestampFormat10()))
                .setBandwidthLimit(bandwidthLimit)
                .setProfilingEnabled(jobOptions.isProfilingEnabled())
                .setBackupEncryptionInfo(backupEncryptionInfo)
                ;

        // The plugin receives the job object's current custom state, which is null while none has
        // been stored; the custom state listener below is given the same job object.
        pluginJob.setCustomState(jobObject.getCustomState());

        // One account snapshot is shared by every listener and by the lock service built for this
        // request.
        BasicAccountInfo accountInfo = BasicAccountInfo.create();
        JobProgressListenerImpl jpl = new JobProgressListenerImpl(alerter, runAsService, sourceItem.getName(), targetVmName, accountInfo, jobObjectRunListener);
        JobCustomStateListenerImpl csl = new JobCustomStateListenerImpl(alerter, runAsService, gr, jobObject, accountInfo);
        VmwareJobVolatileObjectListener vol = new VmwareJobVolatileObjectListener(volatileObjectService, gr, runAsService, accountInfo, job,
                                                        null, targetDi, null, targetTransporterVmResponse == null ? null : targetTransporterVmResponse.getDiscoveryItem(), activity);
        PluginEventListener jel = new VmwareJobPluginEventListener(EventConstants.SOURCE.JOB_EXECUTION, activity, integrationLocatorService, alerter, accountInfo, job, jobExecution, jobObject,
                                                        sourceTransporter, targetTransporter, targetVmName, null, null);

        // Locks that the plugin takes are owned by the job.
        PluginLockService pluginLockService = new PluginLockServiceImpl(alerter, runAsService, lockService, LockOwner.create(job), LockingConstants.LOCK_REASON.REPLICATION_JOB_RUN, accountInfo);

        return new ExecuteJobRequest().setJob(pluginJob)
                        .setJobProgressListener(jpl)
                        .setCustomStateListener(csl)
                        .setJobVolatileObjectListener(vol)
                        .setJobStopListener(getPluginStopListener())
                        .setJobEventListener(jel)
                        .setLockService(pluginLockService)
                        ;
    }

    /**
     * Analyzes result of the job.
     */
    private String analyzeTargetObject(RunDataCopyResponse runDataCopyResponse, JobObject jobObject, SourceObjectInfo srcInfo, boolean wasStopped)
                    throws JobRunnerException
    {
        // we didn't get last job state, nothing to analyze
        JobStateInfo lastJobState = runDataCopyResponse.getLastPluginJobState();
        // Returns null, meaning nothing to skip, when the copy did not end with the tape recovery
        // finished state, including when no state was received.
        if (!(lastJobState instanceof TapeBackupRecoveryFinishedJobStateInfo)) {
            return null;
        }
        final TapeBackupRecoveryFinishedJobStateInfo finishedJob = (TapeBackupRecoveryFinishedJobStateInfo) lastJobState;
        // we didn't get any hint on recovered vm, nothing to analyze
        if (finishedJob.getRecoveredVmIdentifier() == null) {
            // Without a recovered VM identifier, a stopped copy returns null, while a copy that
            // was not stopped is an error.
            if (wasStopped) {
                // stopped, does not matter what happened
                return null;
            } else {
                throw new JobRunnerException(Lang.get("vmware.services.jobrunner.jo.action.backup.recovery.no.vm2", srcInfo.getName()));
            }
        }
        jobObject = gr.reattach(jobObject);
        VmDiscoverySkipReason accountSkipReason = null;
        // search for target object by identifier
        try {
            
            // The recovered VM is looked up by its managed object id in the datacenter of the
            // target location, read inside gr.readAndReturn; the cast requires that location to be
            // DatacenterAware.
            final String targetVid = jobObject.getTargetLuVid();
            AccountVirtualMachineRequest accountRequest = gr.readAndReturn(new ExecuteAndReturnClosure() {
                @Override
                public <T> T execute() throws Exception {
                    DiscoveryItemAware<VmwareDiscoveryItem> targetLu = InventoryUtils.getExisting(gr, targetVid);
                    String morId = finishedJob.getRecoveredVmIdentifier();
                    return (T)new AccountVirtualMachineRequest(morId, ((DatacenterAware) targetLu).getDatacenter());
                }
            });
            AccountVirtualMachineResponse accountResponse = this.vmwareDiscoveryService.accountVirtualMachine(accountRequest);
            VirtualMachine vm = accountResponse.getVm();
            accountSkipReason = accountResponse.getSkipReason();
            // When found, the VM is linked as the job object's target and saved; the skip reason
            // is kept for the case where it is not found.
            if (vm != null) {
                vm = gr.reattach(vm);
                jobObject.setTargetVid(InventoryTypeService.toVid(vm));
                gr.save(jobObject);
            }
        } catch (Throwable t) {
            // any error while accounting the recovered vm fails the job
            throw new JobRunnerException(t);
        }

        // A target vid counts here whether it was just set or already present, so a VM linked
        // earlier also passes; the edit changes are applied and saved inside gr.write, and null is
        // returned.
        if (jobObject.getTargetVid() != null) {
            try {
                JobObject finalJobObject = jobObject;
                gr.write(() -> {
                    // reattach objects to update
                    JobObject jo = gr.reattach(finalJobObject);
                    jo.applyEditChanges();
                    gr.save(jo);
                });
            } catch (Exception e) {
                // any error while updating the job object fails the job
                throw new JobRunnerException(e);
            }
            return null;
        } else {
            // Only a parent host not visible in the tenant yields a skip message with the VM name
            // and identifier; any other outcome without a target throws.
            if (accountSkipReason == VmDiscoverySkipReason.PARENT_HOST_NOT_VISIBLE_IN_TENANT) {
                return Lang.get("vmware.services.jobrunner.jo.action.backup.recovery.skipped.host", resolveRecoveredVmName(srcInfo),
                                finishedJob.getRecoveredVmIdentifier());
            } else {
                throw new JobRunnerException(Lang.get("vmware.services.jobrunner.jo.action.backup.recovery.no.vm1", srcInfo.getName()));
            }
        }
    }

    private String resolveRecoveredVmName(SourceObjectInfo srcInfo)
    {
        // Uses the target name from the latest plugin request and falls back to the source name
        // when none has been built on this instance.
        return preparedTargetVmName != null ? preparedTargetVmName : srcInfo.getName();
    }

    @SuppressWarnings("javadoc")
    @Override
    public RunJobObjectActionResponse postRun(RunJobObjectActionRequest request)
    {
        // Prepared tape resources are reset first; a failure there is logged, and the inherited
        // post-run still runs.
        try {
            recoveryTapeBackupToVmJobService.resetPreparedResources(request);
        } catch (Throwable t) {
            alerter.error(t);
        }
        return super.postRun(request);
    }
}
