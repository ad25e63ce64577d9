/*
 * Groups the four per-area debug settings and turns stored JSON into a complete config. Builder
 * defaults give every area its defaultConfig when it is not set. fromJsonWithDefaults layers the
 * parsed JSON over those same defaults and then refills any area the JSON left null.
 */
package com.company.product.services.util.debug.model;

import com.google.gson.GsonBuilder;
import com.google.gson.InstanceCreator;

import lombok.Builder;
import lombok.Getter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Builder
@Getter
public class DebugConfig {

    private static final Logger LOGGER = LoggerFactory.getLogger(DebugConfig.class);

    @Builder.Default
    private PerfDebugConfig perf = PerfDebugConfig.defaultConfig();
    @Builder.Default
    private DirectConnectDebugConfig directConnect = DirectConnectDebugConfig.defaultConfig();
    @Builder.Default
    private SavepointDebugConfig savepoint = SavepointDebugConfig.defaultConfig();
    @Builder.Default
    private MtDataCollectDebugConfig mtDataCollect = MtDataCollectDebugConfig.defaultConfig();

    public static DebugConfig defaultConfig() {
        return builder().build();
    }

    public static DebugConfig fromJsonWithDefaults(String json) {
        GsonBuilder gsonBuilder = new GsonBuilder();
        // Gson starts from a builder-made instance, so keys absent from the JSON keep their
        // default areas. An explicit null in the JSON still overwrites an area, which is why each
        // field is null-checked below; direct field writes work here because the class exposes
        // getters only.
        gsonBuilder.registerTypeAdapter(DebugConfig.class, (InstanceCreator<DebugConfig>) type -> DebugConfig.builder().build());
        DebugConfig config;
        try {
            // A null or blank input makes fromJson return null. The field access below then
            // throws, and the catch returns defaults.
            config = gsonBuilder.create().fromJson(json, DebugConfig.class);
            // inject defaults in case they are not present
            if (config.perf == null) config.perf = PerfDebugConfig.defaultConfig();
            if (config.directConnect == null) config.directConnect = DirectConnectDebugConfig.defaultConfig();
            if (config.savepoint == null) config.savepoint = SavepointDebugConfig.defaultConfig();
            if (config.mtDataCollect == null) config.mtDataCollect = MtDataCollectDebugConfig.defaultConfig();
        } catch (Exception e) {
            // Only non-blank input that fails to parse is logged; null or empty input is the
            // no-config case and falls back to defaults quietly.
            if (json != null && !json.trim().isEmpty()) {
                LOGGER.warn("Failed to parse debug config, using defaults", e);
            }
            config = DebugConfig.defaultConfig();
        }
        return config;
    }

    @Override
    public String toString() {
        return "DebugConfig{" +
                "perf=" + perf +
                ", directConnect=" + directConnect +
                ", savepoint=" + savepoint +
                ", mtDataCollect=" + mtDataCollect +
                '}';
    }
}
