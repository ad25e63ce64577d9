package com.company.product.services.job.run.processing.action.jobObject.dataCopy;

import com.company.product.api.plugin.misc.call.ExtendedCallResult;

import java.util.ArrayList;
import java.util.List;

/**
 * Job object run state kept across the retries of a data copy: the reason the plugin gave for each
 * call, in call order (NONE for a call without a failure reason). The next attempt looks at the
 * last one.
 */
public class DataCopyExternalState {

    private final List<ExtendedCallResult.REASON> pluginFailureReasonHistory = new ArrayList<>();

    public List<ExtendedCallResult.REASON> getPluginFailureReasonHistory() {
        return pluginFailureReasonHistory;
    }
}
