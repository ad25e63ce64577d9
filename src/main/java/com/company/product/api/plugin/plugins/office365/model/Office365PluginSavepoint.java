/*
 * Savepoint model that adds one string, sourceIdentifier, to the shared savepoint base; Lombok
 * supplies chained accessors, and its equals, hashCode and toString also take in the inherited
 * fields.
 */
package com.company.product.api.plugin.plugins.office365.model;

import com.company.product.api.plugin.features.repository.model.AbstractPluginSavepoint;
import lombok.Data;
import lombok.experimental.Accessors;
import lombok.NoArgsConstructor;

/**
 * A savepoint of a Microsoft 365 item.
 */
@Data
@Accessors(chain = true)
@NoArgsConstructor
@lombok.EqualsAndHashCode(callSuper = true)
@lombok.ToString(callSuper = true)
public class Office365PluginSavepoint extends AbstractPluginSavepoint {

	private String sourceIdentifier;
}
