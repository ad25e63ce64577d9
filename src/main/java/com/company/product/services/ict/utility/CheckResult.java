package com.company.product.services.ict.utility;

import com.company.product.services.ict.call.RunIctOnSourceObjectResponse;

/**
 * The verdict of one ICT check of a source object: its run decision and retry decision. The
 * verdicts of all checks are merged into the response (see
 * AbstractCollectIctChangesOperation.postprocessCheckResponse).
 */
public class CheckResult {

    private final RunIctOnSourceObjectResponse.RUN run;

    private final RunIctOnSourceObjectResponse.RETRY retry;

    public CheckResult(RunIctOnSourceObjectResponse.RUN run, RunIctOnSourceObjectResponse.RETRY retry) {
        this.run = run == null ? RunIctOnSourceObjectResponse.RUN.NEUTRAL : run;
        this.retry = retry == null ? RunIctOnSourceObjectResponse.RETRY.NEUTRAL : retry;
    }

    public RunIctOnSourceObjectResponse.RUN getRun() {
        return run;
    }

    public RunIctOnSourceObjectResponse.RETRY getRetry() {
        return retry;
    }

    @Override
    public String toString() {
        return "CheckResult{run=" + run + ", retry=" + retry + '}';
    }
}
