/*
 * Run step for real-time replication jobs that blocks until the transporter journal service
 * deployments for the job are in place. It reattaches the job from the run context and rejects
 * unsupported job kinds. It then hands the wait to RealtimeReplicationJobService with a stop
 * listener wired to the run context, so a stop request can end the wait. Any throwable is reported
 * through the alerter and turned into a failed response instead of propagating.
 */
package com.company.product.services.job.run.processing.action.job.runRealtimeReplicationActions;

import com.company.product.services.core.progress.DefaultStopListener;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.run.jobRunner.JobRunContext;
import com.company.product.services.job.run.processing.action.job.AbstractJobAction;
import com.company.product.services.job.run.processing.action.job.runRealtimeReplicationActions.utils.RealtimeReplicationJobService;
import com.company.product.services.job.run.processing.call.RunJobActionRequest;
import com.company.product.services.job.run.processing.call.RunJobActionResponse;
import com.company.product.services.job.run.processing.service.transporterDetection.call.WaitForTransporterDeploymentsRequest;
import com.company.product.services.job.run.processing.strategy.job.SupportsMainRun;
import com.company.product.utils.CollectionUtils;

import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component("WaitForTransporterJournalServiceDeployment")
@Scope("prototype")
public class WaitForTransporterJournalServiceDeployment extends AbstractJobAction implements SupportsMainRun {

    public static final String BEAN_NAME = "WaitForTransporterJournalServiceDeployment";

    @Autowired
    protected RealtimeReplicationJobService realtimeReplicationJobService;

    /**
     * Only REAL_TIME_REPLICATION jobs pass the check in run.
     */
    private static final Set<Job.TYPE> SUPPORTED_JOB_TYPE = CollectionUtils.set(Job.TYPE.REAL_TIME_REPLICATION);

    @Override
    public RunJobActionResponse run(final RunJobActionRequest request) {

        try {
            JobRunContext jobRunContext = request.getContext();
            // The context's job is reattached before use, so the checks and the wait see the
            // result of gr.reattach and not the raw context object.
            Job job = gr.reattach(jobRunContext.getJob());

            // The checks run before the wait, so a failing check leaves the wait unstarted and its
            // exception goes to the catch below.
            assertSupportedJob(job, SUPPORTED_JOB_TYPE);
            assertSupportedRecoveryTapeBackupToVmJob(job);

            realtimeReplicationJobService.waitForTransporterJournalServiceDeployments(
                    new WaitForTransporterDeploymentsRequest()
                            .setJob(job)
                            .setStopListener(new DefaultStopListener() {
                                // Polled by the wait; it mirrors the run context, so a stopped job
                                // run ends the wait early.
                                @Override
                                public boolean isStopped() {
                                    return jobRunContext.isStopped();
                                }
                            })
            );

            return RunJobActionResponse.succeeded();

        } catch (Throwable t) {
            alerter.error(t);

            return RunJobActionResponse.failed(t);
        }
    }

    @Override
    public int getRunWeight(JobRunContext jobRunContext) {
        // A fixed weight of 2, whatever the context holds.
        return 2;
    }
}
