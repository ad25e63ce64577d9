/*
 * Mutable holder of the listed workflow summaries, with chained setters.
 */
package com.company.product.api.services.util.expert.automation.dto;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * The workflows of the product.
 */
@Getter
@Setter
@ToString
@Accessors(chain = true)
public class ExpertAutomationStateDto {

	/**
	 * Empty, not null, on a new instance, so callers can add to it at once.
	 */
	private List<AutomationWorkflowShortDto> workflows = new ArrayList<>();
}
