/*
 * Backup object model for a Proxmox VE machine that keeps its savepoints in a list; getHypervisor
 * returns a fixed constant instead of a stored field.
 */
package com.company.product.api.plugin.plugins.proxmox.repository.model;

import com.company.product.api.plugin.factory.PluginConstants;
import com.company.product.api.plugin.features.repository.model.AbstractPluginBackupObject;
import java.util.ArrayList;
import java.util.List;
import lombok.Data;
import lombok.experimental.Accessors;
import lombok.NoArgsConstructor;

/**
 * The backups of one Proxmox VE machine.
 */
@Data
@Accessors(chain = true)
@NoArgsConstructor
@lombok.EqualsAndHashCode(callSuper = true)
@lombok.ToString(callSuper = true)
public class ProxmoxPluginBackupObject extends AbstractPluginBackupObject {

	/**
	 * Initialized to an empty ArrayList, so a freshly built object has an empty list, not null,
	 * until the setter replaces it.
	 */
	private List<ProxmoxPluginSavepoint> savepoints = new ArrayList<>();

	@Override
	public PluginConstants.HV_TYPE getHypervisor() {
		return PluginConstants.HV_TYPE.PROXMOX;
	}
}
