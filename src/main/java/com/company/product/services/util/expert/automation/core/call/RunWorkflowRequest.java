/*
 * Groups an array of trigger conditions with the action parameters to use, as one request object
 * built through chaining Lombok setters.
 */
package com.company.product.services.util.expert.automation.core.call;

import com.company.product.services.util.expert.automation.core.ExpertAutomationConstants;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
@ToString
public class RunWorkflowRequest {

    private ExpertAutomationConstants.TRIGGER_CONDITION triggerConditions[];
    private ActionParameters parameters;
}
