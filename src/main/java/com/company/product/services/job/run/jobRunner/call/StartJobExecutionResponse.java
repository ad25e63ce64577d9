package com.company.product.services.job.run.jobRunner.call;

import java.util.Collection;
import java.util.Collections;

/**
 * Result of a job run: the vids of the discovery items whose inventory must be refreshed after
 * the run.
 */
public class StartJobExecutionResponse {

    private final Collection<String> diToUpdate;

    public StartJobExecutionResponse(Collection<String> diToUpdate) {
        this.diToUpdate = diToUpdate == null ? Collections.emptyList() : diToUpdate;
    }

    public Collection<String> getDiToUpdate() {
        return diToUpdate;
    }
}
