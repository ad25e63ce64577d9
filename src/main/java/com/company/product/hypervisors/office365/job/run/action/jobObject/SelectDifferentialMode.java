package com.company.product.hypervisors.office365.job.run.action.jobObject;

import com.company.product.api.plugin.features.job.JobConstants;
import com.company.product.api.plugin.misc.call.ExtendedCallResult;
import com.company.product.services.job.management.core.model.Job;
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
 * Chooses how the backup of a Microsoft 365 mailbox, drive, site or team finds what changed since
 * its last run. The service has no block tracking: the product tracks changes itself (the delta
 * state kept in the object's custom state), so the mode is always PROPRIETARY. After a run that
 * failed because that state was no longer accepted, the state is reset and the next run reads
 * the object in full; a failure of the tracking during the run then fails the copy.
 */
@Component(SelectDifferentialMode.BEAN_NAME)
@Scope("prototype")
public class SelectDifferentialMode extends AbstractJobObjectAction implements SupportsMainJoRun {

    public static final String BEAN_NAME = "Office365SelectDifferentialMode";

    private static final Set<Job.TYPE> SUPPORTED_JOB_TYPE = CollectionUtils.set(Job.TYPE.BACKUP);

    @Override
    public RunJobObjectActionResponse run(RunJobObjectActionRequest request) {
        try {
            JobObjectRunContext context = request.getContext();
            assertSupportedJob(context.getJob(), SUPPORTED_JOB_TYPE);
            DataCopyExternalState state = context.getActionState(DataCopyExternalState.class);
            List<ExtendedCallResult.REASON> history = state == null ? null : state.getPluginFailureReasonHistory();
            boolean reset = history != null && !history.isEmpty()
                    && history.get(history.size() - 1) == ExtendedCallResult.REASON.HYPERVISOR_DIFFERENTIAL_ERROR;
            GetDifferentialModeResponse response = new GetDifferentialModeResponse(JobConstants.DIFF_TRACKING_MODE.PROPRIETARY,
                    reset ? JobConstants.DIFF_TRACKING_FALLBACK_ACTION.FAIL : JobConstants.DIFF_TRACKING_FALLBACK_ACTION.PROPRIETARY,
                    reset, reset);
            context.addActionState(response);
            return RunJobObjectActionResponse.succeeded();
        } catch (Throwable t) {
            alerter.error(t);
            return RunJobObjectActionResponse.failed(t).setCanRetry(true);
        }
    }
}
