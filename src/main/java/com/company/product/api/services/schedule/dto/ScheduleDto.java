package com.company.product.api.services.schedule.dto;

import com.company.product.services.core.annotations.N;
import com.company.product.services.job.management.core.scheduling.JobScheduleConstants;
import com.company.product.services.util.schedule.ScheduleConstants;

import java.sql.Time;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * A schedule as the console shows and edits it (see Schedule): its kind, times, interval,
 * weekdays and monthly settings, trigger settings, plus what the console displays beside it
 * (the time zone's current offset, the name of the triggering item, and the next run).
 */
@Getter
@Setter
@ToString
@Accessors(chain = true)
public class ScheduleDto {

	private String uuid;
	private String name;
	private ScheduleConstants.ScheduleType type;
	private Time startTime;
	@N
	private Time endTime;
	private Integer every;
	private ScheduleConstants.EveryType everyType;
	private Integer on;
	private String timezone;
	/**
	 * The schedule's time zone offset from UTC now, in milliseconds.
	 */
	private long timezoneOffsetMs;
	private ScheduleConstants.MonthlyEveryType monthlyEveryType;
	private Integer dayOfWeek;
	private Integer dayOfMonth;
	private Integer month;
	@N
	private Long effectiveDate;
	private ScheduleConstants.TriggerEvent[] triggerEvents;
	private ScheduleConstants.TriggerRunType triggerRunType;
	@N
	private String triggerItem;
	@N
	private Long triggerItemSchedule;
	@N
	private String triggerItemName;
	@N
	private String triggerItemTypeName;
	private boolean enabled = true;
	/**
	 * A job schedule's own retention (used when its job keeps schedule retention): how long the
	 * point of a run it starts is kept, whether a copy takes the latest point only, and the kind.
	 */
	@N
	private JobScheduleConstants.CustomKeepSavepointType customKeepSavepointType;
	@N
	private Integer customKeepSavepointCount;
	@N
	private Boolean copyOneLatestOnly;
	@N
	private JobScheduleConstants.ScheduleRetentionType scheduleRetentionType;
	/**
	 * Next run, in milliseconds since the epoch.
	 */
	@N
	private Long nextRun;
}
