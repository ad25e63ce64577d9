/*
 * Names an obsolete temporary object by its parent's type and identifier and by its own type and
 * identifier. These are the same four keys the removal request uses.
 */
package com.company.product.api.plugin.features.job.model.listeners.volatiles.call;

import com.company.product.api.plugin.factory.PluginConstants.PluginType;
import lombok.Data;
import lombok.experimental.Accessors;
import lombok.NoArgsConstructor;

/**
 * A temporary object that is no longer needed and may be removed later.
 */
@Data
@Accessors(chain = true)
@NoArgsConstructor
public class ReportObsoleteRequest {

	private PluginType parentType;

	private String parentIdentifier;

	private PluginType objectType;

	private String identifier;

	/**
	 * Fills all four fields in one call; the no-argument constructor leaves them null.
	 */
	public ReportObsoleteRequest(final PluginType parentType, final String parentIdentifier, final PluginType objectType, final String identifier) {
		this.parentType = parentType;
		this.parentIdentifier = parentIdentifier;
		this.objectType = objectType;
		this.identifier = identifier;
	}
}
