package com.company.product.ui.layout;

import java.util.Locale;

/**
 * The operating system the server runs on, read from the JVM when created.
 */
public class ApplicationOsInfo {

    private final String osName;

    public ApplicationOsInfo() {
        this.osName = System.getProperty("os.name", "");
    }

    public String getOsName() {
        return osName;
    }

    public boolean isWindows() {
        return osName.toLowerCase(Locale.ROOT).startsWith("windows");
    }

    public boolean isLinux() {
        return osName.toLowerCase(Locale.ROOT).startsWith("linux");
    }
}
