/*
 * Wraps the array of entries found under a listed path of a mounted backup.
 */
package com.company.product.api.plugin.features.virtualmount.call;

import com.company.product.api.plugin.features.itemrestore.call.Result;
import com.company.product.api.plugin.features.virtualmount.model.VirtualMountFsObject;
import lombok.Data;
import lombok.experimental.Accessors;
import lombok.NoArgsConstructor;

/**
 * The files and folders under a path of a mounted backup.
 */
@Data
@Accessors(chain = true)
@NoArgsConstructor
@lombok.EqualsAndHashCode(callSuper = true)
@lombok.ToString(callSuper = true)
public class VirtualMountListResult extends Result {

	/**
	 * Stored as given, without a copy; Lombok's equals compares it by content, and callSuper adds
	 * Result's fields.
	 */
	private VirtualMountFsObject[] files;

	public VirtualMountListResult(final VirtualMountFsObject[] files) {
		this.files = files;
	}
}
