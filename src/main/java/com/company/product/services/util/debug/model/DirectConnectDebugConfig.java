/*
 * Holds the single direct-connect debug flag; defaultConfig, used by DebugConfig, returns it
 * switched off.
 */
package com.company.product.services.util.debug.model;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public class DirectConnectDebugConfig {
    private boolean debug = false;

    static DirectConnectDebugConfig defaultConfig() {
        return new DirectConnectDebugConfig(false);
    }
}
