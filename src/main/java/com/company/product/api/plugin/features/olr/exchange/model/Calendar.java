/*
 * Builds a calendar item from a listing mapping. It copies the item fields, converts the
 * timestamps and body text, and prebuilds the details. The categories string is split into a list,
 * and attachments, recipients and bodies are added only when the mapping has them.
 */
package com.company.product.api.plugin.features.olr.exchange.model;

import java.util.Arrays;

import com.company.product.api.plugin.features.olr.exchange.ExchangeConstants;
import org.joda.time.DateTime;
import lombok.Data;
import lombok.experimental.Accessors;
import lombok.NoArgsConstructor;

/**
 * A calendar item.
 */
@Data
@Accessors(chain = true)
@NoArgsConstructor
@lombok.EqualsAndHashCode(callSuper = true)
@lombok.ToString(callSuper = true)
public class Calendar extends ExchangeItem {

	private String subject;

	private String organizer;

	private DateTime timestamp;

	/**
	 * Records only whether attachments exist; the attachment entries themselves go into the
	 * details.
	 */
	private boolean attachments;

	private boolean flagged;

	private boolean reminder;

	private DateTime start;

	private DateTime end;

	private String location;

	private String attendees;

	private String categories;

	private int flags;

	private ExchangeConstants.IMPORTANCE importance;

	private CalendarExtendedInfo info;

	/**
	 * An appointment of a listing, with its details when the listing carried them.
	 */
	public Calendar(final CommonExchangeMapping mapping) {
		// The base ExchangeItem constructor takes its share of the mapping first.
		super(mapping);
		this.subject = mapping.getSubject();
		this.organizer = mapping.getOrganizer();
		this.timestamp = toDateTime(mapping.getTimestamp());
		this.attachments = mapping.isAttachments();
		this.flagged = mapping.isFlagged();
		this.reminder = mapping.isReminder();
		this.start = toDateTime(mapping.getStart());
		this.end = toDateTime(mapping.getEnd());
		this.location = mapping.getLocation();
		this.attendees = mapping.getAttendees();
		this.categories = mapping.getCategories();
		this.flags = mapping.getFlags();
		this.importance = mapping.getImportance();
		// The details reuse the start and end already converted above. Categories such as "Work;
		// Home , Travel" become three names, while a null or empty string gives null.
		this.info = new CalendarExtendedInfo()
				.setStart(this.start)
				.setEnd(this.end)
				.setLocation(this.location)
				.setAttendees(this.attendees)
				.setCategories(this.categories == null || this.categories.isEmpty() ? null : Arrays.asList(this.categories.split("\\s*[,;]\\s*")));
		final CommonExchangeExtendedInfoMapping details = mapping.getInfo();
		// Without details, the attachments, recipients, bodies and type stay null.
		if (details != null) {
			this.info.setAttachments(details.getAttachments())
					.setRecipients(details.getRecipients())
					.setBody(toBytes(details.getBody()))
					.setBodyAlternative(toBytes(details.getBodyAlternative()))
					.setType(details.getBodyType());
		}
	}
}
