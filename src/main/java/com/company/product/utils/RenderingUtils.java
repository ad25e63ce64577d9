package com.company.product.utils;

import com.company.product.services.i18n.Lang;
import org.joda.time.DateTime;
import org.joda.time.Days;
import org.joda.time.Seconds;
import org.joda.time.format.DateTimeFormat;

import java.text.MessageFormat;
import java.util.Locale;

/**
 * Renders values for people: sizes, speeds, durations, dates, yes/no, file names.
 * Durations and yes/no come back as {@link PrettyText}, which prints in the reader's language
 * (toString) or in English (toEnglishString), so the same value can go into a localized event text
 * and into the English log.
 */
public final class RenderingUtils {

    private static final String[] BYTE_UNITS = {"B", "KB", "MB", "GB", "TB", "PB", "EB"};
    private static final String[] BIT_RATE_UNITS = {"bit/s", "Kbit/s", "Mbit/s", "Gbit/s", "Tbit/s"};
    private static final String EMPTY = "-";

    private RenderingUtils() {
    }

    /**
     * A text with a reader's-language form and an English form. Passed as an argument of a
     * localized message, it prints through toString.
     */
    public static final class PrettyText {
        private final String key;
        private final String localFallback;
        private final String english;

        private PrettyText(String key, String localFallback, String english) {
            this.key = key;
            this.localFallback = localFallback;
            this.english = english;
        }

        static PrettyText neutral(String text) {
            return new PrettyText(null, text, text);
        }

        /** The text in English. */
        public String toEnglishString() {
            return english;
        }

        /** The text in the current language (English when the bundle lacks the key). */
        @Override
        public String toString() {
            if (key == null) {
                return localFallback;
            }
            String text = Lang.get(key);
            return text == null || text.equals(key) ? localFallback : text;
        }
    }

    // ---- sizes and speeds

    /** A byte count with a binary unit: 1536 gives "1.5 KB"; null gives "-". */
    public static String prettyBytes(Long bytes) {
        if (bytes == null) {
            return EMPTY;
        }
        return scale(bytes, 1024d, BYTE_UNITS);
    }

    public static String prettyBytes(long bytes) {
        return scale(bytes, 1024d, BYTE_UNITS);
    }

    /** The share of part in total as a whole percentage ("25%"); "-" when either is unknown or the total is 0. */
    public static String percentToStr(Long part, Long total) {
        if (part == null || total == null || total == 0) {
            return "-";
        }
        return Math.round(part * 100d / total) + "%";
    }

    /** A percentage with at most one decimal ("12.5%", "40%"). */
    public static String percentPointsToStr(double percent) {
        double rounded = Math.round(percent * 10d) / 10d;
        return (rounded == Math.rint(rounded) ? String.valueOf((long) rounded) : String.valueOf(rounded)) + "%";
    }

    /** A byte count put into a message pattern as {0}: ("{0} transferred", 2048) gives "2 KB transferred". */
    public static String prettyBytes(String pattern, Long bytes) {
        return MessageFormat.format(pattern, prettyBytes(bytes));
    }

    /** A bit rate with a decimal unit: 1500000 gives "1.5 Mbit/s". */
    public static String prettyBiPS(Long bitsPerSecond) {
        if (bitsPerSecond == null) {
            return EMPTY;
        }
        return scale(bitsPerSecond, 1000d, BIT_RATE_UNITS);
    }

    /** A transfer speed given in bytes per second, shown as a bit rate (English number format). */
    public static String prettyBiPSEn(long bytesPerSecond) {
        return scale(bytesPerSecond * 8L, 1000d, BIT_RATE_UNITS);
    }

    /** A speed given in bytes per second, as a bit rate put into a message pattern as {0}. */
    public static String prettySpeedToBiPSFromBytePS(String pattern, Long bytesPerSecond) {
        String rate = bytesPerSecond == null ? EMPTY : scale(bytesPerSecond * 8L, 1000d, BIT_RATE_UNITS);
        return MessageFormat.format(pattern, rate);
    }

    private static String scale(double value, double step, String[] units) {
        int unit = 0;
        double v = Math.abs(value);
        while (v >= step && unit < units.length - 1) {
            v /= step;
            unit++;
        }
        double signed = value < 0 ? -v : v;
        String number = unit == 0 || signed == Math.rint(signed)
                ? String.valueOf((long) Math.rint(signed))
                : String.format(Locale.ENGLISH, "%.1f", signed);
        return number + " " + units[unit];
    }

    // ---- durations

    /** A duration in ms: 3723000 gives "1h 2m 3s"; under a second gives "0s". */
    public static PrettyText prettyMilliseconds(long milliseconds) {
        return PrettyText.neutral(formatDuration(milliseconds / 1000L));
    }

    /** A duration in seconds: 90 gives "1m 30s". */
    public static PrettyText prettySeconds(long seconds) {
        return PrettyText.neutral(formatDuration(seconds));
    }

    public static PrettyText prettySeconds(Seconds seconds) {
        return prettySeconds(seconds == null ? 0L : (long) seconds.getSeconds());
    }

    /** The time from start to end. */
    public static PrettyText prettySeconds(DateTime start, DateTime end) {
        long seconds = start == null || end == null ? 0L : (end.getMillis() - start.getMillis()) / 1000L;
        return prettySeconds(seconds);
    }

    /** A duration in seconds, as text. */
    public static String prettyDuration(Long seconds) {
        return seconds == null ? EMPTY : formatDuration(seconds);
    }

    private static String formatDuration(long totalSeconds) {
        long s = Math.max(0L, totalSeconds);
        long days = s / 86400L;
        long hours = (s % 86400L) / 3600L;
        long minutes = (s % 3600L) / 60L;
        long seconds = s % 60L;
        StringBuilder sb = new StringBuilder();
        if (days > 0) {
            sb.append(days).append("d ");
        }
        if (days > 0 || hours > 0) {
            sb.append(hours).append("h ");
        }
        if (days > 0 || hours > 0 || minutes > 0) {
            sb.append(minutes).append("m ");
        }
        sb.append(seconds).append('s');
        return sb.toString();
    }

    /** Milliseconds from a time to now (0 for null). */
    public static long msRelative(DateTime from, DateTime now) {
        if (from == null || now == null) {
            return 0L;
        }
        return now.getMillis() - from.getMillis();
    }

    /**
     * How far a date is from today, in whole days: "in 5 days", "today", "3 days ago".
     */
    public static PrettyText dateStrShortRelated(DateTime when) {
        if (when == null) {
            return PrettyText.neutral(EMPTY);
        }
        int days = Days.daysBetween(DateTime.now().withTimeAtStartOfDay(), when.withTimeAtStartOfDay()).getDays();
        String english;
        if (days == 0) {
            english = "today";
        } else if (days == 1) {
            english = "tomorrow";
        } else if (days == -1) {
            english = "yesterday";
        } else if (days > 0) {
            english = "in " + days + " days";
        } else {
            english = -days + " days ago";
        }
        return PrettyText.neutral(english);
    }

    // ---- dates

    /** The date in the pattern, with the current language's month and day names; now for null. */
    public static String prettyDate(DateTime date, String pattern) {
        return prettyDate(false, date, pattern);
    }

    /** The date in the pattern, in English or in the current language; now for null. */
    public static String prettyDate(boolean english, DateTime date, String pattern) {
        DateTime d = date == null ? DateTime.now() : date;
        Locale locale = english ? Locale.ENGLISH : Lang.getCurrentLocale();
        return DateTimeFormat.forPattern(pattern).withLocale(locale == null ? Locale.ENGLISH : locale).print(d);
    }

    /** The date in the pattern, in English. */
    public static String prettyDateEn(DateTime date, String pattern) {
        return prettyDate(true, date, pattern);
    }

    // ---- other values

    /** The value's text, or "-" when it is null or empty. */
    public static String prettyEmpty(Object value) {
        if (value == null) {
            return EMPTY;
        }
        String s = value.toString();
        return s.isBlank() ? EMPTY : s;
    }

    /** "Yes" or "No", in the reader's language (keys common.yes / common.no). */
    public static PrettyText prettyBoolean(boolean value) {
        return value ? new PrettyText("common.yes", "Yes", "Yes") : new PrettyText("common.no", "No", "No");
    }

    public static String prettyBooleanEnglish(boolean value) {
        return value ? "Yes" : "No";
    }

    /** The text cut to at most maxLength characters, ending in "..." when cut. */
    public static String ellipsis(String text, int maxLength) {
        if (text == null || text.length() <= maxLength) {
            return text;
        }
        if (maxLength <= 3) {
            return text.substring(0, Math.max(0, maxLength));
        }
        return text.substring(0, maxLength - 3) + "...";
    }

    /**
     * A name usable as a file name on Windows and Linux: characters not allowed in file names
     * (\ / : * ? " &lt; &gt; | &amp; and control characters) become the replacement.
     */
    public static String renderFilename(String name, String replacement) {
        if (name == null) {
            return null;
        }
        String r = replacement == null ? "" : replacement;
        return name.replaceAll("[\\\\/:*?\"<>|&\\p{Cntrl}]", java.util.regex.Matcher.quoteReplacement(r)).trim();
    }
}
