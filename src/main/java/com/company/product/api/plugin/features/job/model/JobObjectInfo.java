package com.company.product.api.plugin.features.job.model;

import lombok.Data;
import lombok.experimental.Accessors;
import lombok.NoArgsConstructor;

/**
 * Identifier and name of an object a job works on.
 */
@Data
@Accessors(chain = true)
@NoArgsConstructor
public class JobObjectInfo {

	private String identifier;

	private String name;

	public JobObjectInfo(final String identifier, final String name) {
		this.identifier = identifier;
		this.name = name;
	}
}
