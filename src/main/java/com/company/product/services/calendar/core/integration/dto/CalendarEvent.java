package com.company.product.services.calendar.core.integration.dto;

import com.company.product.api.services.calendar.dto.CalendarEventDto;
import com.company.product.services.core.annotations.N;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

import org.joda.time.DateTime;

/**
 * A planned run collected for the calendar: what runs (job or repository maintenance), for which
 * item, under which schedule, and when.
 */
@Getter
@Setter
@ToString
@Accessors(chain = true)
public class CalendarEvent {

	private CalendarEventDto.TYPE type;
	private String itemVid;
	private String itemName;
	@N
	private String scheduleName;
	private DateTime start;
	@N
	private DateTime end;
}
