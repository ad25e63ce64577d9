package com.company.product.utils;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.LocalDateTime;

import java.util.concurrent.TimeUnit;

/**
 * Date and time helpers on Joda-Time. Times are instants (stored as epoch milliseconds); "now"
 * is given in the server's default time zone.
 */
public final class DatetimeUtils {

    private DatetimeUtils() {
    }

    /** Now, in the server's default time zone. */
    public static DateTime getCurrentDatetime() {
        return DateTime.now();
    }

    /** Now, in the given zone (UTC for null). */
    public static DateTime getCurrentDatetimeInTz(DateTimeZone zone) {
        return new DateTime(zone == null ? DateTimeZone.UTC : zone);
    }

    /** Now, in the zone of the given id (UTC for null or empty). */
    public static DateTime getCurrentDatetimeInTz(String timezoneId) {
        return getCurrentDatetimeInTz(toZone(timezoneId));
    }

    /** The same instant shown in the zone of the given id (UTC for null or empty). */
    public static DateTime toTimezone(DateTime dateTime, String timezoneId) {
        return dateTime == null ? null : dateTime.withZone(toZone(timezoneId));
    }

    /** The same instant shown in the given zone. */
    public static DateTime toTimezone(DateTime dateTime, DateTimeZone zone) {
        return dateTime == null ? null : dateTime.withZone(zone == null ? DateTimeZone.UTC : zone);
    }

    /**
     * The same wall-clock fields (date and time of day) taken as a time of the given zone: a
     * client's "2024-01-01 00:00" becomes midnight in the client's zone.
     */
    public static DateTime changeTimezone(DateTime dateTime, DateTimeZone zone) {
        return dateTime == null ? null : dateTime.withZoneRetainFields(zone == null ? DateTimeZone.UTC : zone);
    }

    /** Seconds since the epoch of the date's wall-clock fields taken in the zone of the given id. */
    public static Long unixTime(DateTime dateTime, String timezoneId) {
        if (dateTime == null) {
            return null;
        }
        LocalDateTime local = dateTime.toLocalDateTime();
        return TimeUnit.MILLISECONDS.toSeconds(local.toDateTime(toZone(timezoneId)).getMillis());
    }

    /** Whole days from one instant (ms) to another; negative when the second is earlier. */
    public static long getDateDifferenceDays(long fromMillis, long toMillis) {
        return TimeUnit.MILLISECONDS.toDays(toMillis - fromMillis);
    }

    /** Milliseconds from one time to another. */
    public static long getDateDifferenceMs(DateTime from, DateTime to) {
        return to.getMillis() - from.getMillis();
    }

    private static DateTimeZone toZone(String timezoneId) {
        if (timezoneId == null || timezoneId.isEmpty()) {
            return DateTimeZone.UTC;
        }
        return DateTimeZone.forID(timezoneId);
    }
}
