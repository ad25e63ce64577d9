/*
 * Holds an application database on a mounted backup by identifier, name and path, with Lombok
 * accessors and equality.
 */
package com.company.product.api.plugin.features.virtualmount.model;

import com.company.product.api.plugin.features.itemrestore.model.NamedRestorableItem;
import lombok.Data;
import lombok.experimental.Accessors;
import lombok.NoArgsConstructor;

/**
 * An application database found on a mounted backup.
 */
@Data
@Accessors(chain = true)
@NoArgsConstructor
public class VirtualMountDatabase implements NamedRestorableItem {

	private String identifier;

	private String name;

	private String path;
}
