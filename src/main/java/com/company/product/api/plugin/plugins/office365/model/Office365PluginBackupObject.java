/*
 * Collects one Microsoft 365 item's savepoints under the shared backup-object base and reports the
 * OFFICE365 type. Equals, hashCode and toString also include the base fields.
 */
package com.company.product.api.plugin.plugins.office365.model;

import com.company.product.api.plugin.factory.PluginConstants;
import com.company.product.api.plugin.features.repository.model.AbstractPluginBackupObject;
import java.util.ArrayList;
import java.util.List;
import lombok.Data;
import lombok.experimental.Accessors;
import lombok.NoArgsConstructor;

/**
 * The backups of one Microsoft 365 item.
 */
@Data
@Accessors(chain = true)
@NoArgsConstructor
@lombok.EqualsAndHashCode(callSuper = true)
@lombok.ToString(callSuper = true)
public class Office365PluginBackupObject extends AbstractPluginBackupObject {

	/**
	 * Starts empty, so a new object holds no savepoints rather than null.
	 */
	private List<Office365PluginSavepoint> savepoints = new ArrayList<>();

	@Override
	public PluginConstants.HV_TYPE getHypervisor() {
		return PluginConstants.HV_TYPE.OFFICE365;
	}
}
