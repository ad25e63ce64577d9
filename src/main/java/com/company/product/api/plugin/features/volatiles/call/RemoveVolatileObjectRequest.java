/*
 * Names a temporary object to remove, together with its parent, by type and identifier, and passes
 * an event listener. It is the argument of SupportsVolatileObjectProcessing.remove.
 */
package com.company.product.api.plugin.features.volatiles.call;

import com.company.product.api.plugin.factory.PluginConstants.PluginType;
import com.company.product.api.plugin.factory.services.notification.PluginEventListener;
import lombok.Data;
import lombok.experimental.Accessors;
import lombok.NoArgsConstructor;

/**
 * A temporary object to remove, with how many removals already failed.
 */
@Data
@Accessors(chain = true)
@NoArgsConstructor
public class RemoveVolatileObjectRequest {

	private PluginType parentType;

	private String parentIdentifier;

	private PluginType objectType;

	private String objectIdentifier;

	/**
	 * A plain int, so it is zero, never null, until set.
	 */
	private int failureCount;

	private PluginEventListener pluginEventListener;
}
