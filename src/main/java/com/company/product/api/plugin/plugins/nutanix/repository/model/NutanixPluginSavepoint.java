/*
 * Adds the machine identifier to the shared savepoint base for Nutanix AHV. The generated equals,
 * hashCode and toString also take in the base fields.
 */
package com.company.product.api.plugin.plugins.nutanix.repository.model;

import com.company.product.api.plugin.features.repository.model.AbstractPluginSavepoint;
import lombok.Data;
import lombok.experimental.Accessors;
import lombok.NoArgsConstructor;

/**
 * A savepoint of a Nutanix AHV machine.
 */
@Data
@Accessors(chain = true)
@NoArgsConstructor
@lombok.EqualsAndHashCode(callSuper = true)
@lombok.ToString(callSuper = true)
public class NutanixPluginSavepoint extends AbstractPluginSavepoint {

	private String vmIdentifier;
}
