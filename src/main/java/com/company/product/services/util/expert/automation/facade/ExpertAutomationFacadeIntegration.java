package com.company.product.services.util.expert.automation.facade;

import com.company.product.api.services.util.expert.automation.dto.AutomationWorkflowActionDto;
import com.company.product.services.util.expert.automation.core.model.AutomationWorkflowAction;

/**
 * Converts one action type between its entity and its DTO.
 */
public interface ExpertAutomationFacadeIntegration<A extends AutomationWorkflowAction, D extends AutomationWorkflowActionDto> {

	Class<A> getModelClass();

	Class<D> getDtoClass();

	D toDto(A action);

	A toModel(D dto);
}
