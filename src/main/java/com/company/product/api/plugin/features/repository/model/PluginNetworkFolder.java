package com.company.product.api.plugin.features.repository.model;

import lombok.Data;
import lombok.experimental.Accessors;
import lombok.NoArgsConstructor;

/**
 * A network share that holds a repository or an export.
 */
@Data
@Accessors(chain = true)
@NoArgsConstructor
public abstract class PluginNetworkFolder {

	private String address;
}
