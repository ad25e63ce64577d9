package com.company.product.services.rts.mssql.core;

import java.util.ArrayList;
import java.util.List;

/**
 * Helpers of SQL Server item recovery for the scripts run on the machine: the instance and
 * parameter forms they take on their command line, and the lines they print.
 */
public final class MsSqlUtils {

    /**
     * The name SQL Server gives its default (unnamed) instance.
     */
    public static final String DEFAULT_INSTANCE = "MSSQLSERVER";

    private MsSqlUtils() {
    }

    /**
     * The instance as the scripts take it: the default instance when none is named.
     */
    public static String convertInstance(String instance) {
        return instance == null || instance.trim().isEmpty() ? DEFAULT_INSTANCE : instance.trim();
    }

    /**
     * Quotes every parameter in place for the command line (an inner double quote is doubled; a
     * missing value becomes an empty quoted string), so values with spaces reach the script whole.
     */
    public static void convertParameters(String[] parameters) {
        if (parameters == null) {
            return;
        }
        for (int i = 0; i < parameters.length; i++) {
            String value = parameters[i] == null ? "" : parameters[i];
            parameters[i] = "\"" + value.replace("\"", "\"\"") + "\"";
        }
    }

    /**
     * The non-blank lines a script printed, trimmed, in order.
     */
    public static List<String> parseOutput(String output) {
        List<String> lines = new ArrayList<>();
        if (output == null) {
            return lines;
        }
        for (String line : output.split("\\r?\\n")) {
            String trimmed = line.trim();
            if (!trimmed.isEmpty()) {
                lines.add(trimmed);
            }
        }
        return lines;
    }
}
