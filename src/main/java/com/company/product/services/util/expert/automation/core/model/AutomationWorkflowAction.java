package com.company.product.services.util.expert.automation.core.model;

import com.company.product.services.core.model.Identifiable;

/**
 * One action of a workflow (an entity of its own kind per action type), run in index order.
 */
public interface AutomationWorkflowAction extends Identifiable {

	Integer getIndex();

	AutomationWorkflow getWorkflow();
}
