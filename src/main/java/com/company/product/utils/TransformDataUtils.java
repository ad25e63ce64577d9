/*
 * Each converter checks the value's runtime type in a fixed order and, for any other type, parses
 * its toString text, so unparseable text throws instead of returning null; convertToIntValue
 * builds on convertToLongValue.
 */
package com.company.product.utils;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

import java.math.BigDecimal;
import java.math.BigInteger;

/**
 * Converts the values of native SQL result rows, whose Java types differ between H2 and
 * PostgreSQL (Integer/Long/BigInteger/BigDecimal, Boolean/number, timestamp/millis), to one type.
 * Null stays null.
 */
public final class TransformDataUtils {

    private TransformDataUtils() {
    }

    public static Long convertToLongValue(Object value) {
        if (value == null) {
            return null;
        }
        // longValue truncates any fraction, so a Double 2.9 gives 2.
        if (value instanceof Number n) {
            return n.longValue();
        }
        // Parsing through BigDecimal accepts text such as " 42.7 " or "1E3", giving 42 and 1000.
        return new BigDecimal(value.toString().trim()).longValue();
    }

    public static Integer convertToIntValue(Object value) {
        Long l = convertToLongValue(value);
        // intValue keeps only the low 32 bits, so 2147483648 becomes -2147483648.
        return l == null ? null : l.intValue();
    }

    public static BigInteger convertToBigIntegerValue(Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof BigInteger b) {
            return b;
        }
        if (value instanceof BigDecimal d) {
            return d.toBigInteger();
        }
        // Other numbers go through longValue and lose their fraction: 3.9 gives 3.
        if (value instanceof Number n) {
            return BigInteger.valueOf(n.longValue());
        }
        return new BigDecimal(value.toString().trim()).toBigInteger();
    }

    /** true for Boolean true, a non-zero number, or the text "true"/"t"/"1"/"yes". */
    public static Boolean convertToBooleanValue(Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof Boolean b) {
            return b;
        }
        if (value instanceof Number n) {
            // The number is truncated before the test, so 0.5 gives false.
            return n.longValue() != 0L;
        }
        String s = value.toString().trim();
        // Any other text, such as "false" or "no", gives false.
        return s.equalsIgnoreCase("true") || s.equalsIgnoreCase("t") || s.equals("1") || s.equalsIgnoreCase("yes");
    }

    /** A time from epoch milliseconds (a number or numeric text) or a SQL timestamp/date. */
    public static DateTime convertToDateTimeValue(Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof Number n) {
            return new DateTime(n.longValue(), DateTimeZone.UTC);
        }
        if (value instanceof java.util.Date d) {
            return new DateTime(d.getTime(), DateTimeZone.UTC);
        }
        // A LocalDateTime carries no zone and is read as UTC.
        if (value instanceof java.time.LocalDateTime ldt) {
            return new DateTime(ldt.atZone(java.time.ZoneOffset.UTC).toInstant().toEpochMilli(), DateTimeZone.UTC);
        }
        String s = value.toString().trim();
        // Text with only digits is taken as epoch milliseconds; a sign or decimal point sends it
        // to DateTime.parse instead.
        if (s.chars().allMatch(Character::isDigit)) {
            return new DateTime(Long.parseLong(s), DateTimeZone.UTC);
        }
        // Joda's ISO parser keeps the offset written in the text instead of forcing UTC.
        return DateTime.parse(s);
    }
}
