package com.company.product.api.plugin.features.olr.exchange.model;

import lombok.Data;
import lombok.experimental.Accessors;
import lombok.NoArgsConstructor;

/**
 * A contact.
 */
@Data
@Accessors(chain = true)
@NoArgsConstructor
@lombok.EqualsAndHashCode(callSuper = true)
@lombok.ToString(callSuper = true)
public class Contact extends ExchangeItem {

	private String emailAddress;

	private String businessPhone;

	private String cellPhone;

	private ContactExtendedInfo info;
}
