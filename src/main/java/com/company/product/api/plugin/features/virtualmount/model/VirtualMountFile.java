/*
 * Concrete file entry of a mounted backup; all its data lives in VirtualMountFsObject.
 */
package com.company.product.api.plugin.features.virtualmount.model;

import lombok.Data;
import lombok.experimental.Accessors;
import lombok.NoArgsConstructor;

/**
 * A file of a mounted backup.
 */
@Data
@Accessors(chain = true)
@NoArgsConstructor
@lombok.EqualsAndHashCode(callSuper = true)
@lombok.ToString(callSuper = true)
public class VirtualMountFile extends VirtualMountFsObject {

	/**
	 * Fills the inherited fields through their setters, because they are private in
	 * VirtualMountFsObject.
	 */
	public VirtualMountFile(final String identifier, final String name, final Long size, final Long modified, final String path) {
		setIdentifier(identifier);
		setName(name);
		setSize(size);
		setModified(modified);
		setPath(path);
	}
}
