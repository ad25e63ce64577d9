/*
 * Records the outcome of one site recovery action item as a result code, plus an optional reason
 * and retry flag. The static factories build each outcome, and the is methods test the code.
 */
package com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call;

import com.company.product.utils.Utils;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class RunSiteRecoveryActionItemResponse {

    /**
     * Null until set. The is methods call equals on the constant, so a response built with the
     * bare constructor gets false from all four of them instead of throwing.
     */
    private RESULT result;

    /**
     * No factory sets this, so it stays false unless a caller chains setCanRetry(true) onto the
     * built response.
     */
    private boolean canRetry = false;

    private String reason;

    public static RunSiteRecoveryActionItemResponse succeeded() {
        return new RunSiteRecoveryActionItemResponse().setResult(RESULT.SUCCEEDED);
    }

    public static RunSiteRecoveryActionItemResponse failed() {
        return new RunSiteRecoveryActionItemResponse().setResult(RESULT.FAILED);
    }

    public static RunSiteRecoveryActionItemResponse skipped() {
        return new RunSiteRecoveryActionItemResponse().setResult(RESULT.SKIPPED);
    }

    public static RunSiteRecoveryActionItemResponse skipped(String reason) {
        return new RunSiteRecoveryActionItemResponse().setResult(RESULT.SKIPPED).setReason(reason);
    }

    public static RunSiteRecoveryActionItemResponse failed(String reason) {
        return new RunSiteRecoveryActionItemResponse().setResult(RESULT.FAILED).setReason(reason);
    }

    /**
     * Keeps only the text that Utils.getDescription returns for the throwable, not the throwable
     * itself.
     */
    public static RunSiteRecoveryActionItemResponse failed(Throwable throwable) {
        return new RunSiteRecoveryActionItemResponse().setResult(RESULT.FAILED).setReason(Utils.getDescription(throwable));
    }

    public static RunSiteRecoveryActionItemResponse stopped() {
        return new RunSiteRecoveryActionItemResponse().setResult(RESULT.STOPPED);
    }

    public boolean isSucceeded() {
        return RESULT.SUCCEEDED.equals(result);
    }

    public boolean isFailed() {
        return RESULT.FAILED.equals(result);
    }

    public boolean isStopped() {
        return RESULT.STOPPED.equals(result);
    }

    public boolean isSkipped() {
        return RESULT.SKIPPED.equals(result);
    }


    public enum RESULT {
        SUCCEEDED,
        FAILED,
        STOPPED,
        SKIPPED
    }

}
