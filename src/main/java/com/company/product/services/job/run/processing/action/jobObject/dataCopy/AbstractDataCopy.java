/*
 * Runs a plugin job that a subclass has prepared and turns its result into a data copy response.
 * runDataCopyCall stores the context, the plugin job service and the request in volatile fields
 * before it executes the job. The stop listener, createResponse, getLastPluginJob and
 * closeLastPluginCall then read those fields, so a call must come before any of them is useful.
 * Each call made with a context also adds the plugin's reason to a history kept in the job
 * object's action state, and getLastFailureReason reads that history. postRun closes the plugin
 * job that is still open and clears the stored call.
 */
package com.company.product.services.job.run.processing.action.jobObject.dataCopy;

import com.company.product.api.plugin.features.job.JobService;
import com.company.product.api.plugin.features.job.call.CloseJobRequest;
import com.company.product.api.plugin.features.job.call.ExecuteJobRequest;
import com.company.product.api.plugin.features.job.model.StatefulJob;
import com.company.product.api.plugin.features.job.model.listeners.JobStopListener;
import com.company.product.api.plugin.features.job.model.progress.JobStateInfo;
import com.company.product.api.plugin.misc.call.ExtendedCallResult;
import com.company.product.dto.Pair;
import com.company.product.hypervisors.physical.job.run.action.jobObject.listener.PhysicalJobPluginEventListener;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.authentication.runas.RunAsService;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.core.request.AbstractRequest;
import com.company.product.services.i18n.Lang;
import com.company.product.services.integration.IntegrationLocatorService;
import com.company.product.services.job.management.core.JobOperationUtilityService;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.jobRunner.JobObjectRunContext;
import com.company.product.services.job.run.jobRunner.JobRunContext;
import com.company.product.services.job.run.jobRunner.exception.JobRunnerException;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.call.RunDataCopyRequest;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.call.RunDataCopyResponse;
import com.company.product.services.job.run.processing.action.jobObject.events.EventBecr009;
import com.company.product.services.job.run.processing.call.RunJobObjectActionRequest;
import com.company.product.services.job.run.processing.call.RunJobObjectActionResponse;
import com.company.product.services.job.run.processing.service.dataCopy.DataCopyProcessingService;
import com.company.product.services.job.run.processing.strategy.jobObject.AbstractJobObjectAction;
import com.company.product.services.job.run.processing.strategy.jobObject.SupportsMainJoRun;
import com.company.product.services.job.run.processing.strategy.jobObject.SupportsPostJoRun;
import com.company.product.services.savepoint.core.SavepointEncryptionOptionsService;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.lock.LockService;
import com.company.product.services.util.volatiles.VolatileObjectService;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.Utils;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Base of the data copy actions of a job object: runs the plugin job prepared by the subclass on
 * the plugin's job service, turns the plugin result into a data copy response, remembers the
 * failure reason of each call for the next attempt, and closes the last plugin job in the post
 * run (or earlier when a subclass asks). The plugin job is told to stop through the stop listener
 * when the job run is stopped.
 */
public abstract class AbstractDataCopy extends AbstractJobObjectAction implements SupportsMainJoRun, SupportsPostJoRun {

    @Autowired
    protected RunAsService runAsService;

    @Autowired
    protected DataCopyProcessingService dataCopyProcessingService;

    @Autowired
    protected LockService lockService;

    /**
     * Used by validateCompatibleTransporter to find the source or target transporter that cannot
     * take part in an encrypted copy.
     */
    @Autowired
    protected SavepointEncryptionOptionsService savepointEncryptionOptionsService;

    @Autowired
    protected JobOperationUtilityService jobOperationUtilityService;

    @Autowired
    protected IntegrationLocatorService integrationLocatorService;

    @Autowired
    protected VolatileObjectService volatileObjectService;

    /**
     * Each runDataCopyCall overwrites this and nothing clears it, so the stop listener keeps
     * following the parent run of the most recent call. It is volatile, so a read on another
     * thread sees the latest write.
     */
    private volatile JobObjectRunContext lastContext;
    /**
     * This field and lastPluginRequest are non-null from runDataCopyCall until closeLastPluginCall
     * clears them in its finally block, and that span marks a plugin job still open to be closed.
     */
    private volatile JobService lastPluginJobService;
    private volatile ExecuteJobRequest lastPluginRequest;

    /**
     * A plugin stop listener that reports stopped once the job run (or the job object) is stopped.
     */
    protected JobStopListener getPluginStopListener() {
        // The lambda reads lastContext each time it is polled, not when it is created. A listener
        // handed out before the first call therefore reports not stopped until a call has set a
        // context.
        return () -> {
            JobObjectRunContext context = lastContext;
            return context != null && context.getParentContext().isStoppedOrScheduleEndTimeNotInLimits();
        };
    }

    /**
     * Runs the plugin job of the request and keeps it open for closeLastPluginCall.
     */
    protected RunDataCopyResponse runDataCopyCall(RunDataCopyRequest request) {
        JobService pluginJobService = request.getPluginJobService();
        ExecuteJobRequest pluginRequest = request.getPluginRequest();
        JobObjectRunContext context = request.getContext();
        // The fields are assigned before execute, so the stop listener and a later close still
        // refer to this call even if execute throws.
        lastContext = context;
        lastPluginJobService = pluginJobService;
        lastPluginRequest = pluginRequest;
        try {
            alerter.l7info("services.jobrunner.jo.action.vm.processing.call.start", pluginRequest.getJob().toString());
            DateTime start = DatetimeUtils.getCurrentDatetime();
            // This call blocks until the plugin returns. The duration is wall-clock time: a start
            // at 1000 ms and an end at 4500 ms give 3500.
            ExtendedCallResult pluginResponse = pluginJobService.execute(pluginRequest);
            long durationMs = DatetimeUtils.getCurrentDatetime().getMillis() - start.getMillis();
            // This is the last progress report, or null when the request has no progress listener.
            JobStateInfo lastReport = pluginRequest.getJobProgressListener() == null ? null : pluginRequest.getJobProgressListener().getLastReport();
            RunDataCopyResponse response = createPluginCallResponse(pluginResponse, durationMs, lastReport);
            // Without a context, no reason is recorded, so getLastFailureReason does not see this
            // call.
            if (context != null) {
                accountFailureReason(context, response);
            }
            return response;
        } catch (Throwable t) {
            alerter.error(t);
            // Any throwable, errors included, becomes a failure that cannot be retried, with the
            // throwable's description as the reason. This path records no history entry, no
            // duration and no plugin state.
            return RunDataCopyResponse.failed(false).setReason(Utils.getDescription(t));
        }
    }

    private RunDataCopyResponse createPluginCallResponse(ExtendedCallResult pluginResponse, long durationMs, JobStateInfo lastReport) {
        RunDataCopyResponse response;
        if (pluginResponse == null) {
            // A null plugin result is still marked retryable, unlike a throwable caught in
            // runDataCopyCall.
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
                    // The reason text is chosen in this order: the reason's name when one is given
                    // and it is not NONE, then the description of the reported exception, then an
                    // empty string. For example, reason NONE with an I/O exception gives that
                    // exception's description.
                    String text = reason != null && reason != ExtendedCallResult.REASON.NONE ? reason.name()
                            : (reasonInfo == null || reasonInfo.getException() == null ? "" : Utils.getDescription(reasonInfo.getException()));
                    response = RunDataCopyResponse.failed(pluginResponse.canRetry()).setReason(text);
                    break;
            }
            // This runs for OK and STOPPED results too. It stays null when the plugin gave no
            // reason info.
            response.setPluginReason(reason);
        }
        // Every response built here carries the duration and the plugin's last state, including
        // the response for a null plugin result.
        return response.setLastPluginJobState(lastReport).setDurationMs(durationMs);
    }

    private void accountFailureReason(JobObjectRunContext context, RunDataCopyResponse response) {
        // The state is created on the first recorded call of a job object and reused by later
        // calls on the same context.
        DataCopyExternalState state = context.getActionState(DataCopyExternalState.class);
        if (state == null) {
            state = new DataCopyExternalState();
            context.addActionState(state);
        }
        // Each recorded call appends exactly one entry, OK results included, and a null reason is
        // stored as NONE. Three calls therefore leave three entries in call order.
        state.getPluginFailureReasonHistory().add(response.getPluginReason() != null ? response.getPluginReason() : ExtendedCallResult.REASON.NONE);
    }

    /**
     * The reason the plugin gave for the previous call of this job object, NONE before the first.
     */
    protected ExtendedCallResult.REASON getLastFailureReason(JobObjectRunContext context) {
        DataCopyExternalState state = context.getActionState(DataCopyExternalState.class);
        if (state == null || state.getPluginFailureReasonHistory().isEmpty()) {
            return ExtendedCallResult.REASON.NONE;
        }
        // The newest entry, that is, the reason of the most recent call that completed without
        // throwing.
        return state.getPluginFailureReasonHistory().get(state.getPluginFailureReasonHistory().size() - 1);
    }

    /**
     * The plugin job of the last call, or null before the first call.
     */
    protected com.company.product.api.plugin.features.job.model.Job getLastPluginJob() {
        // The volatile field is read once into a local, so the null check and the use see the same
        // request.
        ExecuteJobRequest request = lastPluginRequest;
        return request == null ? null : request.getJob();
    }

    /**
     * Maps the data copy result to the action result; failures and stops keep the retry flag.
     */
    protected RunJobObjectActionResponse createResponse(RunDataCopyResponse original) {
        switch (original.getResult()) {
            case OK:
                return RunJobObjectActionResponse.succeeded();
            case SKIPPED:
                return RunJobObjectActionResponse.skipped();
            case SKIP_RUN:
                return RunJobObjectActionResponse.skipRun();
            case STOPPED:
                return RunJobObjectActionResponse.stopped().setCanRetry(original.getRetry());
            default:
                // The plugin event id is filled in only while a request is still held and its
                // event listener is a PhysicalJobPluginEventListener. After closeLastPluginCall
                // has cleared the request, the id is null.
                ExecuteJobRequest request = lastPluginRequest;
                return RunJobObjectActionResponse.failed(original.getReason()).setCanRetry(original.getRetry())
                        .setPluginEventId(request != null && request.getJobEventListener() instanceof PhysicalJobPluginEventListener events
                                ? events.getLastErrorId() : null);
        }
    }

    /**
     * Closes the plugin job of the last call. The custom state the plugin stored on the job
     * object during the call is handed back to the plugin.
     */
    protected void closeLastPluginCall(SourceObject sourceObject) throws JobRunnerException {
        JobService pluginJobService = lastPluginJobService;
        ExecuteJobRequest pluginRequest = lastPluginRequest;
        // With no open call this does nothing, so a second close after the first is harmless.
        if (pluginJobService == null || pluginRequest == null) {
            return;
        }
        try {
            com.company.product.api.plugin.features.job.model.Job pluginJob = pluginRequest.getJob();
            if (pluginJob instanceof StatefulJob statefulJob && sourceObject != null) {
                // The custom state is read from the reattached source object and copied onto the
                // plugin job, so the plugin's close sees what was stored during the call.
                statefulJob.setCustomState(gr.reattach(sourceObject).getCustomState());
            }
            // The close request reuses every listener of the execute request, so state, stop,
            // volatile-object and event callbacks during the close go to the same handlers.
            pluginJobService.close(new CloseJobRequest().setJob(pluginJob)
                    .setCustomStateListener(pluginRequest.getCustomStateListener())
                    .setStopListener(pluginRequest.getJobStopListener())
                    .setJobVolatileObjectListener(pluginRequest.getJobVolatileObjectListener())
                    .setJobEventListener(pluginRequest.getJobEventListener()));
        } catch (Throwable t) {
            throw new JobRunnerException(t);
        } finally {
            // The stored call is cleared even when close fails, so a failed close is not attempted
            // again by postRun.
            lastPluginJobService = null;
            lastPluginRequest = null;
        }
    }

    /**
     * Closes the plugin job left open by the main run.
     */
    @Override
    public RunJobObjectActionResponse postRun(RunJobObjectActionRequest request) {
        try {
            // A close failure becomes a failed response instead of an exception escaping postRun.
            closeLastPluginCall(request.getContext().getSourceObject());
            return RunJobObjectActionResponse.succeeded();
        } catch (Throwable t) {
            alerter.error(t);
            return RunJobObjectActionResponse.failed(t);
        }
    }

    @Override
    public int getPostRunWeight(JobObjectRunContext jobObjectRunContext) {
        return 1;
    }

    /**
     * Who started the run, as the tape and activity events record it: its schedule, a user, or the
     * system.
     */
    protected AbstractRequest.INITIATOR getCurrentInitiator(JobRunContext jobRunContext) {
        // A scheduled run counts as SCHEDULE even when account info is present.
        if (jobRunContext.isScheduledRun()) {
            return AbstractRequest.INITIATOR.SCHEDULE;
        }
        BasicAccountInfo initiatedBy = jobRunContext.getInitiatedByInfo();
        // USER needs both account info and a user id; anything else counts as SYSTEM.
        return initiatedBy != null && initiatedBy.getUserId() != null ? AbstractRequest.INITIATOR.USER : AbstractRequest.INITIATOR.SYSTEM;
    }

    /**
     * Encrypted backups need transporters recent enough for the feature; an older one raises an
     * alarm naming it and stops the data copy.
     */
    protected void validateCompatibleTransporter(Job job, Identifiable sourceItem, TransporterHost sourceTransporter,
            TransporterHost targetTransporter) throws JobRunnerException {
        Pair<TransporterHost, TransporterHost> incompatible =
                savepointEncryptionOptionsService.collectIncompatibleTransporter(sourceTransporter, targetTransporter);
        // Each side of the pair holds the transporter found incompatible, or null. One non-null
        // side is enough to stop the copy.
        if (incompatible.getOne() != null || incompatible.getTwo() != null) {
            // The alarm is raised before the throw and receives both sides, one of which may be
            // null.
            alarm(new EventBecr009(job, sourceItem, describe(job), incompatible.getOne(), incompatible.getTwo()));
            throw new JobRunnerException("Feature does not support");
        }
    }
}
