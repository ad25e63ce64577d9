package com.company.product.api.plugin.features.olr.model;

import com.company.product.api.plugin.features.itemrestore.model.NamedRestorableItem;
import lombok.Data;
import lombok.experimental.Accessors;
import lombok.NoArgsConstructor;

/**
 * An item of an application database (mail, contact, directory object, table, record...).
 */
@Data
@Accessors(chain = true)
@NoArgsConstructor
public abstract class ApplicationItem implements NamedRestorableItem {

	private String identifier;

	private String name;
}
