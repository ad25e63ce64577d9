package com.company.product.services.job.run.processing.action.job.manageJobTransporterLoad;

import com.company.product.services.transporter.core.dto.LoadResult;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Run state of the job's transporter load management: the transporter load registered for each
 * source object, keyed by the source object's vid (or another load identifier).
 */
public class ManageTransporterLoadState {

    private final Map<String, LoadResult> sourceObjectToLoad = new ConcurrentHashMap<>();

    public Map<String, LoadResult> getSourceObjectToLoad() {
        return sourceObjectToLoad;
    }
}
