package com.company.product.api.plugin.features.olr.model;

import lombok.Data;
import lombok.experimental.Accessors;
import lombok.NoArgsConstructor;

/**
 * The details of an application item, read on demand.
 */
@Data
@Accessors(chain = true)
@NoArgsConstructor
public abstract class ApplicationItemExtendedInfo {

	private String identifier;
}
