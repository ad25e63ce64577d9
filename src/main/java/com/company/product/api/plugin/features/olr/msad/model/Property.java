package com.company.product.api.plugin.features.olr.msad.model;

import lombok.Data;
import lombok.experimental.Accessors;
import lombok.NoArgsConstructor;

/**
 * An attribute of an Active Directory object.
 */
@Data
@Accessors(chain = true)
@NoArgsConstructor
public class Property {

	private String name;

	private String value;
}
