package com.company.product.api.plugin.features.olr.exchange.model;

import com.company.product.api.plugin.features.olr.exchange.ExchangeConstants;
import org.joda.time.DateTime;
import lombok.Data;
import lombok.experimental.Accessors;
import lombok.NoArgsConstructor;

/**
 * A mail message.
 */
@Data
@Accessors(chain = true)
@NoArgsConstructor
@lombok.EqualsAndHashCode(callSuper = true)
@lombok.ToString(callSuper = true)
public class Email extends ExchangeItem {

	private String subject;

	private String from;

	private String to;

	private DateTime timestamp;

	private boolean read;

	private boolean attachments;

	private boolean outgoing;

	private boolean flagged;

	private ExchangeConstants.IMPORTANCE importance;

	private EmailExtendedInfo info;
}
