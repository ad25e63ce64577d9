package com.company.product.api.plugin.features.repository.model;

import lombok.Data;
import lombok.experimental.Accessors;
import lombok.NoArgsConstructor;

/**
 * A savepoint of the product's self-backup: the stored bundle file.
 */
@Data
@Accessors(chain = true)
@NoArgsConstructor
@lombok.EqualsAndHashCode(callSuper = true)
@lombok.ToString(callSuper = true)
public class SelfBackupPluginSavepoint extends AbstractPluginSavepoint {

	private String bundleFile;
}
