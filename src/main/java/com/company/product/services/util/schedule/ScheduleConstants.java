package com.company.product.services.util.schedule;

/**
 * Kinds of schedules and their parts.
 */
public final class ScheduleConstants {

	private ScheduleConstants() {
	}

	/**
	 * PERIODICALLY runs every N units; DAILY at a time of day on chosen weekdays (every N weeks);
	 * MONTHLY on a day of the month or a weekday occurrence; TRIGGER after other jobs.
	 */
	public enum ScheduleType {
		PERIODICALLY,
		DAILY,
		MONTHLY,
		TRIGGER
	}

	/**
	 * Unit of a periodic schedule.
	 */
	public enum EveryType {
		SECOND(1000L),
		MINUTE(60_000L),
		HOUR(3_600_000L),
		DAY(86_400_000L);

		private final long millis;

		EveryType(long millis) {
			this.millis = millis;
		}

		public long getMillis() {
			return millis;
		}
	}

	/**
	 * Which occurrence of a weekday in the month a monthly schedule runs on.
	 */
	public enum MonthlyEveryType {
		FIRST,
		SECOND,
		THIRD,
		FOURTH,
		LAST
	}

	/**
	 * Outcome of the triggering job that starts a triggered schedule.
	 */
	public enum TriggerEvent {
		SUCCEEDED,
		FAILED,
		STOPPED
	}

	/**
	 * Whether a triggered schedule starts at once or waits for its time window.
	 */
	public enum TriggerRunType {
		IMMEDIATELY,
		WAIT_FOR_WINDOW
	}

	/**
	 * Weekday bits of the "on" mask of a DAILY schedule: Sunday is 1, Monday 2, ... Saturday 64;
	 * 127 means every day.
	 */
	public static final int ALL_DAYS = 127;
}
