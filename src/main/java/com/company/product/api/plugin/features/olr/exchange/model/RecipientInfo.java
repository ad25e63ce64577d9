package com.company.product.api.plugin.features.olr.exchange.model;

import lombok.Data;
import lombok.experimental.Accessors;
import lombok.NoArgsConstructor;

/**
 * A recipient of a message or meeting.
 */
@Data
@Accessors(chain = true)
@NoArgsConstructor
public class RecipientInfo {

	private String name;

	private String address;

	private String type;
}
