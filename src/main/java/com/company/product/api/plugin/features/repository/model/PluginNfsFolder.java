/*
 * Network folder reached over NFS, adding mount options to the inherited address.
 */
package com.company.product.api.plugin.features.repository.model;

import lombok.Data;
import lombok.experimental.Accessors;
import lombok.NoArgsConstructor;

/**
 * An NFS export with its mount options.
 */
@Data
@Accessors(chain = true)
@NoArgsConstructor
@lombok.EqualsAndHashCode(callSuper = true)
@lombok.ToString(callSuper = true)
public class PluginNfsFolder extends PluginNetworkFolder {

	private String advancedMountOptions;

	/**
	 * The address goes through the base setter because the base field is private; the options are
	 * stored as given.
	 */
	public PluginNfsFolder(final String address, final String advancedMountOptions) {
		setAddress(address);
		this.advancedMountOptions = advancedMountOptions;
	}
}
