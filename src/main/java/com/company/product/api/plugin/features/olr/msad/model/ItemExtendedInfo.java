/*
 * Holds the attributes of an Active Directory object as name and value pairs.
 */
package com.company.product.api.plugin.features.olr.msad.model;

import com.company.product.api.plugin.features.olr.model.ApplicationItemExtendedInfo;
import java.util.ArrayList;
import java.util.List;
import lombok.Data;
import lombok.experimental.Accessors;
import lombok.NoArgsConstructor;

/**
 * The attributes of an Active Directory object.
 */
@Data
@Accessors(chain = true)
@NoArgsConstructor
@lombok.EqualsAndHashCode(callSuper = true)
@lombok.ToString(callSuper = true)
public class ItemExtendedInfo extends ApplicationItemExtendedInfo {

	/**
	 * Starts as an empty list, so a new instance reads as having no attributes; a setter can still
	 * replace it with null.
	 */
	private List<Property> properties = new ArrayList<>();
}
