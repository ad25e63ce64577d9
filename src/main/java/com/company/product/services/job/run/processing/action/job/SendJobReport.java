/*
 * Post-run action that sends a job run report to the job's recipient list, in the job's time zone,
 * when its send-reports option is true. getPostRunWeight gives 1 or 0 from the same option. Any
 * error is logged and the action still reports success, so reporting never changes the run's
 * outcome.
 */
package com.company.product.services.job.run.processing.action.job;

import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.run.jobRunner.JobRunContext;
import com.company.product.services.job.run.processing.call.RunJobActionRequest;
import com.company.product.services.job.run.processing.call.RunJobActionResponse;
import com.company.product.services.job.run.processing.strategy.job.SupportsPostRun;
import com.company.product.services.reporting.core.ReportingService;
import com.company.product.utils.DatetimeUtils;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component(SendJobReport.BEAN_NAME)
@Scope("prototype")
public class SendJobReport extends AbstractJobAction implements SupportsPostRun {

    public static final String BEAN_NAME = "SendJobReport";

    @Autowired
    private ReportingService reportingService;

    @Override
    public RunJobActionResponse postRun(final RunJobActionRequest request) {
        try {
            JobRunContext jobRunContext = request.getContext();
            // An array because the lambda cannot assign locals: slot 0 holds the time zone, slot 1
            // the recipients.
            final String [] params = {null, null};
            gr.read(() -> {
                Job job = gr.reattach(jobRunContext.getJob());
                if (willRun(job)) {
                    params[0] = job.resolveTimezone();
                    params[1] = job.getJobOptions().getRecipientList();
                }
            });
            // A null time zone means reports are off, or the job resolved no time zone; both cases
            // are skipped.
            if (params[0] != null) {
                reportingService.createAndSendJobRunReport(jobRunContext.getJob(), params[1], DatetimeUtils.getCurrentDatetimeInTz(params[0]).getZone());
                return RunJobActionResponse.succeeded();
            }
            return RunJobActionResponse.skipped();
        } catch (Throwable t) {
            // don't throw any exception
            alerter.error(t);
            // Succeeded instead of failed, so that a reporting error does not mark the post-run as
            // failed.
            return RunJobActionResponse.succeeded();
        }
    }

    @Override
    @Transactional(readOnly = true, noRollbackFor = Throwable.class)
    public int getPostRunWeight(JobRunContext jobRunContext) {
        Job job = gr.reattach(jobRunContext.getJob());
        // Reports a weight of 0 when no report will be sent.
        return willRun(job) ? 1 : 0;
    }

    private boolean willRun(Job job) {
        // A null send-reports option counts as false.
        return Boolean.TRUE.equals(job.getJobOptions().getSendReports());
    }
}
