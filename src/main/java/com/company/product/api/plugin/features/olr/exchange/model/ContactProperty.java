package com.company.product.api.plugin.features.olr.exchange.model;

import lombok.Data;
import lombok.experimental.Accessors;
import lombok.NoArgsConstructor;

/**
 * A typed value of a contact (an address, phone or web site).
 */
@Data
@Accessors(chain = true)
@NoArgsConstructor
public class ContactProperty {

	private String type;

	private String value;
}
