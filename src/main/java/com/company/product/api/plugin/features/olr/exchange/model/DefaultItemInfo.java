/*
 * Holds the details of a mailbox item that is not a mail, contact or folder, as chained-setter
 * Lombok data.
 */
package com.company.product.api.plugin.features.olr.exchange.model;

import com.company.product.api.plugin.features.olr.exchange.ExchangeConstants;
import com.company.product.api.plugin.features.olr.model.ApplicationItemExtendedInfo;
import lombok.Data;
import lombok.experimental.Accessors;
import lombok.NoArgsConstructor;

/**
 * The details of another mailbox item.
 */
@Data
@Accessors(chain = true)
@NoArgsConstructor
@lombok.EqualsAndHashCode(callSuper = true)
@lombok.ToString(callSuper = true)
public class DefaultItemInfo extends ApplicationItemExtendedInfo {

	private EmailAttachment[] attachments;

	/**
	 * Bytes rather than text, like EmailExtendedInfo; bodyAlternative likewise.
	 */
	private byte[] body;

	private byte[] bodyAlternative;

	private String notes;

	/**
	 * The listing's body type for these bytes.
	 */
	private ExchangeConstants.BODY_TYPE type;
}
