/*
 * Runs the data copy of a site recovery failback as a replication plugin call. run takes a start
 * time and calls runInternal, then converts the data-copy response. When the copy succeeded or was
 * stopped, it asks the replication service to analyze the target object and keeps any returned
 * savepoint UUIDs on the action item context as temporary savepoints. runInternal builds the
 * plugin request through createDataCopyRequest and can repeat the call once after a detected
 * savepoint corruption or invalid disk mapping. The instance keeps state across retries: runCount
 * grows with every run and feeds the disk-count decision of later requests.
 */
package com.company.product.hypervisors.hyperv.job.run.action.siteRecovery.dataCopy;

import com.company.product.api.plugin.features.job.JobService;
import com.company.product.api.plugin.features.job.call.ExecuteJobRequest;
import com.company.product.api.plugin.misc.call.ExtendedCallResult;
import com.company.product.hypervisors.hyperv.discovery.core.model.OriginalInfo;
import com.company.product.hypervisors.hyperv.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.hyperv.job.run.action.dataCopy.HypervReplicationService;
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
import com.company.product.services.job.run.processing.service.vss.AgentHolder;
import com.company.product.services.job.run.processing.service.vss.QuiescingServiceImpl;
import com.company.product.utils.DatetimeUtils;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component("SiteRecoveryHypervFailbackReplicationDataCopy")
@Scope(value=ConfigurableBeanFactory.SCOPE_PROTOTYPE)
public class FailbackReplicationDataCopy extends
        AbstractDataCopyHyperv {

    @Autowired
    private HypervReplicationService replicationService;

    /**
     * Counts run calls made on this instance, whatever their outcome, and is read by
     * createDataCopyRequest when deciding how many disks to process; prototype scope keeps the
     * count per instance.
     */
    private int runCount = 0;

    @Override
    public RunSiteRecoveryActionItemResponse run(
            final RunSiteRecoveryActionItemRequest request) {
        try {
            JobRunContext context = request.getJobRunContext();
            RunSiteRecoveryActionItemContext actionItemContext = request.getActionItemContext();
            // Taken once and passed both into the plugin request and to analyzeTargetObject, so
            // both use the same start time.
            DateTime executionStartTime = DatetimeUtils.getCurrentDatetime();
            RunDataCopyResponse runDataCopyResponse =  runInternal(context, actionItemContext,
                    executionStartTime,request);
            RunSiteRecoveryActionItemResponse response = createResponse(runDataCopyResponse);
            // Failed responses skip target analysis; a stopped copy is still analyzed, with the
            // stopped flag passed along.
            if(response.isSucceeded() || response.isStopped()) {
                String[] savepointUuidList = replicationService.analyzeTargetObject(runDataCopyResponse,
                        executionStartTime, request.getSiteRecoveryObject(),
                        actionItemContext.getSrcInfo(),response.isStopped());
                // A null list leaves the context untouched. Otherwise the first list sets the
                // UUIDs and later lists are appended, so savepoints from earlier runs of the same
                // item are kept.
                if (savepointUuidList != null) {
                    if(request.getActionItemContext().getTemporarySavePointUuids() == null) {
                        request.getActionItemContext().setTemporarySavePointUuids(savepointUuidList);
                    } else {
                        request.getActionItemContext().addTemporarySavePointUuids(savepointUuidList);
                    }
                }
            }
            return response;
        } catch (Throwable t) {
            alerter.error(t);
            return RunSiteRecoveryActionItemResponse
                    .failed(t)
                    .setCanRetry(true);
        } finally {
            // Incremented in finally so failed and thrown attempts raise the count as well.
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
     * Makes at most two plugin calls. On a hypervisor differential error it prohibits retry and
     * returns the first response. Otherwise, if either the savepoint corruption check or the
     * invalid disk mapping check reports true, it builds a new request and calls again once. The
     * second response is then returned whatever it holds.
     */
    private RunDataCopyResponse runInternal(JobRunContext context,
            RunSiteRecoveryActionItemContext actionItemContext,
            DateTime executionStartTime, RunSiteRecoveryActionItemRequest runActionItemRequest) throws Exception {

        RunDataCopyRequest request = createDataCopyRequest(actionItemContext, context, executionStartTime,
                getLastFailureReason(actionItemContext), runActionItemRequest);

        RunDataCopyResponse response = runDataCopyCall(request);

        if (response.hasPluginReason(ExtendedCallResult.REASON.HYPERVISOR_DIFFERENTIAL_ERROR)){
            // No second call in this branch; the first response is returned once retry has been
            // prohibited.
            prohibitRetryOnDifferentialError(actionItemContext, response);
        } else {
            SourceObjectInfo srcInfo = actionItemContext.getSrcInfo();
            if (
                    savepointCorruptionHandlingService.detectVm(runActionItemRequest.getSiteRecoveryObject(), response)
                    || dataCopyProcessingService.detectInvalidDiskMappingError(srcInfo, response, getStopListener())
               ) {
                // The request is built from scratch, and getLastFailureReason is called again
                // rather than reused from the first build.
                request = createDataCopyRequest(actionItemContext, context, executionStartTime,
                        getLastFailureReason(actionItemContext), runActionItemRequest);
                response = runDataCopyCall(request);
            }
        }
        return response;
    }

    /**
     * Reads state stored on the contexts by earlier actions: the plugin holder, the locked
     * transporters and the differential mode. It works out the disk count and prepares the plugin
     * job request inside a read closure. The result is wrapped with the source info and the plugin
     * job service for the source's hypervisor type.
     */
    private RunDataCopyRequest createDataCopyRequest(
            final RunSiteRecoveryActionItemContext actionItemContext,
            final JobRunContext context,
            final DateTime executionStartTime,
            final ExtendedCallResult.REASON lastPluginFailureReason, final RunSiteRecoveryActionItemRequest request)
            throws Exception {

        // These action states are used without null checks, so the actions that store them must
        // have run before this one.
        HypervisorPluginHolder holder = context.getActionState(HypervisorPluginHolder.class);

        final SelectAndLockTransportersResponse detectionResponse =
                actionItemContext.getActionState(SelectAndLockTransportersResponse.class);
        final GetDifferentialModeResponse differentialModeResponse =
            actionItemContext.getActionState(GetDifferentialModeResponse.class);

        SourceObjectInfo srcInfo = actionItemContext.getSrcInfo();

        JobService pluginJobService = holder.getJobService(srcInfo.getHvType());


        // The disk count depends on whether the last failure was a generic transporter error, on
        // the load allocated to the selected transporters and on how many runs this instance has
        // made.
        final int disksToProcess
                = dataCopyProcessingService.determineProcessedDiskCount(
                ExtendedCallResult.REASON.GENERIC_TRANSPORTER_ERROR == lastPluginFailureReason,
                detectionResponse.getAllocatedLoad(), runCount);

        final Job job = context.getJob();

        JobExecution jobExecution = gr.get(JobExecution.class, context.getJobExecutionId());
        ExecuteJobRequest pluginJobRequest = gr.readAndReturn(new ExecuteAndReturnClosure() {
            @Override
            public <T> T execute() throws Exception {
                BasicAccountInfo accountInfo = BasicAccountInfo.createSystem();
                // The site recovery object is reattached inside the closure; the source VM must
                // exist, while the target VM is looked up with get and passed on to
                // getFailbackName, which handles a null target.
                SourceObject sourceObject = gr.reattach(request.getSiteRecoveryObject());
                VirtualMachine sourceItem = InventoryUtils.getExisting(gr, sourceObject.getSourceVid());
                VirtualMachine targetItem = InventoryUtils.get(gr, sourceObject.getTargetVid());

                JobOptions.APP_AWARE_MODE appAwareMode = job.getJobOptions().getApplicationAwareMode();
                // App-aware processing needs both a job mode other than NONE and the source
                // object's own flag, and ignoring errors additionally needs VSS_IGNORE_ERRORS.
                // Example: mode VSS_IGNORE_ERRORS with the source flag off gives false for both.
                boolean useAppAware = !JobOptions.APP_AWARE_MODE.NONE.equals(appAwareMode) && sourceObject.getAppAwareEnabled();
                boolean appAwareIgnoreErrors = useAppAware && JobOptions.APP_AWARE_MODE.VSS_IGNORE_ERRORS.equals(appAwareMode);

                String targetName = getFailbackName(sourceItem, targetItem);

                SiteRecoveryActionItemProgressListener processListener =
                    new SiteRecoveryActionItemProgressListener(
                        alerter, runAsService, sourceItem.getName(), targetName, accountInfo,
                        request.getActionItemContext().getProgressListener());

                SiteRecoveryCustomStateListenerImpl customStateListener = new SiteRecoveryCustomStateListenerImpl(
                        alerter, runAsService, gr, sourceObject, accountInfo);

                SiteRecoveryActionItemStopListener stopListener = new SiteRecoveryActionItemStopListener(context);

                // The quiescing service is wired to this call's stop listener and initialized only
                // when an agent holder is on the context, and is passed to the plugin only then,
                // otherwise null. The casts require the injected service to be a
                // QuiescingServiceImpl.
                boolean agentInstalled = actionItemContext.hasActionState(AgentHolder.class);
                if (agentInstalled) {
                    ((QuiescingServiceImpl) quiescingService).setJobStopListener(stopListener);
                    ((QuiescingServiceImpl) quiescingService).init(actionItemContext);
                }

                // Options set on the site recovery action win, and the job's options are the
                // fallback; the app-aware mode above is still read from the job's options.
                JobOptions jobOptions = request.getSiteRecoveryActionWithDetails().getOptions() != null ?
                        request.getSiteRecoveryActionWithDetails().getOptions() : job.getJobOptions();

                // Passes the source VM and failback name, the transporters locked earlier, the
                // computed disk count, the test and skip-swap flags, the differential tracking
                // settings and the three listeners built above.
                return (T) replicationService.prepareReplicationPluginCall(
                        EventConstants.ACTIVITY.REPLICATION,
                        executionStartTime, job,
                        jobExecution, jobOptions, sourceObject,
                        sourceItem, targetName, detectionResponse.getSourceTransporter(),
                        detectionResponse.getTargetTransporter(),
                        disksToProcess, request.isTestMode(),
                        actionItemContext.isSkipSwap(), false,
                        differentialModeResponse.getDifferentialTrackingMode(),
                        differentialModeResponse.getDifferentialTrackingFallbackAction(),
                        differentialModeResponse.isResetHypervisorBeforeRun(),
                        processListener,
                        customStateListener,
                        stopListener,
                        null,
                        agentInstalled ? quiescingService : null,
                        useAppAware, appAwareIgnoreErrors);
            }
        });

        return new RunDataCopyRequest()
                .setSrcInfo(srcInfo)
                .setPluginRequest(pluginJobRequest)
                .setPluginJobService(pluginJobService);
    }

    /**
     * Lets the replication service apply the source object's target to the last plugin job before
     * the base class closes that call.
     */
    @Override
    protected void closeLastPluginCall(SourceObject sourceObject,
                                       RunSiteRecoveryActionItemContext actionItemContext)
        throws JobRunnerException{
        com.company.product.api.plugin.features.job.model.Job pluginJob = getLastPluginJob();
        replicationService.applyTargetToLastPluginJob(pluginJob, sourceObject);
        super.closeLastPluginCall(sourceObject, actionItemContext);

    }


    /**
     * Prefers the existing target VM's name. With no target, or a target without a name, it uses
     * the original info's name when original info exists, otherwise the source VM's name with the
     * localized failback suffix appended. Example: no target, no original info and source db01
     * give db01 followed by the suffix.
     */
    private String getFailbackName(VirtualMachine sourceVm, VirtualMachine targetVm) {
        String vmName = targetVm != null ? targetVm.getName() : null;
        if (vmName == null) {
            OriginalInfo originalInfo = sourceVm.getOriginalInfo();
            vmName = originalInfo != null ? originalInfo.getName() :
                    sourceVm.getName()  +
                    Lang.get("services.job.utils.failback");
        }
        return vmName;
    }

}
