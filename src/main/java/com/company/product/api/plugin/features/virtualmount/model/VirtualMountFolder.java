package com.company.product.api.plugin.features.virtualmount.model;

import lombok.Data;
import lombok.experimental.Accessors;
import lombok.NoArgsConstructor;

/**
 * A folder of a mounted backup.
 */
@Data
@Accessors(chain = true)
@NoArgsConstructor
@lombok.EqualsAndHashCode(callSuper = true)
@lombok.ToString(callSuper = true)
public class VirtualMountFolder extends VirtualMountFile {

	/**
	 * A folder known by its name only.
	 */
	public VirtualMountFolder(final String name) {
		super(name, name, null, null, null);
	}

	public VirtualMountFolder(final String identifier, final String name, final Long size, final Long modified, final String path) {
		super(identifier, name, size, modified, path);
	}
}
