/*
 * Mutable listing bean for a workflow, with Joda DateTime stamps; each setter returns the instance
 * so calls can chain.
 */
package com.company.product.api.services.util.expert.automation.dto;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

import org.joda.time.DateTime;

/**
 * A workflow as listed (without its actions).
 */
@Getter
@Setter
@ToString
@Accessors(chain = true)
public class AutomationWorkflowShortDto {

	private Long id;
	private String name;
	private String description;
	/**
	 * Boxed, so it may be null when unset.
	 */
	private Boolean enabled;
	private DateTime added;
	private DateTime updated;
}
