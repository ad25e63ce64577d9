package com.company.product.utils;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;

import java.util.Locale;

/**
 * The date/time patterns (Joda/SimpleDateFormat syntax) used in texts, reports and names. The
 * "En" variants are for English output (logs, support files); the plain ones for the console text.
 */
public final class LocaleUtils {

    private LocaleUtils() {
    }

    /** Full date and time with seconds: "2024-01-31 14:05:09". */
    public static String getTimestampFormat3() {
        return "yyyy-MM-dd HH:mm:ss";
    }

    public static String getTimestampFormat3En() {
        return "MMM d, yyyy h:mm:ss a";
    }

    /** Date and time to the minute: "2024-01-31 14:05". */
    public static String getTimestampFormat4() {
        return "yyyy-MM-dd HH:mm";
    }

    /** For file names: "2024-01-31_14-05". */
    public static String getTimestampFormat4En() {
        return "yyyy-MM-dd_HH-mm";
    }

    /** Date only, long month: "31 January 2024". */
    public static String getTimestampFormat7() {
        return "d MMMM yyyy";
    }

    /** Date only: "2024-01-31". */
    public static String getTimestampFormat9() {
        return "yyyy-MM-dd";
    }

    /** Compact stamp for object names: "20240131-140509". */
    public static String getTimestampFormat10() {
        return "yyyyMMdd-HHmmss";
    }

    public static String getTimestampFormat10En() {
        return "yyyyMMdd-HHmmss";
    }

    /** Short date of file listings: "01/31/2024". */
    public static String getTimestampFormat11() {
        return "MM/dd/yyyy";
    }

    /** Date and time with seconds and zone offset: "2024-01-31 14:05:09 +01:00". */
    public static String getTimestampFormat12() {
        return "yyyy-MM-dd HH:mm:ss ZZ";
    }

    /** Time of day: "14:05". */
    public static String getShortTimeFormat() {
        return "HH:mm";
    }

    /** The time in the pattern, with English month and day names. */
    public static String toStringEnglish(DateTime dateTime, String pattern) {
        if (dateTime == null) {
            return "";
        }
        return DateTimeFormat.forPattern(pattern).withLocale(Locale.ENGLISH).print(dateTime);
    }
}
