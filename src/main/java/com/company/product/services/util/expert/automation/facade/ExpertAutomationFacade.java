/*
 * Exposes management of expert automation workflows as remoting methods. Each method requires
 * PERMISSION_MANAGE_EXPERT_SETTINGS and wraps any failure in ExpertAutomationException. Workflows
 * are read through the generic resolver, while saving, removal, testing and action lookup go
 * through ExpertAutomationService. Actions are converted between DTOs and models by
 * ExpertAutomationFacadeIntegration beans, which init indexes into two class-keyed maps. init must
 * therefore run before any method that converts actions.
 */
package com.company.product.services.util.expert.automation.facade;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.services.util.expert.automation.ExpertAutomationException;
import com.company.product.api.services.util.expert.automation.ExpertAutomationManagement;
import com.company.product.api.services.util.expert.automation.dto.AutomationWorkflowActionDto;
import com.company.product.api.services.util.expert.automation.dto.AutomationWorkflowDto;
import com.company.product.api.services.util.expert.automation.dto.AutomationWorkflowShortDto;
import com.company.product.api.services.util.expert.automation.dto.ExpertAutomationStateDto;
import com.company.product.direct.server.rpc.annotations.RemotingApiAction;
import com.company.product.direct.server.rpc.annotations.RemotingApiMethod;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.util.expert.automation.core.ExpertAutomationConstants;
import com.company.product.services.util.expert.automation.core.ExpertAutomationService;
import com.company.product.services.util.expert.automation.core.ExpertAutomationServiceException;
import com.company.product.services.util.expert.automation.core.call.SaveAutomationWorkflowRequest;
import com.company.product.services.util.expert.automation.core.model.AutomationWorkflow;
import com.company.product.services.util.expert.automation.core.model.AutomationWorkflowAction;
import com.company.product.utils.ValidationUtils;

import jakarta.annotation.PostConstruct;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.security.access.annotation.Secured;
import org.springframework.stereotype.Service;

@Service
@RemotingApiAction(value = ExpertAutomationManagement.class, typeAdaptors = {ActionTypeAdaptor.class})
public class ExpertAutomationFacade implements ExpertAutomationManagement {

    @Autowired
    private GenericResolver gr;
    @Autowired
    private ExpertAutomationService expertAutomationService;
    @Autowired
    private ApplicationContext applicationContext;

    // Both maps are keyed by the exact runtime class, and lookups use getClass(), so a subclass
    // that is not registered itself finds no entry.
    private Map<Class, ExpertAutomationFacadeIntegration> modelClassToFacadeIntegrationBeans;
    private Map<Class, ExpertAutomationFacadeIntegration> dtoClassToFacadeIntegrationBeans;

    // Runs once after injection to index every integration bean by the model class and the DTO
    // class it reports.
    @PostConstruct
    public void init() throws Exception {

        // Both false flags make Spring return only singleton beans and skip eager initialisation
        // of lazy beans or factory beans.
        Map<String, ExpertAutomationFacadeIntegration> beans = applicationContext.getBeansOfType(ExpertAutomationFacadeIntegration.class,
                false, false);

        this.modelClassToFacadeIntegrationBeans = new HashMap<>(beans.size());
        this.dtoClassToFacadeIntegrationBeans = new HashMap<>(beans.size());
        // If two beans report the same class, HashMap.put keeps the bean iterated last for that
        // key.
        for (ExpertAutomationFacadeIntegration bean : beans.values()) {
            modelClassToFacadeIntegrationBeans.put(bean.getModelClass(), bean);
            dtoClassToFacadeIntegrationBeans.put(bean.getDtoClass(), bean);
        }
    }

    @RemotingApiMethod(
            isMasterTenantAllowed = true,
            isTenantAllowed = false
    )
    @Secured("PERMISSION_MANAGE_EXPERT_SETTINGS")
    @Override
    public ExpertAutomationStateDto getState() throws ExpertAutomationException {

        // The list conversion builds short DTOs from entity fields only, so the overview makes no
        // calls to the automation service for actions.
        try {
            return new ExpertAutomationStateDto()
                    .setWorkflows(
                            toDto(gr.getAllSortedByName(AutomationWorkflow.class))
                    );

        } catch (Throwable t) {
            throw new ExpertAutomationException(t);
        }
    }

    @RemotingApiMethod(
            isMasterTenantAllowed = true,
            isTenantAllowed = false
    )
    @Secured("PERMISSION_MANAGE_EXPERT_SETTINGS")
    @Override
    public AutomationWorkflowDto get(Long id) throws ExpertAutomationException {

        try {
            AutomationWorkflow workflow = gr.get(AutomationWorkflow.class, id);
            // A missing workflow returns null rather than an exception; a found one is converted
            // with its full action list.
            return workflow != null ? toDto(workflow) : null;

        } catch (Throwable t) {
            throw new ExpertAutomationException(t);
        }
    }

    @RemotingApiMethod(
            isMasterTenantAllowed = true,
            isTenantAllowed = false
    )
    @Secured("PERMISSION_MANAGE_EXPERT_SETTINGS")
    @Override
    public void save(AutomationWorkflowDto dto) throws ExpertAutomationException {

        try {

            // A null dto fails here, and the catch below turns the failure into
            // ExpertAutomationException.
            ValidationUtils.assertNotNull(dto, "common.error.empty.value", new Object[]{"dto"});

            // A null action list from the DTO becomes an empty list, so the request never carries
            // null actions.
            List<AutomationWorkflowAction> actions = new ArrayList<>();
            if (dto.getActions() != null) {
                for (Object action : dto.getActions()) {
                    // Each action DTO is converted by the integration bean registered for its
                    // runtime class, keeping the DTO list's order.
                    actions.add(
                            dtoClassToFacadeIntegrationBeans.get(action.getClass()).toModel((AutomationWorkflowActionDto) action)
                    );
                }
            }

            SaveAutomationWorkflowRequest request = new SaveAutomationWorkflowRequest()
                    .setId(dto.getId())
                    .setName(dto.getName())
                    .setDescription(dto.getDescription())
                    .setEnabled(dto.getEnabled())
                    .setTriggerCondition(
                            DtoHelperService.convertTo(ExpertAutomationConstants.TRIGGER_CONDITION.class, dto.getTriggerCondition())
                    )
                    .setActions(actions)
                    ;
            // The id is passed through unchanged, so the service receives a null id whenever the
            // DTO has none.
            expertAutomationService.save(request);

        } catch (Throwable t) {
            throw new ExpertAutomationException(t);
        }
    }

    @RemotingApiMethod(
            isMasterTenantAllowed = true,
            isTenantAllowed = false
    )
    @Secured("PERMISSION_MANAGE_EXPERT_SETTINGS")
    @Override
    public void remove(Long id) throws ExpertAutomationException {

        try {

            ValidationUtils.assertNotNull(id, "common.error.empty.value", new Object[]{"id"});

            // An id with no matching workflow is ignored, so removing a workflow that is already
            // gone succeeds silently.
            AutomationWorkflow workflow = gr.get(AutomationWorkflow.class, id);
            if (workflow != null) {
                expertAutomationService.remove(workflow);
            }

        } catch (Throwable t) {
            throw new ExpertAutomationException(t);
        }
    }

    @RemotingApiMethod(
            isMasterTenantAllowed = true,
            isTenantAllowed = false
    )
    @Secured("PERMISSION_MANAGE_EXPERT_SETTINGS")
    @Override
    public void test(Long id) throws ExpertAutomationException {

        try {

            ValidationUtils.assertNotNull(id, "common.error.empty.value", new Object[]{"id"});

            // As in remove, an unknown id is a silent no-op, and the service is not called.
            AutomationWorkflow workflow = gr.get(AutomationWorkflow.class, id);
            if (workflow != null) {
                expertAutomationService.test(workflow);
            }

        } catch (Throwable t) {
            throw new ExpertAutomationException(t);
        }
    }

    // Builds the full DTO for one workflow, including its actions fetched through the service and
    // converted by the integration bean for each model's runtime class. The service exception is
    // not caught here, so callers wrap it.
    private AutomationWorkflowDto toDto(AutomationWorkflow workflow) throws ExpertAutomationServiceException {

        List<AutomationWorkflowAction> actions = expertAutomationService.getActions(workflow);
        List<AutomationWorkflowActionDto> actionDtoList = actions.stream()
                .map(
                        it -> modelClassToFacadeIntegrationBeans.get(it.getClass()).toDto(it)
                )
                .collect(Collectors.toList());

        return new AutomationWorkflowDto()
                .setId(workflow.getId())
                .setName(workflow.getName())
                .setDescription(workflow.getDescription())
                .setEnabled(workflow.getEnabled())
                .setTriggerCondition(
                        DtoHelperService.convertTo(ApiConstants.EXPERT_AUTOMATION_WORKFLOW_TRIGGER_CONDITION.class, workflow.getTriggerCondition())
                )
                .setActions(actionDtoList)
                ;
    }

    // Builds the list view: copies id, name, description, enabled and the added and updated
    // timestamps in the input order, leaving out the trigger condition and actions.
    private List<AutomationWorkflowShortDto> toDto(List<AutomationWorkflow> workflows) {

        return workflows.stream()
                .map(
                        it -> new AutomationWorkflowShortDto()
                                .setId(it.getId())
                                .setName(it.getName())
                                .setDescription(it.getDescription())
                                .setEnabled(it.getEnabled())
                                .setAdded(it.getAdded())
                                .setUpdated(it.getUpdated())
                )
                .collect(Collectors.toList());
    }
}
