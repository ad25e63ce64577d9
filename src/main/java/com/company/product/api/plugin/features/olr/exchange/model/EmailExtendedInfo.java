/*
 * Holds a mail message's details; Email's constructor always sets the name and adds the remaining
 * fields only when the listing entry carries details.
 */
package com.company.product.api.plugin.features.olr.exchange.model;

import com.company.product.api.plugin.features.olr.exchange.ExchangeConstants;
import com.company.product.api.plugin.features.olr.model.ApplicationItemExtendedInfo;
import java.util.List;
import lombok.Data;
import lombok.experimental.Accessors;
import lombok.NoArgsConstructor;

/**
 * The details of a mail message.
 */
@Data
@Accessors(chain = true)
@NoArgsConstructor
@lombok.EqualsAndHashCode(callSuper = true)
@lombok.ToString(callSuper = true)
public class EmailExtendedInfo extends ApplicationItemExtendedInfo {

	private String name;

	private List<RecipientInfo> recipients;

	private EmailAttachment[] attachments;

	/**
	 * UTF-8 bytes of the listing's body text; null when the entry had none.
	 */
	private byte[] body;

	private byte[] bodyAlternative;

	private String cc;

	private String bcc;

	/**
	 * The listing's body type, copied as is.
	 */
	private ExchangeConstants.BODY_TYPE type;
}
