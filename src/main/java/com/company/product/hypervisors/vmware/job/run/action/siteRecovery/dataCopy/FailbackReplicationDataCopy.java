/*
 * Copies replication data for one site recovery item during a VMware failback. It builds a plugin
 * job request from action states saved earlier in the contexts: the plugin holder, the locked
 * source and target transporters, and the differential mode. It then runs the request and retries
 * once if a corrupted savepoint or an invalid disk mapping is detected. A succeeded or stopped
 * result is analysed and its temporary savepoint UUIDs are added to the item context. The bean has
 * prototype scope, so runCount belongs to one instance and counts that instance's runs; it feeds
 * the disk-count calculation on later attempts.
 */
package com.company.product.hypervisors.vmware.job.run.action.siteRecovery.dataCopy;

import com.company.product.api.plugin.features.job.JobService;
import com.company.product.api.plugin.features.job.call.ExecuteJobRequest;
import com.company.product.api.plugin.misc.call.ExtendedCallResult;
import com.company.product.hypervisors.vmware.discovery.core.model.OriginalInfo;
import com.company.product.hypervisors.vmware.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.vmware.job.run.action.dataCopy.VmwareReplicationService;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.event.EventConstants;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.job.jobExecution.model.JobExecution;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobOptions;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.jobRunner.JobRunContext;
import com.company.product.services.job.run.jobRunner.exception.JobRunnerException;
import com.company.product.services.job.run.processing.action.job.createExecutionSteps.SourceObjectInfo;
import com.company.product.services.job.run.processing.action.job.plugin.HypervisorPluginHolder;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionItemContext;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionItemRequest;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionItemResponse;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.listeners.SiteRecoveryActionItemProgressListener;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.listeners.SiteRecoveryActionItemStopListener;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.listeners.SiteRecoveryCustomStateListenerImpl;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.call.RunDataCopyRequest;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.call.RunDataCopyResponse;
import com.company.product.services.job.run.processing.service.differential.call.GetDifferentialModeResponse;
import com.company.product.services.job.run.processing.service.transporterDetection.call.SelectAndLockTransportersResponse;
import com.company.product.utils.DatetimeUtils;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component(value = "SiteRecoveryVmwareFailbackReplicationDataCopy")
@Scope("prototype")
public class FailbackReplicationDataCopy extends AbstractDataCopyVmware {

    @Autowired
    private VmwareReplicationService replicationService;

    /**
     * Incremented after every call to run, whether it succeeded or threw, and passed to
     * determineProcessedDiskCount so later attempts can change how many disks are processed.
     */
    private int runCount = 0;

    @Override
    public RunSiteRecoveryActionItemResponse run(final RunSiteRecoveryActionItemRequest request) {
        try {
            try {
                final JobRunContext context = request.getJobRunContext();
                RunSiteRecoveryActionItemContext actionItemContext = request.getActionItemContext();
                // A single timestamp is taken here and used both to build the plugin request and
                // to analyse the target, so both refer to the same execution start.
                DateTime executionStartTime = DatetimeUtils.getCurrentDatetime();
                RunDataCopyResponse runDataCopyResponse = runInternal(context, actionItemContext, executionStartTime, request);
                RunSiteRecoveryActionItemResponse response = createResponse(runDataCopyResponse);
                // Failed results skip target analysis; stopped runs are analysed too, so
                // savepoints created before the stop are still recorded.
                if (response.isSucceeded() || response.isStopped()) {
                    final String[] savepointUuidList = replicationService.analyzeTargetObject(runDataCopyResponse,
                            executionStartTime, request.getSiteRecoveryObject(), actionItemContext.getSrcInfo(), response.isStopped());
                    // A null array means there is nothing to record, so the context keeps its
                    // current list.
                    if (savepointUuidList != null) {
                        // The first set of UUIDs starts the list, and later runs of this item
                        // append to it instead of replacing earlier entries.
                        if (request.getActionItemContext().getTemporarySavePointUuids() == null) {
                            request.getActionItemContext().setTemporarySavePointUuids(savepointUuidList);
                        } else {
                            request.getActionItemContext().addTemporarySavePointUuids(savepointUuidList);
                        }
                    }
                }

                return response;
            } catch (Throwable t) {
                alerter.error(t);
                // Unexpected errors are logged and reported as retryable failures instead of being
                // passed up to the caller.
                return RunSiteRecoveryActionItemResponse.failed(t)
                        .setCanRetry(true);
            }
        } finally {
            // This sits in a finally block, so runCount also counts attempts that ended in an
            // exception.
            runCount++;
        }
    }

    @Override
    public int getRunWeight() {
        return 100;
    }

    @Override
    public int getPostRunWeight() {
        return 2;
    }

    /**
     * Makes at most two plugin calls. A second call is made only when the first did not report a
     * hypervisor differential error and either a corrupted savepoint or an invalid disk mapping is
     * detected. The second response replaces the first.
     */
    private RunDataCopyResponse runInternal(JobRunContext context, RunSiteRecoveryActionItemContext actionItemRunContext, DateTime executionStartTime, RunSiteRecoveryActionItemRequest runActionItemRequest) throws Exception {
        RunDataCopyRequest request = createDataCopyRequest(actionItemRunContext, context, executionStartTime, getLastFailureReason(actionItemRunContext), runActionItemRequest);


        RunDataCopyResponse response = runDataCopyCall(
                request);
        if (response.hasPluginReason(ExtendedCallResult.REASON.HYPERVISOR_DIFFERENTIAL_ERROR)) {
            // A differential error stops further retries of this item, and no immediate second
            // attempt is made.
            prohibitRetryOnDifferentialError(actionItemRunContext, response);
        } else {
            SourceObjectInfo srcInfo = actionItemRunContext.getSrcInfo();
            // The condition short-circuits: when detectVm already returns true, the disk-mapping
            // check is not evaluated.
            if (savepointCorruptionHandlingService.detectVm(runActionItemRequest.getSiteRecoveryObject(), response)
                    || dataCopyProcessingService.detectInvalidDiskMappingError(srcInfo, response, getStopListener())) {
                // The request is rebuilt rather than reused, so the last failure reason and the
                // disk count are worked out again for the second attempt.
                request = createDataCopyRequest(actionItemRunContext, context, executionStartTime, getLastFailureReason(actionItemRunContext), runActionItemRequest);
                response = runDataCopyCall(request);
            }
        }
        return response;
    }

    private RunDataCopyRequest createDataCopyRequest(final RunSiteRecoveryActionItemContext actionItemRunContext, final JobRunContext context, final DateTime executionStartTime,
                                                     final ExtendedCallResult.REASON lastPluginFailureReason, final RunSiteRecoveryActionItemRequest request) throws Exception {
        // The plugin holder, the transporter lock response and the differential-mode response must
        // already be in the contexts. If any is absent, the dereference below throws, and run
        // reports it as a retryable failure.
        HypervisorPluginHolder holder = context.getActionState(HypervisorPluginHolder.class);

        SelectAndLockTransportersResponse detectionResponse = actionItemRunContext.getActionState(SelectAndLockTransportersResponse.class);

        final GetDifferentialModeResponse differentialModeResponse = actionItemRunContext.getActionState(GetDifferentialModeResponse.class);
        SourceObjectInfo srcInfo = actionItemRunContext.getSrcInfo();

        final JobService   pluginJobService  = holder.getJobService(srcInfo.getHvType());
        final JobExecution  jobExecution   = gr.get(JobExecution.class, context.getJobExecutionId());

        // The first argument is true only when the last plugin failure was a generic transporter
        // error. Together with the allocated transporter load and runCount, it sets how many disks
        // this call processes.
        int disksToProcess = dataCopyProcessingService.determineProcessedDiskCount(ExtendedCallResult.REASON.GENERIC_TRANSPORTER_ERROR == lastPluginFailureReason, detectionResponse.getAllocatedLoad(), runCount);

        // The plugin request is built inside the closure given to readAndReturn, and the closure's
        // generic result is cast back to ExecuteJobRequest.
        final ExecuteJobRequest pluginJobRequest = (ExecuteJobRequest) gr.readAndReturn(new ExecuteAndReturnClosure() {

            @Override
            public <T> T execute() throws Exception {
                Job job = gr.reattach(request.getJobRunContext().getJob());

                final BasicAccountInfo accountInfo = BasicAccountInfo.createSystem();
                SourceObject sourceObject       = gr.reattach(request.getSiteRecoveryObject());
                // The source VM is fetched with getExisting, but the target with get, which can
                // give null; getFailbackName handles a missing target.
                VirtualMachine sourceItem     = (VirtualMachine) InventoryUtils.getExisting(gr, sourceObject.getSourceVid());
                VirtualMachine targetItem     = (VirtualMachine) InventoryUtils.get(gr, sourceObject.getTargetVid());

                // Options set on the site recovery action override the job's own options; the job
                // options are used only when the action has none.
                JobOptions jobOptions = request.getSiteRecoveryActionWithDetails().getOptions() == null
                                        ? job.getJobOptions()
                                        : request.getSiteRecoveryActionWithDetails().getOptions();
                JobOptions.APP_AWARE_MODE appAwareMode = jobOptions.getApplicationAwareMode();
                // Example: mode VSS_IGNORE_ERRORS with app-aware disabled on the source object
                // gives useAppAware false, and so appAwareIgnoreErrors is also false. Mode NONE
                // always turns app-aware off.
                boolean useAppAware         = !JobOptions.APP_AWARE_MODE.NONE.equals(appAwareMode) && sourceObject.getAppAwareEnabled();
                boolean appAwareIgnoreErrors = useAppAware && JobOptions.APP_AWARE_MODE.VSS_IGNORE_ERRORS.equals(appAwareMode);

                String targetName           = getFailbackName(sourceItem, targetItem);

                SiteRecoveryActionItemProgressListener progListener = new SiteRecoveryActionItemProgressListener(alerter, runAsService, sourceItem.getName(), targetName,
                                                                                                                    accountInfo, request.getActionItemContext().getProgressListener());
                SiteRecoveryCustomStateListenerImpl customStateListener    = new SiteRecoveryCustomStateListenerImpl(
                                alerter, runAsService, gr, sourceObject, accountInfo);
                SiteRecoveryActionItemStopListener  stopListener            = new SiteRecoveryActionItemStopListener(context);
                // The source and target transporters come from the earlier lock response, and the
                // differential tracking mode, fallback action and reset flag come from the stored
                // differential-mode response.
                return (T) replicationService.prepareReplicationPluginCall(
                        EventConstants.ACTIVITY.REPLICATION, executionStartTime, job, jobExecution, jobOptions, sourceObject, sourceItem, targetName,
                        detectionResponse.getSourceTransporter(), detectionResponse.getTargetTransporter(), disksToProcess, request.isTestMode(),
                        actionItemRunContext.isSkipSwap(), false, differentialModeResponse.getDifferentialTrackingMode(), differentialModeResponse.getDifferentialTrackingFallbackAction(),
                        differentialModeResponse.isResetHypervisorBeforeRun(), progListener, customStateListener, stopListener, null, useAppAware, appAwareIgnoreErrors, true, false);
            }
        });

        // The finished request carries the source info, the plugin request and the plugin job
        // service chosen for the source hypervisor type.
        return new RunDataCopyRequest()
                .setSrcInfo(srcInfo)
                .setPluginRequest(pluginJobRequest)
                .setPluginJobService(pluginJobService);
    }

    @Override
    protected void closeLastPluginCall(SourceObject actionObject, RunSiteRecoveryActionItemContext actionItemContext) throws JobRunnerException {
        // The target object is applied to the last plugin job before the superclass closes the
        // call, so the closing step sees the updated job.
        com.company.product.api.plugin.features.job.model.Job pluginJob = getLastPluginJob();
        replicationService.applyTargetToLastPluginJob(pluginJob, actionObject);
        super.closeLastPluginCall(actionObject, actionItemContext);
    }

    /**
     * Uses the existing target VM's name when there is one. Otherwise it uses the source's
     * original name, or else the source name plus a localized failback suffix. Example: no target,
     * no original info and a source named "web01" give "web01" followed by that suffix.
     */
    private String getFailbackName(VirtualMachine sourceVm, VirtualMachine targetVm) {
        String vmName   = (targetVm != null) ? targetVm.getName() : null;
        if (vmName == null) {
            OriginalInfo originalInfo   = sourceVm.getOriginalInfo();
            vmName      = (originalInfo != null ) ? originalInfo.getName() : sourceVm.getName() + Lang.get("services.job.utils.failback");
        }
        return vmName;
    }
}
