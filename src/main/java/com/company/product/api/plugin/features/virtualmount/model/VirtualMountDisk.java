/*
 * Holds a mounted disk of a backup: uuid, name, target name, size and the array of its partitions.
 */
package com.company.product.api.plugin.features.virtualmount.model;

import com.company.product.api.plugin.features.itemrestore.model.NamedRestorableItem;
import lombok.Data;
import lombok.experimental.Accessors;
import lombok.NoArgsConstructor;

/**
 * A mounted disk of a backup with its partitions.
 */
@Data
@Accessors(chain = true)
@NoArgsConstructor
public class VirtualMountDisk implements NamedRestorableItem {

	private String uuid;

	private String name;

	private String targetName;

	/**
	 * Boxed Long, so it can be null when no size is known.
	 */
	private Long size;

	private VirtualMountPartition[] partitions;
}
