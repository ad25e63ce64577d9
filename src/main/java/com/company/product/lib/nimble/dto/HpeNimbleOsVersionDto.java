/*
 * Turns a version string into three integers and prints them back as major.minor.patch; parse
 * never throws and uses zero for any part it cannot read, including all three for null.
 */
package com.company.product.lib.nimble.dto;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * NimbleOS version of an array, e.g. 5.0.2 (from "5.0.2.0-571839-opt").
 */
@Getter
@Setter
@NoArgsConstructor
@Accessors(chain = true)
public class HpeNimbleOsVersionDto {
    private int major;
    private int minor;
    private int patch;

    public HpeNimbleOsVersionDto(int major, int minor, int patch) {
        this.major = major;
        this.minor = minor;
        this.patch = patch;
    }

    /**
     * The first three numbers of a NimbleOS version string; missing ones read as 0.
     */
    public static HpeNimbleOsVersionDto parse(String version) {
        int[] parts = new int[3];
        if (version != null) {
            // Dots and hyphens both split, so a build suffix becomes extra tokens that the
            // three-token loop never reaches.
            String[] tokens = version.split("[.\\-]");
            for (int i = 0; i < 3 && i < tokens.length; i++) {
                try {
                    parts[i] = Integer.parseInt(tokens[i].trim());
                } catch (NumberFormatException e) {
                    // Stops at the first non-numeric token, so "5.x.1" gives 5.0.0 because the
                    // later 1 is never read.
                    break;
                }
            }
        }
        return new HpeNimbleOsVersionDto(parts[0], parts[1], parts[2]);
    }

    @Override
    public String toString() {
        return major + "." + minor + "." + patch;
    }
}
