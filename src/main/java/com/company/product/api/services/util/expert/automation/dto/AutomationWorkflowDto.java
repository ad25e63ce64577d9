/*
 * Mutable bean for one workflow and its ordered actions; Lombok adds getters, chained setters and
 * toString, but no equals or hashCode.
 */
package com.company.product.api.services.util.expert.automation.dto;

import com.company.product.api.constants.ApiConstants;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * A workflow with its actions, in order.
 */
@Getter
@Setter
@ToString
@Accessors(chain = true)
public class AutomationWorkflowDto {

	private Long id;
	private String name;
	private String description;
	/**
	 * Boxed, so it stays null until set.
	 */
	private Boolean enabled;
	private ApiConstants.EXPERT_AUTOMATION_WORKFLOW_TRIGGER_CONDITION triggerCondition;
	/**
	 * Empty, not null, on a new instance; the setter can still replace it with null.
	 */
	private List<AutomationWorkflowActionDto> actions = new ArrayList<>();
}
