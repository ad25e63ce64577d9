package com.company.product.api.services.util.expert.automation.dto;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * Base of the action DTOs of a workflow. "type" names the concrete action DTO class (its simple
 * name), so the JSON the console sends can be read into the right class.
 */
@Getter
@Setter
@ToString
@Accessors(chain = true)
public abstract class AutomationWorkflowActionDto {

	private String type = getClass().getSimpleName();
	private Long id;
	private Integer index;
}
