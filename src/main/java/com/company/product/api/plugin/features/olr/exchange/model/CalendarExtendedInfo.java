/*
 * Holds a calendar item's details as the Calendar constructor fills them. Lombok equals and
 * toString also cover the fields of the base details class.
 */
package com.company.product.api.plugin.features.olr.exchange.model;

import com.company.product.api.plugin.features.olr.exchange.ExchangeConstants;
import com.company.product.api.plugin.features.olr.model.ApplicationItemExtendedInfo;
import java.util.List;
import org.joda.time.DateTime;
import lombok.Data;
import lombok.experimental.Accessors;
import lombok.NoArgsConstructor;

/**
 * The details of a calendar item.
 */
@Data
@Accessors(chain = true)
@NoArgsConstructor
@lombok.EqualsAndHashCode(callSuper = true)
@lombok.ToString(callSuper = true)
public class CalendarExtendedInfo extends ApplicationItemExtendedInfo {

	private EmailAttachment[] attachments;

	private List<RecipientInfo> recipients;

	private byte[] body;

	private byte[] bodyAlternative;

	/**
	 * The same DateTime values as the calendar item's own start and end.
	 */
	private DateTime start;

	private DateTime end;

	private String location;

	private String attendees;

	/**
	 * A list split from the item's comma- or semicolon-separated categories; null when the item
	 * has none.
	 */
	private List<String> categories;

	private Integer remindMe;

	private String calendar;

	private ExchangeConstants.BODY_TYPE type;
}
