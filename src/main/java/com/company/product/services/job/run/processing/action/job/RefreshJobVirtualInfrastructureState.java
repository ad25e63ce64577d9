package com.company.product.services.job.run.processing.action.job;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

/**
 * Run state left by RefreshJobVirtualInfrastructure: the vids of the inventory items it refreshed,
 * so that the job object actions do not refresh them again.
 */
public class RefreshJobVirtualInfrastructureState {

    private final Set<String> refreshedVids = new HashSet<>();

    public synchronized void addRefreshedVidSet(Collection<String> vids) {
        if (vids != null) {
            refreshedVids.addAll(vids);
        }
    }

    public synchronized boolean wasRefreshed(String vid) {
        return refreshedVids.contains(vid);
    }
}
