/*
 * Normalizes and checks a setting that lists workstation detection indicators to skip.
 * normalizeSkipIndicators turns free-form input into a lowercase, comma-joined list without
 * duplicates. The write rule runs that list through the fixed set of accepted tokens and throws a
 * SettingServiceException on the first token not in the set.
 */
package com.company.product.hypervisors.physical.util;

import com.company.product.services.i18n.Lang;
import com.company.product.services.settings.core.SettingServiceException;
import com.company.product.services.settings.core.model.SettingWriteRule;

import java.util.Arrays;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

/**
 * Validation rules for physical settings.
 */
public final class PhysicalSettingRules {
    /**
     * Tokens accepted as workstation detection indicators.
     */
    public static final Set<String> WORKSTATION_DETECTION_INDICATORS = Set.of(
            "ubuntu-desktop",
            "display-manager",
            "xserver-xorg-core",
            "wayland-sessions",
            "xsessions");

    /**
     * A run of whitespace, semicolons or commas counts as one separator, so "a, b;;c" splits into
     * a, b and c.
     */
    private static final String SEPARATORS = "[\\s;,]+";

    private PhysicalSettingRules() {
    }

    /**
     * Splits the value on whitespace, semicolons and commas, lowercases and deduplicates the tokens
     * and joins them with commas. Returns {@code null} when no token remains.
     */
    public static String normalizeSkipIndicators(String value) {
        if ((value == null) || value.isBlank()) {
            return null;
        }

        // A leading comma still yields an empty first token, which the filter removes. distinct
        // keeps the first occurrence, so " Xsessions; xsessions,display-manager" gives
        // "xsessions,display-manager".
        String normalized = Arrays.stream(value.trim()
                        .toLowerCase(Locale.ROOT)
                        .split(SEPARATORS))
                .filter(token -> !token.isEmpty())
                .distinct()
                .collect(Collectors.joining(","));

        return normalized.isEmpty() ? null : normalized;
    }

    /**
     * Null or blank values pass with no error. Otherwise the first token outside the accepted set
     * throws, and the message lists the accepted tokens sorted by the TreeSet.
     */
    public static final SettingWriteRule WORKSTATION_DETECTION_SKIP_INDICATORS = (key, value) -> {
        String normalized = normalizeSkipIndicators(value);
        if (normalized == null) {
            return;
        }

        for (String token : normalized.split(",")) {
            if (!WORKSTATION_DETECTION_INDICATORS.contains(token)) {
                throw new SettingServiceException(Lang.get(
                        "physical.services.settings.skip.indicators.invalid",
                        key,
                        token,
                        String.join(", ", new TreeSet<>(WORKSTATION_DETECTION_INDICATORS))));
            }
        }
    };
}
