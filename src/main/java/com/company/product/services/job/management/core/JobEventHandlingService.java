package com.company.product.services.job.management.core;

import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.jobExecution.events.JobExecutionFailedEvent;
import com.company.product.services.job.jobExecution.events.JobExecutionStoppedEvent;
import com.company.product.services.job.jobExecution.events.JobExecutionSucceededEvent;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobScheduleProperties;
import com.company.product.services.job.management.core.scheduling.JobSchedulingService;
import com.company.product.services.multitenancy.core.lifecycle.TenantLifecycleAware;
import com.company.product.services.multitenancy.core.lifecycle.TenantLifecycleRequest;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.schedule.ScheduleConstants;

import jakarta.annotation.PostConstruct;

import java.util.List;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import com.company.product.services.event.annotations.EventListener;
import org.springframework.stereotype.Service;

/**
 * Job side of the tenant life cycle and of job run outcomes: when a tenant is enabled its jobs go
 * on the scheduler, and when a job run ends the schedules triggered by that outcome (run after
 * another job) start their runs.
 */
@Service("jobEventHandlingService")
public class JobEventHandlingService implements TenantLifecycleAware {

    @Autowired
    private GenericResolver gr;

    @Autowired
    private JobSchedulingService jobSchedulingService;

    @Autowired
    @Qualifier("AlerterJobs")
    private Alerter alerter;

    @PostConstruct
    private void init() {
        alerter.addListenersForInstance(this);
    }

    @Override
    public void tenantEnable(TenantLifecycleRequest request) throws Exception {
        jobSchedulingService.scheduleAll();
    }

    @EventListener
    public void onJobExecutionSucceeded(JobExecutionSucceededEvent event) {
        runTriggeredSchedules(event.getJobId(), ScheduleConstants.TriggerEvent.SUCCEEDED);
    }

    @EventListener
    public void onJobExecutionFailed(JobExecutionFailedEvent event) {
        runTriggeredSchedules(event.getJobId(), ScheduleConstants.TriggerEvent.FAILED);
    }

    @EventListener
    public void onJobExecutionStopped(JobExecutionStoppedEvent event) {
        runTriggeredSchedules(event.getJobId(), ScheduleConstants.TriggerEvent.STOPPED);
    }

    /**
     * Queues a run for every enabled schedule of an enabled job that is triggered by the finished
     * job with this outcome. Failures are logged only; they never touch the finished run.
     */
    private void runTriggeredSchedules(Long finishedJobId, ScheduleConstants.TriggerEvent outcome) {
        if (finishedJobId == null) {
            return;
        }
        try {
            gr.write(() -> {
                Job finishedJob = gr.get(Job.class, finishedJobId);
                if (finishedJob == null) {
                    return;
                }
                List<JobScheduleProperties> triggered =
                        jobSchedulingService.getTriggeredSchedules(InventoryTypeService.toVid(finishedJob), outcome);
                for (JobScheduleProperties schedule : triggered) {
                    Job job = schedule.getJob();
                    if (job == null || !job.getEnabledForProcessing()) {
                        continue;
                    }
                    DateTime now = DateTime.now();
                    schedule.setNextTriggeredRun(now);
                    jobSchedulingService.queueScheduledRun(job, schedule, null);
                    gr.save(schedule);
                }
            });
        } catch (Throwable t) {
            alerter.error(t);
        }
    }
}
