/*
 * Manages automation workflows and runs their actions. At startup it maps each integration bean's
 * model class to that bean, and every action is then routed to the integration registered for its
 * concrete class for saving, testing and running. Workflows themselves are saved and removed here,
 * while their actions are gathered from all integrations and sorted by index. Tests and triggered
 * runs do not execute inline: they queue one background task per workflow under the master system
 * account, and failures inside that task only go to the alerter.
 */
package com.company.product.services.util.expert.automation.core;

import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.i18n.Lang;
import com.company.product.services.util.expert.automation.core.call.RunWorkflowRequest;
import com.company.product.services.util.expert.automation.core.call.SaveAutomationWorkflowRequest;
import com.company.product.services.util.expert.automation.core.model.AutomationWorkflow;
import com.company.product.services.util.expert.automation.core.model.AutomationWorkflowAction;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.task.TaskExecutorService;
import com.company.product.utils.DatetimeUtils;

import jakarta.annotation.PostConstruct;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class ExpertAutomationService {

    @Autowired
    private GenericResolver gr;

    @Autowired
    @Qualifier("AlerterMain")
    private Alerter alerter;

    @Autowired
    private ApplicationContext applicationContext;

    @Autowired
    private TaskExecutorService taskExecutorService;

    /**
     * Filled once in init and only read afterwards; an action whose class has no entry here fails
     * with a NullPointerException when it is looked up.
     */
    private Map<Class, ExpertAutomationServiceIntegration> modelClassToIntegrationBeans;

    @PostConstruct
    public void init() throws Exception {
        // The two false flags leave out non-singleton beans and avoid eager initialization while
        // collecting integrations.
        Map<String, ExpertAutomationServiceIntegration> beans = applicationContext.getBeansOfType(ExpertAutomationServiceIntegration.class, false, false);
        modelClassToIntegrationBeans = new HashMap<>(beans.size());
        for (ExpertAutomationServiceIntegration bean : beans.values()) {
            // If two integrations report the same model class, the one visited later replaces the
            // earlier one.
            modelClassToIntegrationBeans.put(bean.getModelClass(), bean);
        }
    }

    @Transactional(readOnly = true)
    public List<AutomationWorkflowAction> getActions(AutomationWorkflow workflow) throws ExpertAutomationServiceException {
        try {
            List<AutomationWorkflowAction> actions = new ArrayList<>();
            for (ExpertAutomationServiceIntegration integration : modelClassToIntegrationBeans.values()) {
                actions.addAll(integration.getActions(workflow));
            }
            // Actions from different integrations are merged into one list ordered by index, so
            // indexes 2, 0, 1 come back as 0, 1, 2.
            actions.sort(Comparator.comparing(AutomationWorkflowAction::getIndex));
            return actions;
        } catch (Throwable t) {
            throw new ExpertAutomationServiceException(t);
        }
    }

    @Transactional(readOnly = false, rollbackFor = Throwable.class)
    public void save(SaveAutomationWorkflowRequest request) throws ExpertAutomationServiceException {
        try {
            // A null id means create; otherwise the stored workflow is loaded and overwritten with
            // the request's values.
            boolean isNew = request.getId() == null;
            AutomationWorkflow workflow = isNew ? new AutomationWorkflow() : gr.get(AutomationWorkflow.class, request.getId());
            DateTime now = DatetimeUtils.getCurrentDatetime();
            workflow
                    .setName(request.getName())
                    .setDescription(request.getDescription())
                    .setEnabled(request.getEnabled())
                    .setTriggerCondition(request.getTriggerCondition())
                    .setUpdated(now)
            ;
            // Added is stamped only on creation, while updated takes the same timestamp on every
            // save.
            if (isNew) {
                workflow.setAdded(now);
            }
            // The workflow is saved before its actions, so the integrations receive a persisted
            // workflow to attach them to.
            gr.save(workflow);
            for (AutomationWorkflowAction action : request.getActions()) {
                // Any failure here, including a missing integration, is wrapped and rethrown, and
                // rollbackFor Throwable rolls back the workflow change too.
                modelClassToIntegrationBeans.get(action.getClass()).save(workflow, action);
            }
        } catch (Throwable t) {
            throw new ExpertAutomationServiceException(t);
        }
    }

    @Transactional(readOnly = false, rollbackFor = Throwable.class)
    public void remove(AutomationWorkflow workflow) throws ExpertAutomationServiceException {
        try {
            List<AutomationWorkflowAction> actions = new ArrayList<>();
            for (ExpertAutomationServiceIntegration integration : modelClassToIntegrationBeans.values()) {
                actions.addAll(integration.getActions(workflow));
            }
            // Actions are removed before the workflow they point to.
            gr.remove(actions);
            gr.remove(workflow);
        } catch (Throwable t) {
            throw new ExpertAutomationServiceException(t);
        }
    }

    public void test(AutomationWorkflow workflow) throws ExpertAutomationServiceException {
        try {
            List<AutomationWorkflowAction> workflowActions = this.getActions(workflow);
            // A workflow without actions is rejected before anything is queued.
            if (workflowActions.isEmpty()) {
                throw new ExpertAutomationServiceException(Lang.get("services.expert.automation.no.actions"));
            }
            // Only the queuing happens in the caller's thread; action results are not returned,
            // and the first failing action stops the rest in that task.
            taskExecutorService.queue(
                    Lang.get("services.expert.automation.workflow.test.task", workflow.getName()),
                    BasicAccountInfo.createMasterSystem(),
                    factory -> {
                        try {
                            for (AutomationWorkflowAction action : workflowActions) {
                                modelClassToIntegrationBeans.get(action.getClass()).test(workflow, action);
                            }
                        } catch (Throwable t) {
                            alerter.error(t);
                        }
                    }
            );
        } catch (Throwable t) {
            throw new ExpertAutomationServiceException(t);
        }
    }

    public void run(RunWorkflowRequest request) throws ExpertAutomationServiceException {
        try {
            // Selects enabled workflows whose trigger condition is among the request's conditions.
            List<AutomationWorkflow> workflows = gr.getMultipleByAttribute(
                    AutomationWorkflow.class,
                    null,
                    "triggerCondition", request.getTriggerConditions(), "enabled", true
            );
            if (workflows.isEmpty()) {
                return;
            }
            for (AutomationWorkflow workflow : workflows) {
                List<AutomationWorkflowAction> workflowActions = this.getActions(workflow);
                // Unlike test, run skips a workflow without actions silently.
                if (workflowActions.isEmpty()) {
                    continue;
                }
                // Each matching workflow gets its own task, and all tasks share the same request
                // parameters object.
                taskExecutorService.queue(
                        Lang.get("services.expert.automation.workflow.task", workflow.getName()),
                        BasicAccountInfo.createMasterSystem(),
                        factory -> {
                            try {
                                for (AutomationWorkflowAction action : workflowActions) {
                                    modelClassToIntegrationBeans.get(action.getClass()).run(workflow, action, request.getParameters());
                                }
                            } catch (Throwable t) {
                                alerter.error(t);
                            }
                        }
                );
            }
        } catch (Throwable t) {
            throw new ExpertAutomationServiceException(t);
        }
    }

}
