package com.company.product.services.job.run.jobRunner;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;

/**
 * Work collected during a job run that is done after the run ended: the discovery items (by vid)
 * whose inventory is refreshed. Actions of parallel job objects add to it, so the set is
 * synchronized.
 */
public class PostRunActions {

    private final Collection<String> diToUpdate = Collections.synchronizedSet(new LinkedHashSet<>());

    public Collection<String> getDiToUpdate() {
        return diToUpdate;
    }
}
