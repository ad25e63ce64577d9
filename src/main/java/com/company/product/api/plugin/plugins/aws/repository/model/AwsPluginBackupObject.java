/*
 * Groups one EC2 instance's savepoints under the shared backup-object base. Lombok's equals,
 * hashCode and toString also cover the base fields.
 */
package com.company.product.api.plugin.plugins.aws.repository.model;

import com.company.product.api.plugin.factory.PluginConstants;
import com.company.product.api.plugin.features.repository.model.AbstractPluginBackupObject;
import java.util.ArrayList;
import java.util.List;
import lombok.Data;
import lombok.experimental.Accessors;
import lombok.NoArgsConstructor;

/**
 * The backups of one AWS EC2 instance.
 */
@Data
@Accessors(chain = true)
@NoArgsConstructor
@lombok.EqualsAndHashCode(callSuper = true)
@lombok.ToString(callSuper = true)
public class AwsPluginBackupObject extends AbstractPluginBackupObject {

	/**
	 * Starts empty, so a freshly constructed object lists no savepoints instead of null.
	 */
	private List<AwsPluginSavepoint> savepoints = new ArrayList<>();

	/**
	 * Returns a constant, whatever the fields hold.
	 */
	@Override
	public PluginConstants.HV_TYPE getHypervisor() {
		return PluginConstants.HV_TYPE.AWS;
	}
}
