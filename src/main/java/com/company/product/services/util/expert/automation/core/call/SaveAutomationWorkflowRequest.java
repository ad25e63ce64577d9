/*
 * Carries one workflow and its action models from the facade to the automation service;
 * ExpertAutomationFacade.save fills it field by field from the incoming DTO.
 */
package com.company.product.services.util.expert.automation.core.call;

import com.company.product.services.util.expert.automation.core.ExpertAutomationConstants;
import com.company.product.services.util.expert.automation.core.model.AutomationWorkflowAction;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
@ToString
public class SaveAutomationWorkflowRequest {

    private Long id;
    private String name;
    private String description;
    private Boolean enabled;
    private ExpertAutomationConstants.TRIGGER_CONDITION triggerCondition;
    /**
     * The wildcard type accepts any list of action model subtypes, such as the facade's converted
     * list.
     */
    private List<? extends AutomationWorkflowAction> actions;
}
