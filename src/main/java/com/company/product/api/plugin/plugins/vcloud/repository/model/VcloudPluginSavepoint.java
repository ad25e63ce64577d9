/*
 * Savepoint of the Cloud Director type; it adds one source identifier string to the shared
 * savepoint fields.
 */
package com.company.product.api.plugin.plugins.vcloud.repository.model;

import com.company.product.api.plugin.features.repository.model.AbstractPluginSavepoint;
import lombok.Data;
import lombok.experimental.Accessors;
import lombok.NoArgsConstructor;

/**
 * A savepoint of a Cloud Director vApp or machine.
 */
@Data
@Accessors(chain = true)
@NoArgsConstructor
@lombok.EqualsAndHashCode(callSuper = true)
@lombok.ToString(callSuper = true)
public class VcloudPluginSavepoint extends AbstractPluginSavepoint {

	/**
	 * Part of equals and hashCode together with the parent's fields, since callSuper is true.
	 */
	private String sourceIdentifier;
}
