package com.company.product.services.job.summary.facade.util;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * What the summaries of one or more jobs collect on the way: the storages the jobs use, each
 * counted once.
 */
public class SummaryContext {

    private final Set<String> storageVids = new LinkedHashSet<>();

    /**
     * Counts the storage as used; null is ignored.
     */
    public void accountStorage(String storageVid) {
        if (storageVid != null && !storageVid.isEmpty()) {
            storageVids.add(storageVid);
        }
    }

    public Set<String> getStorageVids() {
        return storageVids;
    }
}
