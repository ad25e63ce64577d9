package com.company.product.services.util.schedule.util;

import com.company.product.services.core.annotations.N;
import com.company.product.services.util.schedule.ScheduleConstants;
import com.company.product.services.util.schedule.model.Schedule;

import java.sql.Time;
import java.util.TimeZone;

import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;

import com.google.gson.Gson;

/**
 * Schedule helpers: parsing the schedule texts settings and rules keep, time zones and windows.
 */
public final class ScheduleUtils {

	private static final Gson GSON = new Gson();

	private ScheduleUtils() {
	}

	/**
	 * Parses a daily schedule text "HH:mm:ss;timezone;on[;endTime][;everyWeeks]" (the fourth part
	 * is an end time or, when numeric, the week interval; "null" parts are absent).
	 */
	@N
	public static Schedule fromDailyScheduleString(@N String text) {
		if (StringUtils.isBlank(text)) {
			return null;
		}
		String[] parts = text.trim().split(";");
		Time startTime = Time.valueOf(parts[0].trim());
		String timezone = parts.length > 1 && !isNull(parts[1]) ? parts[1].trim() : TimeZone.getDefault().getID();
		Integer on = parts.length > 2 && !isNull(parts[2]) ? Integer.valueOf(parts[2].trim()) : ScheduleConstants.ALL_DAYS;
		Time endTime = null;
		Integer everyWeeks = 1;
		if (parts.length >= 5) {
			endTime = isNull(parts[3]) ? null : Time.valueOf(parts[3].trim());
			everyWeeks = isNull(parts[4]) ? 1 : Integer.valueOf(parts[4].trim());
		} else if (parts.length == 4 && !isNull(parts[3])) {
			if (StringUtils.isNumeric(parts[3].trim())) {
				everyWeeks = Integer.valueOf(parts[3].trim());
			} else {
				endTime = Time.valueOf(parts[3].trim());
			}
		}
		return Schedule.createDaily(null, null, startTime, endTime, timezone, on, null, null, everyWeeks);
	}

	/**
	 * Parses a schedule the console sends: a JSON schedule, or a daily schedule text.
	 */
	@N
	public static Schedule fromUiScheduleString(@N String text) {
		if (StringUtils.isBlank(text)) {
			return null;
		}
		String trimmed = text.trim();
		if (trimmed.startsWith("{")) {
			return GSON.fromJson(trimmed, Schedule.class);
		}
		return fromDailyScheduleString(trimmed);
	}

	/**
	 * Whether now is inside the schedule's window (its active days and start/end times).
	 */
	public static boolean isOnSchedule(Schedule schedule) {
		return schedule.isInWindow(DateTime.now());
	}

	/**
	 * The time zone a schedule runs in: its own when it is enabled and has one, else the server's.
	 */
	public static String resolveTimezone(boolean enabled, @N ScheduleConstants.ScheduleType type, @N String timezone) {
		if (!enabled || type == null || type == ScheduleConstants.ScheduleType.TRIGGER || StringUtils.isBlank(timezone)) {
			return TimeZone.getDefault().getID();
		}
		return timezone;
	}

	private static boolean isNull(@N String part) {
		return part == null || part.isBlank() || "null".equalsIgnoreCase(part.trim());
	}
}
