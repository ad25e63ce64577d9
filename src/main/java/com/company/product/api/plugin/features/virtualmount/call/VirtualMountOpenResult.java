/*
 * Returns the disks, each with its partitions, and the application databases found when a mounted
 * backup is opened.
 */
package com.company.product.api.plugin.features.virtualmount.call;

import com.company.product.api.plugin.features.itemrestore.call.Result;
import com.company.product.api.plugin.features.virtualmount.model.VirtualMountDatabase;
import com.company.product.api.plugin.features.virtualmount.model.VirtualMountDisk;
import lombok.Data;
import lombok.experimental.Accessors;
import lombok.NoArgsConstructor;

/**
 * The disks and application databases of a mounted backup.
 */
@Data
@Accessors(chain = true)
@NoArgsConstructor
@lombok.EqualsAndHashCode(callSuper = true)
@lombok.ToString(callSuper = true)
public class VirtualMountOpenResult extends Result {

	private VirtualMountDisk[] disks;

	private VirtualMountDatabase[] databases;

	/**
	 * Stores both arrays as given; the no-argument constructor leaves both null. Equality and
	 * toString also cover Result's fields through callSuper.
	 */
	public VirtualMountOpenResult(final VirtualMountDisk[] disks, final VirtualMountDatabase[] databases) {
		this.disks = disks;
		this.databases = databases;
	}
}
