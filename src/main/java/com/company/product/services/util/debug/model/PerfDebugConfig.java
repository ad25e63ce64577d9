/*
 * Holds performance-debug settings; the all-args constructor overwrites each field initializer, so
 * defaultConfig's arguments are the defaults DebugConfig actually gets.
 */
package com.company.product.services.util.debug.model;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public class PerfDebugConfig {
    private boolean debug = false;
    private int everyMinute = 60;
    private long overCpuTime = 5_000L;
    private String filterByText = "";

    static PerfDebugConfig defaultConfig() {
        return new PerfDebugConfig(false, 60, 5_000L, "");
    }
}
