/*
 * Builds the TapeCartridgeExecutionOrderState that the other tape actions share for one run. For
 * backup copy jobs and the two recovery-from-tape job types, it gets the ordered source objects
 * from the job service, wraps them in a new state and registers it in the run context. Errors,
 * including an unsupported job type, are logged and turned into a failed response.
 */
package com.company.product.services.job.run.processing.action.job.tape;

import com.company.product.services.i18n.Lang;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.jobRunner.JobRunContext;
import com.company.product.services.job.run.processing.call.RunJobActionRequest;
import com.company.product.services.job.run.processing.call.RunJobActionResponse;
import com.company.product.services.job.run.processing.strategy.job.SupportsMainRun;
import com.company.product.services.util.logging.Options;
import com.company.product.utils.CollectionUtils;

import java.util.List;
import java.util.Set;

import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component (CreateTapeCartridgeExecutionOrder.BEAN_NAME)
@Scope (ConfigurableBeanFactory.SCOPE_PROTOTYPE)
public class CreateTapeCartridgeExecutionOrder extends AbstractJobTapeAction implements SupportsMainRun {

    public static final String BEAN_NAME = "CreateTapeCartridgeExecutionOrder";
    // Job types this action accepts; assertSupportedJob checks the reattached job against them.
    private static final Set<Job.TYPE> SUPPORTED_JOB_TYPE = CollectionUtils.set(Job.TYPE.BACKUP_COPY,
                                                                                Job.TYPE.RECOVERY_VMS_FROM_TAPE,
                                                                                Job.TYPE.RECOVERY_BACKUPS_FROM_TAPE);

    @Override
    public RunJobActionResponse run(RunJobActionRequest request) {

        try {

            Job job = gr.reattach(request.getContext().getJob());
            assertSupportedJob(job, SUPPORTED_JOB_TYPE);

            JobRunContext context = request.getContext();
            // The order comes from the context's job, not the reattached copy; the state keeps
            // this very list, so its later remove calls change it.
            List<SourceObject> orderedList = jobService.resolveExecutionOrder(context.getJob());

            TapeCartridgeExecutionOrderState tapeCartridgeState = new TapeCartridgeExecutionOrderState(orderedList);
            context.addActionState(tapeCartridgeState);
            // Logs the resulting order, one source-to-target pair per object, prefixed with the
            // job.
            alerter.l7info(Options.prefixedBy(job), "services.tape.job.create.execution.order",
                           tapeCartridgeState.toStringJobObjects());

            return RunJobActionResponse.succeeded();
        } catch (Throwable t) {
            alerter.error(t);
            return RunJobActionResponse.failed(
                                               Lang.toKey("services.tape.job.create.execution.order.failed"));
        }
    }

    @Override
    public int getRunWeight(JobRunContext jobRunContext) {
        return 1;
    }
}
