package com.company.product.api.plugin.features.olr.exchange.model;

import lombok.Data;
import lombok.experimental.Accessors;
import lombok.NoArgsConstructor;

/**
 * An item in a recovery mapping with its details.
 */
@Data
@Accessors(chain = true)
@NoArgsConstructor
public class CommonExchangeMapping {

	private String path;

	private CommonExchangeExtendedInfoMapping info;
}
