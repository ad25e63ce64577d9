/*
 * Describes one created temporary object by its type and identifier under its parent. It can also
 * name a linked object and carry a role hint and free-form custom info.
 */
package com.company.product.api.plugin.features.job.model.listeners.volatiles.call;

import com.company.product.api.plugin.factory.PluginConstants.PluginType;
import com.company.product.api.plugin.factory.services.notification.hints.RoleHint;
import lombok.Data;
import lombok.experimental.Accessors;
import lombok.NoArgsConstructor;

/**
 * A temporary object a job created, with the object it belongs to (parent) and an optional linked object.
 */
@Data
@Accessors(chain = true)
@NoArgsConstructor
public class ReportCreationRequest {

	private PluginType parentType;

	private String parentIdentifier;

	private PluginType objectType;

	private String identifier;

	private PluginType linkedParentType;

	private String linkedParentIdentifier;

	private PluginType linkedObjectType;

	private String linkedIdentifier;

	private RoleHint roleHint;

	/**
	 * Typed as Object, so it can hold any of the custom info classes, such as the transporter or
	 * uncommitted savepoint ones.
	 */
	private Object customInfo;

	/**
	 * Leaves the linked fields and the custom info null; set them with the chained setters when
	 * needed.
	 */
	public ReportCreationRequest(final PluginType parentType, final String parentIdentifier, final PluginType objectType, final String identifier, final RoleHint roleHint) {
		this.parentType = parentType;
		this.parentIdentifier = parentIdentifier;
		this.objectType = objectType;
		this.identifier = identifier;
		this.roleHint = roleHint;
	}
}
