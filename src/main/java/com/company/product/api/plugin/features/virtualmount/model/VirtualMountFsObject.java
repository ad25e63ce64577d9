/*
 * Abstract base for entries of a mounted backup, so only subclasses such as VirtualMountFile and
 * VirtualMountFolder are built.
 */
package com.company.product.api.plugin.features.virtualmount.model;

import com.company.product.api.plugin.features.itemrestore.model.NamedRestorableItem;
import lombok.Data;
import lombok.experimental.Accessors;
import lombok.NoArgsConstructor;

/**
 * A file or folder of a mounted backup.
 */
@Data
@Accessors(chain = true)
@NoArgsConstructor
public abstract class VirtualMountFsObject implements NamedRestorableItem {

	private String identifier;

	private String name;

	/**
	 * Boxed, like modified, so both can be null; VirtualMountFolder's name-only constructor leaves
	 * both null.
	 */
	private Long size;

	private Long modified;

	private String path;
}
