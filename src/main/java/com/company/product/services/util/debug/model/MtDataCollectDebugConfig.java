package com.company.product.services.util.debug.model;

import java.util.Collections;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public class MtDataCollectDebugConfig {
    private boolean debug = false;
    private List<String> tenant = Collections.emptyList();

    static MtDataCollectDebugConfig defaultConfig() {
        return new MtDataCollectDebugConfig(false, Collections.emptyList());
    }

    public List<String> getTenant() {
        // Gson can leave this null when the key is null or absent, so callers always get a list.
        return tenant == null ? Collections.emptyList() : tenant;
    }

    /**
     * MT data collection is enabled only if the "debug" flag is set,
     * and the given tenant ID is in the list of enabled tenant IDs.
     */
    public boolean isEnabled(String tid) {
        if (!debug) return false;
        List<String> uuids = getTenant();
        // An empty list disables collection for every tenant, even when debug is on.
        return !uuids.isEmpty() && uuids.contains(tid);
    }
}
