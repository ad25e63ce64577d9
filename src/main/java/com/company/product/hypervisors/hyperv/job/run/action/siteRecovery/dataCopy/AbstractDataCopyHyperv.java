package com.company.product.hypervisors.hyperv.job.run.action.siteRecovery.dataCopy;

import com.company.product.api.plugin.features.job.JobService;
import com.company.product.api.plugin.features.job.call.CloseJobRequest;
import com.company.product.api.plugin.features.job.call.ExecuteJobRequest;
import com.company.product.api.plugin.features.job.model.StatefulJob;
import com.company.product.api.plugin.features.job.model.progress.JobStateInfo;
import com.company.product.api.plugin.misc.call.ExtendedCallResult;
import com.company.product.api.plugin.factory.services.vss.QuiescingService;
import com.company.product.hypervisors.hyperv.job.run.action.dataCopy.HypervSavepointCorruptionHandlingService;
import com.company.product.services.authentication.runas.RunAsService;
import com.company.product.services.i18n.Lang;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.jobRunner.exception.JobRunnerException;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionItemContext;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionItemRequest;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionItemResponse;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryActionItem.strategy.SupportsMainSiteRecoveryActionItemRun;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryActionItem.strategy.SupportsPostSiteRecoveryActionItemRun;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.DataCopyExternalState;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.call.RunDataCopyRequest;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.call.RunDataCopyResponse;
import com.company.product.services.job.run.processing.service.dataCopy.DataCopyProcessingService;
import com.company.product.services.job.run.processing.action.siteRecovery.AbstractActionItemRunAction;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.Utils;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Base of the Hyper-V data copies run for an item of a site recovery action (failback of a
 * replica): runs the plugin job the subclass prepares, keeps it open until the item's post run
 * closes it, and keeps the plugin's failure reasons on the item context so the next attempt can
 * adapt (fewer disks in parallel, reset change tracking).
 */
public abstract class AbstractDataCopyHyperv extends AbstractActionItemRunAction
        implements SupportsMainSiteRecoveryActionItemRun, SupportsPostSiteRecoveryActionItemRun {

    @Autowired
    protected RunAsService runAsService;

    @Autowired
    protected DataCopyProcessingService dataCopyProcessingService;

    @Autowired
    protected HypervSavepointCorruptionHandlingService savepointCorruptionHandlingService;

    /**
     * A prototype, so each data copy has its own; it is initialised with the item's agent before
     * a run that uses it.
     */
    @Autowired
    protected QuiescingService quiescingService;

    private volatile JobService lastPluginJobService;

    private volatile ExecuteJobRequest lastPluginRequest;

    private volatile RunSiteRecoveryActionItemContext lastActionItemContext;

    /**
     * Runs the plugin job of the request and keeps it open for closeLastPluginCall.
     */
    protected RunDataCopyResponse runDataCopyCall(RunDataCopyRequest request) {
        JobService pluginJobService = request.getPluginJobService();
        ExecuteJobRequest pluginRequest = request.getPluginRequest();
        lastPluginJobService = pluginJobService;
        lastPluginRequest = pluginRequest;
        try {
            alerter.l7info("services.jobrunner.jo.action.vm.processing.call.start", pluginRequest.getJob().toString());
            DateTime start = DatetimeUtils.getCurrentDatetime();
            ExtendedCallResult pluginResponse = pluginJobService.execute(pluginRequest);
            long durationMs = DatetimeUtils.getCurrentDatetime().getMillis() - start.getMillis();
            JobStateInfo lastReport = pluginRequest.getJobProgressListener() == null ? null
                    : pluginRequest.getJobProgressListener().getLastReport();
            RunDataCopyResponse response = toResponse(pluginResponse, durationMs, lastReport);
            RunSiteRecoveryActionItemContext context = lastActionItemContext;
            if (context != null) {
                accountFailureReason(context, response);
            }
            return response;
        } catch (Throwable t) {
            alerter.error(t);
            return RunDataCopyResponse.failed(false).setReason(Utils.getDescription(t));
        }
    }

    private RunDataCopyResponse toResponse(ExtendedCallResult pluginResponse, long durationMs, JobStateInfo lastReport) {
        RunDataCopyResponse response;
        if (pluginResponse == null) {
            response = RunDataCopyResponse.failed(true).setReason(Lang.get("services.jobrunner.jo.action.vm.processing.call.failed.empty"));
        } else {
            ExtendedCallResult.ReasonInfo reasonInfo = pluginResponse.getReasonInfo();
            ExtendedCallResult.REASON reason = reasonInfo == null ? null : reasonInfo.getReason();
            switch (pluginResponse.getResult()) {
                case OK:
                    response = RunDataCopyResponse.succeeded();
                    break;
                case STOPPED:
                    response = RunDataCopyResponse.stopped(pluginResponse.canRetry());
                    break;
                default:
                    String text = reason != null && reason != ExtendedCallResult.REASON.NONE ? reason.name()
                            : (reasonInfo == null || reasonInfo.getException() == null ? "" : Utils.getDescription(reasonInfo.getException()));
                    response = RunDataCopyResponse.failed(pluginResponse.canRetry()).setReason(text);
                    break;
            }
            response.setPluginReason(reason);
        }
        return response.setLastPluginJobState(lastReport).setDurationMs(durationMs);
    }

    private void accountFailureReason(RunSiteRecoveryActionItemContext context, RunDataCopyResponse response) {
        DataCopyExternalState state = context.getActionState(DataCopyExternalState.class);
        if (state == null) {
            state = new DataCopyExternalState();
            context.addActionState(state);
        }
        state.getPluginFailureReasonHistory().add(response.getPluginReason() != null ? response.getPluginReason() : ExtendedCallResult.REASON.NONE);
    }

    /**
     * The reason the plugin gave for the previous call of this item, NONE before the first. The
     * context is remembered for the failure reason of the next call.
     */
    protected ExtendedCallResult.REASON getLastFailureReason(RunSiteRecoveryActionItemContext context) {
        lastActionItemContext = context;
        DataCopyExternalState state = context.getActionState(DataCopyExternalState.class);
        if (state == null || state.getPluginFailureReasonHistory().isEmpty()) {
            return ExtendedCallResult.REASON.NONE;
        }
        return state.getPluginFailureReasonHistory().get(state.getPluginFailureReasonHistory().size() - 1);
    }

    /**
     * After a differential (change tracking) error the copy is not retried as it is.
     */
    protected void prohibitRetryOnDifferentialError(RunSiteRecoveryActionItemContext context, RunDataCopyResponse response) {
        response.setRetry(false);
        alerter.l7info("hyperv.services.jobrunner.jo.action.differential.error",
                context.getSrcInfo() == null ? null : context.getSrcInfo().getName());
    }

    /**
     * The plugin job of the last call, or null before the first call.
     */
    protected com.company.product.api.plugin.features.job.model.Job getLastPluginJob() {
        ExecuteJobRequest request = lastPluginRequest;
        return request == null ? null : request.getJob();
    }

    /**
     * Maps the data copy result to the item result; failures and stops keep the retry flag.
     */
    protected RunSiteRecoveryActionItemResponse createResponse(RunDataCopyResponse original) {
        switch (original.getResult()) {
            case OK:
                return RunSiteRecoveryActionItemResponse.succeeded();
            case SKIPPED:
            case SKIP_RUN:
                return RunSiteRecoveryActionItemResponse.skipped(original.getReason());
            case STOPPED:
                return RunSiteRecoveryActionItemResponse.stopped().setCanRetry(original.getRetry());
            default:
                return RunSiteRecoveryActionItemResponse.failed(original.getReason()).setCanRetry(original.getRetry());
        }
    }

    /**
     * Closes the plugin job of the last call; the custom state the plugin stored on the object
     * during the call is handed back to it.
     */
    protected void closeLastPluginCall(SourceObject actionObject, RunSiteRecoveryActionItemContext actionItemContext) throws JobRunnerException {
        JobService pluginJobService = lastPluginJobService;
        ExecuteJobRequest pluginRequest = lastPluginRequest;
        if (pluginJobService == null || pluginRequest == null) {
            return;
        }
        try {
            com.company.product.api.plugin.features.job.model.Job pluginJob = pluginRequest.getJob();
            if (pluginJob instanceof StatefulJob statefulJob && actionObject != null) {
                SourceObject local = gr.reattach(actionObject);
                statefulJob.setCustomState(local.getCustomState());
            }
            pluginJobService.close(new CloseJobRequest().setJob(pluginJob)
                    .setCustomStateListener(pluginRequest.getCustomStateListener())
                    .setStopListener(pluginRequest.getJobStopListener())
                    .setJobVolatileObjectListener(pluginRequest.getJobVolatileObjectListener())
                    .setJobEventListener(pluginRequest.getJobEventListener()));
        } catch (Throwable t) {
            throw new JobRunnerException(t);
        } finally {
            lastPluginJobService = null;
            lastPluginRequest = null;
        }
    }

    /**
     * Closes the plugin job left open by the main run.
     */
    @Override
    public RunSiteRecoveryActionItemResponse postRun(RunSiteRecoveryActionItemRequest request) {
        try {
            closeLastPluginCall(request.getSiteRecoveryObject(), request.getActionItemContext());
            return RunSiteRecoveryActionItemResponse.succeeded();
        } catch (Throwable t) {
            alerter.error(t);
            return RunSiteRecoveryActionItemResponse.failed(t);
        }
    }
}
