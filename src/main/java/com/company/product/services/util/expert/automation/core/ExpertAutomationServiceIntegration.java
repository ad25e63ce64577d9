package com.company.product.services.util.expert.automation.core;

import com.company.product.services.util.expert.automation.core.call.ActionParameters;
import com.company.product.services.util.expert.automation.core.model.AutomationWorkflow;
import com.company.product.services.util.expert.automation.core.model.AutomationWorkflowAction;

import java.util.List;

/**
 * The handling of one action type: stores, lists, tests and runs its actions.
 */
public interface ExpertAutomationServiceIntegration<A extends AutomationWorkflowAction> {

	Class<A> getModelClass();

	List<A> getActions(AutomationWorkflow workflow) throws ExpertAutomationServiceException;

	/**
	 * Stores the action as part of the (already saved) workflow.
	 */
	void save(AutomationWorkflow workflow, A action) throws ExpertAutomationServiceException;

	/**
	 * Runs the action once for a test, without job parameters.
	 */
	void test(AutomationWorkflow workflow, A action) throws ExpertAutomationServiceException;

	void run(AutomationWorkflow workflow, A action, ActionParameters parameters) throws ExpertAutomationServiceException;
}
