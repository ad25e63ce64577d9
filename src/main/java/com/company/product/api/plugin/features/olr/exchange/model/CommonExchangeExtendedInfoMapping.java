package com.company.product.api.plugin.features.olr.exchange.model;

import lombok.Data;
import lombok.experimental.Accessors;
import lombok.NoArgsConstructor;

/**
 * The attachments of an item in a recovery mapping, whose content is filled in from downloaded files.
 */
@Data
@Accessors(chain = true)
@NoArgsConstructor
public class CommonExchangeExtendedInfoMapping {

	private EmailAttachment[] attachments;
}
