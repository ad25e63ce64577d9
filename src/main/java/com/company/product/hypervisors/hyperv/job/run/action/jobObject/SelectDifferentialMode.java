package com.company.product.hypervisors.hyperv.job.run.action.jobObject;

import com.company.product.api.plugin.features.job.JobConstants;
import com.company.product.api.plugin.misc.call.ExtendedCallResult;
import com.company.product.services.i18n.Lang;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobOptions;
import com.company.product.services.job.run.jobRunner.JobObjectRunContext;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.DataCopyExternalState;
import com.company.product.services.job.run.processing.call.RunJobObjectActionRequest;
import com.company.product.services.job.run.processing.call.RunJobObjectActionResponse;
import com.company.product.services.job.run.processing.service.differential.call.GetDifferentialModeResponse;
import com.company.product.services.job.run.processing.strategy.jobObject.AbstractJobObjectAction;
import com.company.product.services.job.run.processing.strategy.jobObject.SupportsMainJoRun;
import com.company.product.utils.CollectionUtils;

import java.util.List;
import java.util.Set;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Chooses how the data copy of a Hyper-V job object finds the blocks changed since its last run
 * (Hyper-V change tracking, the product's own tracking, or both) and what the plugin does when the
 * tracking fails. The job's options give the mode; after a run that failed on a change tracking
 * error the fallback of the options applies: reset the Hyper-V tracking, switch to the product's
 * tracking (a full read), or stop. The choice is left in the job object's context as a
 * {@link GetDifferentialModeResponse} for the data copy. A job object whose data consistency check is on loses its
 * change tracking state first, so the copy reads it whole (the switch goes off once its run succeeds, ApplyJobEditChanges).
 */
@Component(SelectDifferentialMode.BEAN_NAME)
@Scope("prototype")
public class SelectDifferentialMode extends AbstractJobObjectAction implements SupportsMainJoRun {

    public static final String BEAN_NAME = "HypervSelectDifferentialMode";

    private static final Set<Job.TYPE> SUPPORTED_JOB_TYPE = CollectionUtils.set(Job.TYPE.BACKUP, Job.TYPE.REPLICATION,
            Job.TYPE.REPLICA_FAILBACK, Job.TYPE.SITE_RECOVERY);

    @Override
    public RunJobObjectActionResponse run(RunJobObjectActionRequest request) {
        try {
            JobObjectRunContext context = request.getContext();
            Job job = context.getJob();
            assertSupportedJob(job, SUPPORTED_JOB_TYPE);
            if (Boolean.TRUE.equals(gr.reattach(context.getSourceObject()).getDataConsistencyCheckEnabled())) {
                // a data consistency check reads the source whole: its change tracking state is dropped
                gr.write(() -> {
                    gr.save(gr.reattach(context.getSourceObject()).setCustomState(null));
                });
            }
            // a site recovery job has no tracking options of its own: the defaults apply
            JobOptions options = job.getJobOptions();

            JobConstants.DIFF_TRACKING_MODE mode = toPluginMode(options == null ? null : options.getDifferentialTrackingMode());
            JobOptions.DIFFERENTIAL_TRACKING_FALLBACK_MODE fallbackMode = options == null ? null : options.getDifferentialTrackingFallbackMode();
            JobOptions.DIFFERENTIAL_TRACKING_FALLBACK_BEHAVIOR behavior = options == null ? null : options.getDifferentialTrackingFallbackBehavior();
            // a replica made anew has nothing to compare with: the tracking starts over
            boolean reset = context.getSourceObject().getTargetVid() == null && job.getType() != Job.TYPE.BACKUP;
            boolean lastRetry = context.getRetryCount() >= context.getMaxRetryCount();

            if (mode != JobConstants.DIFF_TRACKING_MODE.NONE && lastFailedOnTracking(context)) {
                if (fallbackMode == JobOptions.DIFFERENTIAL_TRACKING_FALLBACK_MODE.RESET_HYPERVISOR) {
                    reset = true;
                } else if (fallbackMode == JobOptions.DIFFERENTIAL_TRACKING_FALLBACK_MODE.PROPRIETARY
                        || behavior == JobOptions.DIFFERENTIAL_TRACKING_FALLBACK_BEHAVIOR.IMMEDIATE
                        || behavior == JobOptions.DIFFERENTIAL_TRACKING_FALLBACK_BEHAVIOR.NEXT_RETRY
                        || (behavior == JobOptions.DIFFERENTIAL_TRACKING_FALLBACK_BEHAVIOR.LAST_RETRY && !lastRetry)) {
                    mode = JobConstants.DIFF_TRACKING_MODE.PROPRIETARY;
                } else {
                    return RunJobObjectActionResponse.failed().setCanRetry(false)
                            .setReason(Lang.get("hyperv.services.jobrunner.jo.action.differential.stopped",
                                    context.getSrcInfo() == null ? null : context.getSrcInfo().getName()));
                }
            }

            JobConstants.DIFF_TRACKING_FALLBACK_ACTION fallbackAction = fallbackMode == null ? JobConstants.DIFF_TRACKING_FALLBACK_ACTION.FAIL
                    : switch (fallbackMode) {
                        case RESET_HYPERVISOR -> JobConstants.DIFF_TRACKING_FALLBACK_ACTION.RESET_HYPERVISOR;
                        case PROPRIETARY -> JobConstants.DIFF_TRACKING_FALLBACK_ACTION.PROPRIETARY;
                        default -> behavior == null || behavior == JobOptions.DIFFERENTIAL_TRACKING_FALLBACK_BEHAVIOR.NONE
                                ? JobConstants.DIFF_TRACKING_FALLBACK_ACTION.FAIL : JobConstants.DIFF_TRACKING_FALLBACK_ACTION.NONE;
                    };
            boolean doNotRetry = behavior == JobOptions.DIFFERENTIAL_TRACKING_FALLBACK_BEHAVIOR.NONE;

            GetDifferentialModeResponse response = new GetDifferentialModeResponse(mode, fallbackAction, reset, doNotRetry);
            context.addActionState(response);
            alerter.info("differential mode of " + context.getSrcInfo() + ": " + response);
            return RunJobObjectActionResponse.succeeded();
        } catch (Throwable t) {
            alerter.error(t);
            return RunJobObjectActionResponse.failed(t).setCanRetry(true);
        }
    }

    private static JobConstants.DIFF_TRACKING_MODE toPluginMode(JobOptions.DIFFERENTIAL_TRACKING_MODE mode) {
        return mode == null ? JobConstants.DIFF_TRACKING_MODE.HYPERVISOR : JobConstants.DIFF_TRACKING_MODE.valueOf(mode.name());
    }

    /**
     * Whether the previous data copy of the object failed on a change tracking error.
     */
    private static boolean lastFailedOnTracking(JobObjectRunContext context) {
        DataCopyExternalState state = context.getActionState(DataCopyExternalState.class);
        List<ExtendedCallResult.REASON> history = state == null ? null : state.getPluginFailureReasonHistory();
        return history != null && !history.isEmpty()
                && history.get(history.size() - 1) == ExtendedCallResult.REASON.HYPERVISOR_DIFFERENTIAL_ERROR;
    }
}
