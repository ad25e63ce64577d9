package com.company.product.api.services.calendar.dto;

import com.company.product.services.core.annotations.N;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * One entry of the calendar view: a planned job run or repository maintenance, with its item and
 * its start and end (milliseconds since the epoch).
 */
@Getter
@Setter
@ToString
@Accessors(chain = true)
public class CalendarEventDto {

	/**
	 * What the entry stands for.
	 */
	public enum TYPE {
		JOB_RUN,
		BR_SELF_HEAL,
		BR_SPACE_RECLAIM,
		BR_BACKUP_VERIFICATION,
		BR_DETACH,
		BR_ATTACH
	}

	private TYPE type;
	private String itemVid;
	private String itemName;
	@N
	private String scheduleName;
	private long start;
	@N
	private Long end;
}
