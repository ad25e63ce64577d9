/*
 * Holds one partition of a mounted disk: identity, label, type, size, a supported flag, and the
 * device and paths tied to its mount.
 */
package com.company.product.api.plugin.features.virtualmount.model;

import com.company.product.api.plugin.features.itemrestore.model.NamedRestorableItem;
import lombok.Data;
import lombok.experimental.Accessors;
import lombok.NoArgsConstructor;

/**
 * A partition of a mounted disk and where it is mounted.
 */
@Data
@Accessors(chain = true)
@NoArgsConstructor
public class VirtualMountPartition implements NamedRestorableItem {

	private String uuid;

	private String name;

	private String label;

	private String type;

	private Long size;

	private boolean supported;

	private String device;

	private String mountPath;

	private String volumePath;

	private String patchedVolumePath;

	/**
	 * Sets only the name; every other field stays null, and supported stays false.
	 */
	public VirtualMountPartition(final String name) {
		this.name = name;
	}
}
