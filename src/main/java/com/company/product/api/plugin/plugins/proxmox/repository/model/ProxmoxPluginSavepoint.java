/*
 * Savepoint model that extends the shared base with vmIdentifier; Lombok adds chained accessors,
 * and its equals, hashCode and toString also cover the inherited fields.
 */
package com.company.product.api.plugin.plugins.proxmox.repository.model;

import com.company.product.api.plugin.features.repository.model.AbstractPluginSavepoint;
import lombok.Data;
import lombok.experimental.Accessors;
import lombok.NoArgsConstructor;

/**
 * A savepoint of a Proxmox VE machine.
 */
@Data
@Accessors(chain = true)
@NoArgsConstructor
@lombok.EqualsAndHashCode(callSuper = true)
@lombok.ToString(callSuper = true)
public class ProxmoxPluginSavepoint extends AbstractPluginSavepoint {

	private String vmIdentifier;
}
