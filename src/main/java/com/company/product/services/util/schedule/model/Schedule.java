package com.company.product.services.util.schedule.model;

import com.company.product.services.core.annotations.N;
import com.company.product.services.util.schedule.ScheduleConstants;

import java.sql.Time;
import java.util.Arrays;
import java.util.TimeZone;
import java.util.UUID;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

import org.joda.time.DateTime;
import org.joda.time.DateTimeConstants;
import org.joda.time.DateTimeZone;
import org.joda.time.LocalTime;

/**
 * When something runs: periodically (every N seconds, minutes, hours or days, counted from the
 * reference time), daily (at a time of day on the weekdays of the "on" mask, Sunday = 1 ... Saturday
 * = 64, every N weeks, optionally within a window up to endTime), monthly (on a day of the month,
 * or on the first ... last given weekday) or when triggered by another job. Times of day are in the
 * schedule's time zone (the server's when none is set). Nothing runs before the effective date.
 * Kept as JSON, so the fields are plain values.
 */
@Getter
@Setter
@Accessors(chain = true)
public class Schedule {

	private String uuid;
	private String name;
	private ScheduleConstants.ScheduleType type;
	private Time startTime;
	@N
	private Time endTime;
	private Integer every;
	private ScheduleConstants.EveryType everyType;
	/**
	 * Weekday mask of DAILY schedules.
	 */
	private Integer on;
	private String timezone;
	/**
	 * The moment periodic runs are counted from (now when not set).
	 */
	@N
	private DateTime referenceTime;
	@N
	private DateTime effectiveDate;
	private ScheduleConstants.MonthlyEveryType monthlyEveryType;
	/**
	 * Joda day of week (Monday = 1 ... Sunday = 7) of monthly weekday schedules.
	 */
	private Integer dayOfWeek;
	private Integer dayOfMonth;
	/**
	 * Every N months, for monthly schedules.
	 */
	private Integer month;
	private ScheduleConstants.TriggerEvent[] triggerEvents;
	private ScheduleConstants.TriggerRunType triggerRunType;
	private String triggerItem;
	private Long triggerItemSchedule;
	/**
	 * Runs are not logged.
	 */
	private boolean silent;
	/**
	 * The first run is the next occurrence from now, not from the reference time.
	 */
	private boolean calculateFromNow;
	/**
	 * The first run happens at once.
	 */
	private boolean runNow;
	/**
	 * The schedule is dropped after its first run.
	 */
	private boolean runOnce;

	/**
	 * Makes the schedule run only once (its next run) and returns it.
	 */
	public Schedule runOnce() {
		this.runOnce = true;
		return this;
	}

	/**
	 * The time zone the schedule runs in: its own, or the server's when it has none.
	 */
	public String resolveTimezone() {
		return timezone == null || timezone.isBlank() ? TimeZone.getDefault().getID() : timezone;
	}

	/**
	 * Makes the first run happen at once and returns the schedule.
	 */
	public Schedule runNow() {
		this.runNow = true;
		return this;
	}

	/**
	 * Every N units, counted from referenceTime (now when null).
	 */
	public static Schedule createPeriodical(String uuid, String name, ScheduleConstants.EveryType everyType, int every, @N DateTime referenceTime) {
		return new Schedule().setUuid(uuid)
				.setName(name)
				.setType(ScheduleConstants.ScheduleType.PERIODICALLY)
				.setEveryType(everyType)
				.setEvery(every)
				.setReferenceTime(referenceTime == null ? DateTime.now() : referenceTime)
				.setTimezone(TimeZone.getDefault().getID());
	}

	/**
	 * Every N units from now, under a new random uuid.
	 */
	public static Schedule createPeriodical(String name, ScheduleConstants.EveryType everyType, int every) {
		return createPeriodical(UUID.randomUUID().toString(), name, everyType, every, null);
	}

	public static Schedule createPeriodical(UUID uuid, String name, ScheduleConstants.EveryType everyType, int every, @N DateTime referenceTime) {
		return createPeriodical(uuid.toString(), name, everyType, every, referenceTime);
	}

	/**
	 * At startTime on the weekdays of the mask "on", every week; the schedule gets a new random
	 * uuid.
	 */
	public static Schedule createDaily(String name, Time startTime, @N Time endTime, String timezone, Integer on, @N DateTime referenceTime) {
		return createDaily(UUID.randomUUID().toString(), name, startTime, endTime, timezone, on, referenceTime);
	}

	/**
	 * At startTime on the weekdays of the mask "on", every week.
	 */
	public static Schedule createDaily(String uuid, String name, Time startTime, @N Time endTime, String timezone, Integer on, @N DateTime referenceTime) {
		return createDaily(uuid, name, startTime, endTime, timezone, on, referenceTime, null, 1);
	}

	/**
	 * At startTime on the weekdays of the mask "on", every "every" weeks, from the effective date.
	 */
	public static Schedule createDaily(String uuid, String name, Time startTime, @N Time endTime, String timezone, Integer on, @N DateTime referenceTime,
			@N DateTime effectiveDate, Integer every) {
		return new Schedule().setUuid(uuid)
				.setName(name)
				.setType(ScheduleConstants.ScheduleType.DAILY)
				.setStartTime(startTime)
				.setEndTime(endTime)
				.setTimezone(timezone)
				.setOn(on)
				.setReferenceTime(referenceTime)
				.setEffectiveDate(effectiveDate)
				.setEvery(every == null ? 1 : every);
	}

	/**
	 * Marks the schedule silent and returns it.
	 */
	public Schedule beSilent() {
		this.silent = true;
		return this;
	}

	public DateTimeZone getDateTimeZone() {
		try {
			return timezone == null || timezone.isBlank() ? DateTimeZone.getDefault() : DateTimeZone.forID(timezone);
		} catch (IllegalArgumentException e) {
			return DateTimeZone.getDefault();
		}
	}

	/**
	 * Whether the weekday (Joda, Monday = 1 ... Sunday = 7) is in the "on" mask.
	 */
	public boolean isOnDay(int jodaDayOfWeek) {
		int mask = on == null ? ScheduleConstants.ALL_DAYS : on;
		int bit = jodaDayOfWeek == DateTimeConstants.SUNDAY ? 1 : 1 << jodaDayOfWeek;
		return (mask & bit) != 0;
	}

	/**
	 * The first run strictly after the given moment, or null when there is none (a triggered
	 * schedule, or an incomplete one).
	 */
	@N
	public DateTime getNextRun(DateTime after) {
		DateTime from = after;
		if (effectiveDate != null && effectiveDate.isAfter(from)) {
			from = effectiveDate.minusMillis(1);
		}
		if (type == null) {
			return null;
		}
		switch (type) {
			case PERIODICALLY:
				return nextPeriodic(from);
			case DAILY:
				return nextDaily(from);
			case MONTHLY:
				return nextMonthly(from);
			default:
				return null;
		}
	}

	@N
	private DateTime nextPeriodic(DateTime after) {
		if (everyType == null || every == null || every <= 0) {
			return null;
		}
		long period = everyType.getMillis() * every;
		long base = referenceTime == null ? after.getMillis() : referenceTime.getMillis();
		long afterMillis = after.getMillis();
		if (base > afterMillis && (startTime == null || isInWindow(new DateTime(base)))) {
			return new DateTime(base);
		}
		long periods = (afterMillis - base) / period + 1;
		DateTime candidate = new DateTime(base + periods * period);
		// With a time window (start and end time of day), runs outside it are skipped.
		for (int i = 0; startTime != null && i < 100_000 && !isInWindow(candidate); i++) {
			candidate = candidate.plus(period);
		}
		return candidate;
	}

	@N
	private DateTime nextDaily(DateTime after) {
		if (startTime == null) {
			return null;
		}
		DateTimeZone zone = getDateTimeZone();
		DateTime local = after.withZone(zone);
		LocalTime start = LocalTime.fromMillisOfDay(startTime.toLocalTime().toSecondOfDay() * 1000L);
		int weeks = every == null || every <= 0 ? 1 : every;
		DateTime weekBase = (referenceTime != null ? referenceTime : (effectiveDate != null ? effectiveDate : local)).withZone(zone).withDayOfWeek(DateTimeConstants.MONDAY).withTimeAtStartOfDay();
		for (int day = 0; day <= 7 * weeks + 1; day++) {
			DateTime candidate = local.plusDays(day).withTime(start);
			if (!candidate.isAfter(after) || !isOnDay(candidate.getDayOfWeek())) {
				continue;
			}
			if (weeks > 1) {
				long weeksSince = (candidate.withDayOfWeek(DateTimeConstants.MONDAY).withTimeAtStartOfDay().getMillis() - weekBase.getMillis()) / (7L * 86_400_000L);
				if (weeksSince % weeks != 0) {
					continue;
				}
			}
			return candidate;
		}
		return null;
	}

	@N
	private DateTime nextMonthly(DateTime after) {
		if (startTime == null) {
			return null;
		}
		DateTimeZone zone = getDateTimeZone();
		DateTime local = after.withZone(zone);
		LocalTime start = LocalTime.fromMillisOfDay(startTime.toLocalTime().toSecondOfDay() * 1000L);
		int months = month == null || month <= 0 ? 1 : month;
		DateTime monthBase = (referenceTime != null ? referenceTime : (effectiveDate != null ? effectiveDate : local)).withZone(zone);
		for (int m = 0; m <= 24; m++) {
			DateTime monthStart = local.plusMonths(m).withDayOfMonth(1).withTime(start);
			DateTime candidate;
			if (monthlyEveryType != null && dayOfWeek != null) {
				candidate = weekdayOccurrence(monthStart, dayOfWeek, monthlyEveryType);
			} else {
				int day = Math.min(dayOfMonth == null ? 1 : dayOfMonth, monthStart.dayOfMonth().getMaximumValue());
				candidate = monthStart.withDayOfMonth(day);
			}
			if (candidate.isAfter(after) && monthsBetween(monthBase, candidate) % months == 0) {
				return candidate;
			}
		}
		return null;
	}

	private static int monthsBetween(DateTime from, DateTime to) {
		return (to.getYear() - from.getYear()) * 12 + to.getMonthOfYear() - from.getMonthOfYear();
	}

	private static DateTime weekdayOccurrence(DateTime monthStart, int jodaDayOfWeek, ScheduleConstants.MonthlyEveryType which) {
		if (which == ScheduleConstants.MonthlyEveryType.LAST) {
			DateTime last = monthStart.dayOfMonth().withMaximumValue();
			while (last.getDayOfWeek() != jodaDayOfWeek) {
				last = last.minusDays(1);
			}
			return last;
		}
		DateTime first = monthStart;
		while (first.getDayOfWeek() != jodaDayOfWeek) {
			first = first.plusDays(1);
		}
		return first.plusWeeks(which.ordinal());
	}

	/**
	 * Whether the moment is inside the schedule's window: on an active day, at or after the start
	 * time and (when an end time is set) before it. A window ending before it starts runs past
	 * midnight.
	 */
	public boolean isInWindow(DateTime moment) {
		DateTime local = moment.withZone(getDateTimeZone());
		if (!isOnDay(local.getDayOfWeek()) || startTime == null) {
			return false;
		}
		int now = local.getMillisOfDay() / 1000;
		int start = startTime.toLocalTime().toSecondOfDay();
		if (endTime == null) {
			return now >= start;
		}
		int end = endTime.toLocalTime().toSecondOfDay();
		return start <= end ? now >= start && now < end : now >= start || now < end;
	}

	@Override
	public String toString() {
		return "Schedule{uuid='" + uuid + "', name='" + name + "', type=" + type + ", every=" + every + " " + everyType + ", start=" + startTime + ", end=" + endTime + ", on=" + on
				+ ", timezone='" + timezone + "', triggerEvents=" + Arrays.toString(triggerEvents) + ", silent=" + silent + "}";
	}
}
