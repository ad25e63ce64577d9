package com.company.product.services.job.run.processing.action.jobObject.precondition;

import com.company.product.services.ict.call.RunIctOnSourceObjectResponse;

/**
 * Job object run state: the result of the integrity check made on the job object before it ran.
 */
public class IctJobObjectState {

    private final RunIctOnSourceObjectResponse response;

    public IctJobObjectState(RunIctOnSourceObjectResponse response) {
        this.response = response;
    }

    public RunIctOnSourceObjectResponse getResponse() {
        return response;
    }
}
