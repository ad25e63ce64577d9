/*
 * Turns job execution outcomes into expert automation runs. Each listener for a stopped, failed or
 * succeeded execution builds a RunWorkflowRequest with two trigger conditions, JOB_FINISHED plus
 * the specific outcome, and with job parameters from createJobParameters. It then passes the
 * request to ExpertAutomationService.run. Any error along the way, including one in the parameter
 * lookup, is reported to the alerter instead of being thrown back to the event source.
 */
package com.company.product.services.util.expert.automation.core;

import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.event.annotations.EventListener;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.job.jobExecution.events.JobExecutionFailedEvent;
import com.company.product.services.job.jobExecution.events.JobExecutionStoppedEvent;
import com.company.product.services.job.jobExecution.events.JobExecutionSucceededEvent;
import com.company.product.services.job.jobExecution.model.JobExecution;
import com.company.product.services.job.jobExecution.model.JobExecutionSummary;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.util.expert.automation.core.call.ActionParameters;
import com.company.product.services.util.expert.automation.core.call.RunWorkflowRequest;
import com.company.product.services.util.logging.Alerter;
import com.company.product.utils.CollectionUtils;

import jakarta.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service
public class ExpertAutomationEventHandlingService {

    @Autowired
    private ExpertAutomationService expertAutomationService;

    @Autowired
    private GenericResolver gr;

    @Autowired
    @Qualifier("AlerterMain")
    private Alerter alerter;

    /**
     * Runs after field injection, so alerter is already set when this bean is passed to
     * addListenersForInstance.
     */
    @PostConstruct
    private void init() {
        alerter.addListenersForInstance(this);
    }

    /**
     * JOB_FINISHED is sent alongside JOB_STOPPED, so workflows set to trigger on any finish also
     * fire here; the failed and succeeded listeners follow the same pattern.
     */
    @EventListener
    public void onJobExecutionStoppedEvent(JobExecutionStoppedEvent event) {
        try {
            RunWorkflowRequest request = new RunWorkflowRequest()
                    .setTriggerConditions(new ExpertAutomationConstants.TRIGGER_CONDITION[]{
                            ExpertAutomationConstants.TRIGGER_CONDITION.JOB_FINISHED, ExpertAutomationConstants.TRIGGER_CONDITION.JOB_STOPPED
                    })
                    .setParameters(createJobParameters(event.getJobInfo()));
            expertAutomationService.run(request);
        } catch (Throwable e) {
            alerter.error(e);
        }
    }

    @EventListener
    public void onJobExecutionFailedEvent(JobExecutionFailedEvent event) {
        try {
            RunWorkflowRequest request = new RunWorkflowRequest()
                    .setTriggerConditions(new ExpertAutomationConstants.TRIGGER_CONDITION[]{
                            ExpertAutomationConstants.TRIGGER_CONDITION.JOB_FINISHED, ExpertAutomationConstants.TRIGGER_CONDITION.JOB_FAILED
                    })
                    .setParameters(createJobParameters(event.getJobInfo()));
            expertAutomationService.run(request);
        } catch (Throwable e) {
            alerter.error(e);
        }
    }

    @EventListener
    public void onJobExecutionSucceededEvent(JobExecutionSucceededEvent event) {
        try {
            RunWorkflowRequest request = new RunWorkflowRequest()
                    .setTriggerConditions(new ExpertAutomationConstants.TRIGGER_CONDITION[]{
                            ExpertAutomationConstants.TRIGGER_CONDITION.JOB_FINISHED, ExpertAutomationConstants.TRIGGER_CONDITION.JOB_SUCCEEDED
                    })
                    .setParameters(createJobParameters(event.getJobInfo()));
            expertAutomationService.run(request);
        } catch (Throwable e) {
            alerter.error(e);
        }
    }

    /**
     * Builds the parameter mapping from the job and execution named in the event, and throws
     * whatever the resolver read throws.
     */
    private ActionParameters createJobParameters(EventJobInfo jobInfo) throws Exception {
        ActionParameters parameters = new ActionParameters();
        // Entity reads happen inside gr.read, and the lambda fills the parameters object created
        // above, so the mapping is set by the time the method returns.
        gr.read(() -> {
            Job job = gr.get(Job.class, jobInfo.getJobId());
            JobExecution jobExecution = gr.get(JobExecution.class, jobInfo.getJobExecutionId());
            JobExecutionSummary summary = jobExecution.getSummary();
            // Keys and values are given as alternating pairs; the tenant comes from
            // MultitenancyInfoService at call time, and duration is divided by 1000, so 95000
            // becomes 95.
            parameters.setMapping(CollectionUtils.<ExpertAutomationConstants.PARAMETER, Object>map(
                    ExpertAutomationConstants.PARAMETER.TENANT_UUID, MultitenancyInfoService.getTenantIdentifier(),
                    ExpertAutomationConstants.PARAMETER.JOB_ID, jobInfo.getJobId(),
                    ExpertAutomationConstants.PARAMETER.JOB_NAME, job.getName(),
                    ExpertAutomationConstants.PARAMETER.JOB_STATE, jobExecution.getState(),
                    ExpertAutomationConstants.PARAMETER.JOB_DURATION, summary.getDuration() / 1000L,
                    ExpertAutomationConstants.PARAMETER.JOB_TRANSFERRED, summary.getDataTransferred(),
                    ExpertAutomationConstants.PARAMETER.JOB_SPEED, summary.getSpeed()
            ));
        });
        // Reached only after the read completes; if gr.read throws, no partly filled object is
        // returned.
        return parameters;
    }

}
