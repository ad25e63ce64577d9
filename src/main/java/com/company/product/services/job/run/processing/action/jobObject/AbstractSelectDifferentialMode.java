package com.company.product.services.job.run.processing.action.jobObject;

import com.company.product.api.plugin.features.job.JobConstants;
import com.company.product.api.plugin.misc.call.ExtendedCallResult;
import com.company.product.services.hypervisor.interfaces.VirtualMachine;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobOptions;
import com.company.product.services.job.run.jobRunner.JobObjectRunContext;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.DataCopyExternalState;
import com.company.product.services.job.run.processing.call.RunJobObjectActionRequest;
import com.company.product.services.job.run.processing.call.RunJobObjectActionResponse;
import com.company.product.services.job.run.processing.service.differential.call.AbstractGetDifferentialModeRequest;
import com.company.product.services.job.run.processing.service.differential.call.GetDifferentialModeResponse;
import com.company.product.services.job.run.processing.strategy.jobObject.AbstractJobObjectAction;
import com.company.product.services.job.run.processing.strategy.jobObject.SupportsMainJoRun;

import java.util.List;

/**
 * Chooses how the data copy of a VM finds the blocks changed since its last copy (the
 * hypervisor's change tracking, the proprietary tracking, or both) and what it does when the
 * hypervisor's tracking fails, from the job's options, the state of the source and the failures
 * of the earlier attempts of this job object. The choice is left on the job object's context for
 * the data copy. A job object whose data consistency check is on loses its change tracking state
 * first, so the copy reads it whole (the switch goes off once its run succeeds, ApplyJobEditChanges).
 */
public abstract class AbstractSelectDifferentialMode extends AbstractJobObjectAction implements SupportsMainJoRun {

    /**
     * The request for the source VM of the job object, or null when the source is no VM (a
     * backup, a vApp): its copy tracks no changes itself.
     */
    protected abstract AbstractGetDifferentialModeRequest createRequest(JobObjectRunContext context, VirtualMachine sourceVm) throws Exception;

    /**
     * Whether the source's hypervisor offers change tracking to the data copy.
     */
    protected boolean isHypervisorTrackingAvailable(AbstractGetDifferentialModeRequest request) {
        return true;
    }

    @Override
    public RunJobObjectActionResponse run(RunJobObjectActionRequest request) {
        try {
            JobObjectRunContext context = request.getContext();
            if (Boolean.TRUE.equals(gr.reattach(context.getSourceObject()).getDataConsistencyCheckEnabled())) {
                // a data consistency check reads the source whole: its change tracking state is dropped
                gr.write(() -> {
                    gr.save(gr.reattach(context.getSourceObject()).setCustomState(null));
                });
            }
            Object source = InventoryUtils.get(gr, context.getSourceObject().getSourceVid());
            AbstractGetDifferentialModeRequest modeRequest = source instanceof VirtualMachine vm ? createRequest(context, vm) : null;
            GetDifferentialModeResponse response;
            if (modeRequest == null) {
                response = GetDifferentialModeResponse.none();
            } else {
                fill(modeRequest, context);
                response = selectMode(modeRequest);
            }
            alerter.info("differential mode of " + context.getSrcInfo().getName() + ": " + response + " for " + modeRequest);
            context.addActionState(response);
            return RunJobObjectActionResponse.succeeded();
        } catch (Throwable t) {
            alerter.error(t);
            return RunJobObjectActionResponse.failed(t).setCanRetry(true);
        }
    }

    private void fill(AbstractGetDifferentialModeRequest request, JobObjectRunContext context) {
        Job job = context.getJob();
        JobOptions options = job.getJobOptions();
        DataCopyExternalState state = context.getActionState(DataCopyExternalState.class);
        request.setJob(job)
                .setTargetExists(context.getSourceObject().getTargetVid() != null)
                .setPluginCallErrorHistory(state == null ? null : state.getPluginFailureReasonHistory())
                .setRetryCount(context.getRetryCount())
                .setLastRetry(context.getRetryCount() >= context.getMaxRetryCount())
                .setNextLastRetry(context.getRetryCount() + 1 >= context.getMaxRetryCount())
                .setRequestedMode(options.getDifferentialTrackingMode())
                .setRequestedFallbackMode(options.getDifferentialTrackingFallbackMode())
                .setRequestedFallbackBehavior(options.getDifferentialTrackingFallbackBehavior())
                .setActivity(activity)
                .setHvType(job.getHvType());
    }

    /**
     * The requested mode, moved to the proprietary tracking when the hypervisor offers none; after
     * an attempt that failed on the hypervisor's tracking, the fallback the job's options name
     * (reset the hypervisor's tracking, or track proprietarily) is applied, unless the options
     * stop the copy on such a failure (always, or on the last retry). A copy made after such a
     * failure in "next retry" behaviour is not kept as the base of later copies. A replica made
     * anew resets the hypervisor's tracking first.
     */
    protected GetDifferentialModeResponse selectMode(AbstractGetDifferentialModeRequest request) {
        JobOptions.DIFFERENTIAL_TRACKING_MODE requested = request.getRequestedMode() == null
                ? JobOptions.DIFFERENTIAL_TRACKING_MODE.HYPERVISOR : request.getRequestedMode();
        JobConstants.DIFF_TRACKING_MODE mode = JobConstants.DIFF_TRACKING_MODE.valueOf(requested.name());
        boolean usesHypervisor = mode == JobConstants.DIFF_TRACKING_MODE.NONE || mode == JobConstants.DIFF_TRACKING_MODE.HYPERVISOR;
        if (usesHypervisor && !isHypervisorTrackingAvailable(request)) {
            mode = JobConstants.DIFF_TRACKING_MODE.PROPRIETARY;
        }

        JobOptions.DIFFERENTIAL_TRACKING_FALLBACK_MODE fallbackMode = request.getRequestedFallbackMode() == null
                ? JobOptions.DIFFERENTIAL_TRACKING_FALLBACK_MODE.NONE : request.getRequestedFallbackMode();
        JobOptions.DIFFERENTIAL_TRACKING_FALLBACK_BEHAVIOR behavior = request.getRequestedFallbackBehavior() == null
                ? JobOptions.DIFFERENTIAL_TRACKING_FALLBACK_BEHAVIOR.NONE : request.getRequestedFallbackBehavior();
        boolean stopOnFailure = behavior == JobOptions.DIFFERENTIAL_TRACKING_FALLBACK_BEHAVIOR.NONE
                || (behavior == JobOptions.DIFFERENTIAL_TRACKING_FALLBACK_BEHAVIOR.LAST_RETRY && request.getLastRetry());
        JobConstants.DIFF_TRACKING_FALLBACK_ACTION fallbackAction = stopOnFailure
                ? JobConstants.DIFF_TRACKING_FALLBACK_ACTION.FAIL
                : JobConstants.DIFF_TRACKING_FALLBACK_ACTION.valueOf(fallbackMode.name());

        // a replica made anew has nothing to compare with: the hypervisor's tracking starts over
        boolean resetHypervisor = !request.isTargetExists() && request.getJob() != null && request.getJob().getType() != Job.TYPE.BACKUP
                && mode != JobConstants.DIFF_TRACKING_MODE.PROPRIETARY;
        boolean doNotRetryAfterRun = false;
        if (hadDifferentialError(request.getPluginCallErrorHistory()) && !stopOnFailure) {
            // The earlier attempt failed on the tracking: apply the fallback before this one.
            if (fallbackMode == JobOptions.DIFFERENTIAL_TRACKING_FALLBACK_MODE.RESET_HYPERVISOR) {
                resetHypervisor |= mode != JobConstants.DIFF_TRACKING_MODE.PROPRIETARY;
            } else if (fallbackMode == JobOptions.DIFFERENTIAL_TRACKING_FALLBACK_MODE.PROPRIETARY) {
                mode = JobConstants.DIFF_TRACKING_MODE.PROPRIETARY;
            }
            doNotRetryAfterRun = behavior == JobOptions.DIFFERENTIAL_TRACKING_FALLBACK_BEHAVIOR.NEXT_RETRY;
        }
        return new GetDifferentialModeResponse(mode, fallbackAction, resetHypervisor, doNotRetryAfterRun);
    }

    private static boolean hadDifferentialError(List<ExtendedCallResult.REASON> history) {
        return history != null && !history.isEmpty()
                && history.get(history.size() - 1) == ExtendedCallResult.REASON.HYPERVISOR_DIFFERENTIAL_ERROR;
    }
}
