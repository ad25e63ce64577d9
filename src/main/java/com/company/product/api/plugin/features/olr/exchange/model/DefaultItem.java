package com.company.product.api.plugin.features.olr.exchange.model;

import com.company.product.api.plugin.features.olr.exchange.ExchangeConstants;
import org.joda.time.DateTime;
import lombok.Data;
import lombok.experimental.Accessors;
import lombok.NoArgsConstructor;

/**
 * Any other mailbox item (task, note, journal entry).
 */
@Data
@Accessors(chain = true)
@NoArgsConstructor
@lombok.EqualsAndHashCode(callSuper = true)
@lombok.ToString(callSuper = true)
public class DefaultItem extends ExchangeItem {

	private String subject;

	private boolean attachments;

	private boolean outgoing;

	private ExchangeConstants.IMPORTANCE importance;

	private DateTime timestamp;

	/**
	 * An item of a listing of no kind shown in detail (task, note...).
	 */
	public DefaultItem(final CommonExchangeMapping mapping) {
		super(mapping);
		this.subject = mapping.getSubject() != null ? mapping.getSubject() : mapping.getName();
		this.attachments = mapping.isAttachments();
		this.outgoing = mapping.isOutgoing();
		this.importance = mapping.getImportance();
		this.timestamp = toDateTime(mapping.getTimestamp());
	}
}
