package com.company.product.services.branding.core;

import java.util.regex.Pattern;

/**
 * The formats of the branding colors and opacities: a color is three comma-separated numbers
 * 0..255 ("0,114,250"), an opacity a decimal number 0..1 ("0.4", "0.95", "1").
 */
public final class BrandingFormats {

    /** An opacity from 0 to 1 with up to three decimals. */
    public static final Pattern OPACITY = Pattern.compile("(0(\\.\\d{1,3})?|1(\\.0{1,3})?|\\.\\d{1,3})");

    private static final Pattern RGB_TRIPLET = Pattern.compile("\\s*(\\d{1,3})\\s*,\\s*(\\d{1,3})\\s*,\\s*(\\d{1,3})\\s*");

    private BrandingFormats() {
    }

    /**
     * Whether the value is three comma-separated numbers from 0 to 255. Null and empty are not.
     */
    public static boolean isValidRgbTriplet(String value) {
        if (value == null) {
            return false;
        }
        var matcher = RGB_TRIPLET.matcher(value);
        if (!matcher.matches()) {
            return false;
        }
        for (int i = 1; i <= 3; i++) {
            if (Integer.parseInt(matcher.group(i)) > 255) {
                return false;
            }
        }
        return true;
    }
}
