/*
 * Holds the single savepoint debug flag, which DebugConfig defaults to off through defaultConfig.
 */
package com.company.product.services.util.debug.model;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public class SavepointDebugConfig {
    private boolean debug = false;

    static SavepointDebugConfig defaultConfig() {
        return new SavepointDebugConfig(false);
    }
}
