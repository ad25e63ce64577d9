/*
 * Adds a source identifier to the shared savepoint base. Lombok's equals, hashCode and toString
 * also cover the base fields, and its setters chain.
 */
package com.company.product.api.plugin.plugins.nas.model;

import com.company.product.api.plugin.features.repository.model.AbstractPluginSavepoint;
import lombok.Data;
import lombok.experimental.Accessors;
import lombok.NoArgsConstructor;

/**
 * A savepoint of a NAS share.
 */
@Data
@Accessors(chain = true)
@NoArgsConstructor
@lombok.EqualsAndHashCode(callSuper = true)
@lombok.ToString(callSuper = true)
public class NasPluginSavepoint extends AbstractPluginSavepoint {

	private String sourceIdentifier;
}
