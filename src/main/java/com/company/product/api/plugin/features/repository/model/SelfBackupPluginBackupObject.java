/*
 * Backup object holding self-backup savepoints. The getSavepoints method Lombok generates returns
 * this list and fulfils the base's abstract accessor with a narrower element type.
 */
package com.company.product.api.plugin.features.repository.model;

import com.company.product.api.plugin.factory.PluginConstants;
import java.util.ArrayList;
import java.util.List;
import lombok.Data;
import lombok.experimental.Accessors;
import lombok.NoArgsConstructor;

/**
 * The self-backups of one product installation.
 */
@Data
@Accessors(chain = true)
@NoArgsConstructor
@lombok.EqualsAndHashCode(callSuper = true)
@lombok.ToString(callSuper = true)
public class SelfBackupPluginBackupObject extends AbstractPluginBackupObject {

	/**
	 * Starts empty, so getSavepoints returns null only if it is set to null.
	 */
	private List<SelfBackupPluginSavepoint> savepoints = new ArrayList<>();

	@Override
	public PluginConstants.HV_TYPE getHypervisor() {
		// Self-backups belong to no hypervisor, so the tag is NONE.
		return PluginConstants.HV_TYPE.NONE;
	}
}
