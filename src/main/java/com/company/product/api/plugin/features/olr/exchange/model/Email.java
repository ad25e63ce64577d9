/*
 * Builds a mail message from one listing entry: ExchangeItem's constructor sets identifier (path
 * when no identifier), name, parent folder and size, then the message fields are copied across.
 * The epoch-millisecond timestamp becomes a UTC DateTime. Details always get an EmailExtendedInfo
 * holding the name; the rest is filled only when the entry carries info.
 */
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

	/**
	 * A mail message of a listing, with its details when the listing carried them.
	 */
	public Email(final CommonExchangeMapping mapping) {
		super(mapping);
		this.subject = mapping.getSubject();
		this.from = mapping.getFrom();
		this.to = mapping.getTo();
		// A null timestamp stays null instead of failing.
		this.timestamp = toDateTime(mapping.getTimestamp());
		this.read = mapping.isRead();
		this.attachments = mapping.isAttachments();
		this.outgoing = mapping.isOutgoing();
		this.flagged = mapping.isFlagged();
		this.importance = mapping.getImportance();
		final CommonExchangeExtendedInfoMapping details = mapping.getInfo();
		// info is never null after this constructor, even for entries without details.
		this.info = new EmailExtendedInfo()
				.setName(mapping.getName());
		if (details != null) {
			// Bodies become UTF-8 bytes, null staying null; the recipients list and attachments
			// array are shared with the mapping, not copied.
			this.info.setRecipients(details.getRecipients())
					.setAttachments(details.getAttachments())
					.setBody(toBytes(details.getBody()))
					.setBodyAlternative(toBytes(details.getBodyAlternative()))
					.setCc(details.getCc())
					.setBcc(details.getBcc())
					.setType(details.getBodyType());
		}
	}
}
