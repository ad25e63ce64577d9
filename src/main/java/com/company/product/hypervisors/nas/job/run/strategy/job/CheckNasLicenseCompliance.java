/*
 * Post-run action that asks the licensing service to check license compliance for the finished
 * job, identified by its id. It is prototype-scoped, so each run gets its own instance. Its
 * post-run weight is a fixed 1. A failing check does not fail the job run.
 */
package com.company.product.hypervisors.nas.job.run.strategy.job;

import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.event.EventConstants;
import com.company.product.services.job.management.core.JobObjectService;
import com.company.product.services.job.management.core.JobService;
import com.company.product.services.job.management.core.events.JobSaveSlotFailedAlarm;
import com.company.product.services.job.run.jobRunner.JobRunContext;
import com.company.product.services.job.run.processing.action.job.AbstractJobAction;
import com.company.product.services.job.run.processing.call.RunJobActionRequest;
import com.company.product.services.job.run.processing.call.RunJobActionResponse;
import com.company.product.services.job.run.processing.strategy.job.SupportsPostRun;
import com.company.product.services.licensing.core.LicensingService;
import com.company.product.utils.Utils;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Checks the license compliance of the job after its run.
 * If the check fails, generates an alarm and the action is skipped.
 */
@Component(CheckNasLicenseCompliance.BEAN_NAME)
@Scope("prototype")
public class CheckNasLicenseCompliance extends AbstractJobAction
    implements SupportsPostRun {

    public static final String BEAN_NAME = "CheckNasLicenseCompliance";

    @Autowired
    protected GenericResolver gr;

    @Autowired
    protected JobService jobService;

    @Autowired
    protected JobObjectService jobObjectService;

    @Autowired
    private LicensingService licensingService;


    @Override
    public RunJobActionResponse postRun(final RunJobActionRequest request) {
        JobRunContext context = request.getContext();
        // Everything that can throw, including reading the job from the context, is inside the
        // try. The context itself is read before it so the catch block can still name the job in
        // the alarm.
        try {

            licensingService.checkJobLicenseCompliance(context.getJob().getId());

            return RunJobActionResponse.succeeded();
        } catch (Throwable t) {
            // On failure the error is logged first. Then an alarm is raised against the job source
            // using JobSaveSlotFailedAlarm for this job. The skip reason carries the throwable's
            // description.
            alerter.error(t);
            alerter.alarmError(EventConstants.SOURCE.JOB, new JobSaveSlotFailedAlarm(context.getJob()));
            return RunJobActionResponse.skipped(Utils.getDescription(t));
        }
    }

    /**
     * Constant weight of 1, independent of the job's size or object count.
     */
    @Override
    public int getPostRunWeight(JobRunContext jobRunContext) {
        return 1;
    }
}
