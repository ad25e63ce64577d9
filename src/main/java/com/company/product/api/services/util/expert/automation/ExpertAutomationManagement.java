package com.company.product.api.services.util.expert.automation;

import com.company.product.api.services.util.expert.automation.dto.AutomationWorkflowDto;
import com.company.product.api.services.util.expert.automation.dto.ExpertAutomationStateDto;

/**
 * Expert automation: workflows whose actions (such as running a script) run when a job ends in a
 * given way.
 */
public interface ExpertAutomationManagement {

	/**
	 * All workflows, by name.
	 */
	ExpertAutomationStateDto getState() throws ExpertAutomationException;

	AutomationWorkflowDto get(Long id) throws ExpertAutomationException;

	/**
	 * Creates (no id) or replaces a workflow and its actions.
	 */
	void save(AutomationWorkflowDto dto) throws ExpertAutomationException;

	void remove(Long id) throws ExpertAutomationException;

	/**
	 * Runs the workflow's actions once, with empty parameters.
	 */
	void test(Long id) throws ExpertAutomationException;
}
