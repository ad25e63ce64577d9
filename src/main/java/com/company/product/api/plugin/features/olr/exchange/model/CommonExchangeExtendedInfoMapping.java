package com.company.product.api.plugin.features.olr.exchange.model;

import com.company.product.api.plugin.features.olr.exchange.ExchangeConstants;

import java.util.List;

import lombok.Data;
import lombok.experimental.Accessors;
import lombok.NoArgsConstructor;

/**
 * The details of an item of a recovery mapping: attachments (their content is read from the files
 * named by contentFilename), body, recipients and notes.
 */
@Data
@Accessors(chain = true)
@NoArgsConstructor
public class CommonExchangeExtendedInfoMapping {

	private EmailAttachment[] attachments;

	private List<RecipientInfo> recipients;

	private String cc;

	private String bcc;

	private String body;

	private String bodyAlternative;

	private ExchangeConstants.BODY_TYPE bodyType;

	private String notes;
}
