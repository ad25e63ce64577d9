package com.company.product.services.home.pql.core.expression;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * The conditions of the product-qualified-lead offers. A numeric condition is a comparison with
 * the installation's value: "&gt;10", "&gt;=10", "&lt;5", "&lt;=5", "=3", "!=3", a range "10-20" or a
 * plain number (equality); "true"/"false" compare a yes/no value; an empty condition always
 * matches. A status condition is "active"/"inactive", or a comparison "key op value" evaluated
 * against the collected context (e.g. "jobcount &gt; 5"), several joined by "&amp;&amp;".
 */
public abstract class AbstractPqlExpression {

    private AbstractPqlExpression() {
    }

    public static Boolean checkValue(String expression, long value) {
        if (StringUtils.isBlank(expression)) {
            return true;
        }
        String e = expression.replace(" ", "");
        try {
            if (e.startsWith(">=")) {
                return value >= Long.parseLong(e.substring(2));
            } else if (e.startsWith("<=")) {
                return value <= Long.parseLong(e.substring(2));
            } else if (e.startsWith("!=")) {
                return value != Long.parseLong(e.substring(2));
            } else if (e.startsWith(">")) {
                return value > Long.parseLong(e.substring(1));
            } else if (e.startsWith("<")) {
                return value < Long.parseLong(e.substring(1));
            } else if (e.startsWith("=")) {
                return value == Long.parseLong(e.substring(1));
            }
            int dash = e.indexOf('-', 1);
            if (dash > 0) {
                return value >= Long.parseLong(e.substring(0, dash)) && value <= Long.parseLong(e.substring(dash + 1));
            }
            return value == Long.parseLong(e);
        } catch (NumberFormatException ex) {
            return false;
        }
    }

    public static Boolean checkValue(String expression, boolean value) {
        if (StringUtils.isBlank(expression)) {
            return true;
        }
        return Boolean.parseBoolean(expression.trim()) == value;
    }

    /**
     * Evaluates a status condition against the values the criteria collected.
     */
    public static Boolean check(String expression, Map<String, Object> context) {
        if (StringUtils.isBlank(expression)) {
            return false;
        }
        String e = expression.trim().toLowerCase();
        if ("active".equals(e) || "true".equals(e)) {
            return true;
        }
        if ("inactive".equals(e) || "false".equals(e)) {
            return false;
        }
        for (String term : e.split("&&")) {
            if (!checkTerm(term.trim(), context)) {
                return false;
            }
        }
        return true;
    }

    private static boolean checkTerm(String term, Map<String, Object> context) {
        int i = 0;
        while (i < term.length() && (Character.isLetterOrDigit(term.charAt(i)) || term.charAt(i) == '_' || term.charAt(i) == '.')) {
            i++;
        }
        String key = term.substring(0, i);
        String condition = term.substring(i).trim();
        Object value = context.get(key);
        if (value instanceof Number number) {
            return checkValue(condition, number.longValue());
        }
        if (value instanceof Boolean bool) {
            return condition.startsWith("!=") != checkValue(condition.replaceFirst("^!=", "").replace("=", ""), bool);
        }
        if (value != null) {
            String expected = condition.startsWith("!=") ? condition.substring(2) : condition.replaceFirst("^=", "");
            boolean equal = String.valueOf(value).equalsIgnoreCase(expected.trim());
            return condition.startsWith("!=") != equal;
        }
        return false;
    }
}
