package com.company.product.api.plugin.features.olr.exchange.model;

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
}
