package com.company.product.services.util.schedule.model;

import com.company.product.services.authentication.model.AccountInfo;
import com.company.product.services.core.annotations.N;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;

/**
 * A registered schedule: the schedule, who it runs as, what it calls, its next run and how often
 * it ran or was skipped.
 */
@Getter
@Setter
@Accessors(chain = true)
public class ScheduleMetadata {

	private Schedule schedule;
	private AccountInfo accountInfo;
	private ScheduleCallback callback;
	@N
	private DateTime nextRun;
	@N
	private DateTime lastRun;
	private long runCount;
	private long skipCount;

	/**
	 * The next run in the schedule's time zone, as text ("never" when there is none).
	 */
	public String getNextRunTz() {
		if (nextRun == null) {
			return "never";
		}
		return DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss ZZZ").print(nextRun.withZone(schedule.getDateTimeZone()));
	}
}
