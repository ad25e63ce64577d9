/*
 * Carries the outcome of one data copy call back to its caller as a mutable value whose setters
 * each return the same instance, so they can be chained. A caller starts from one of the static
 * factories, which fix the result and, for failures and stops, the retry flag. It then adds the
 * reason text, the plugin reason, the last plugin job state and the duration. Every query method
 * derives its answer from the result field, the plugin reason or the last plugin job state. A
 * response whose result was never set therefore answers false to isOk, isFail and isStopped.
 */
package com.company.product.services.job.run.processing.action.jobObject.dataCopy.call;

import com.company.product.api.plugin.features.job.model.progress.DataTransferInfo;
import com.company.product.api.plugin.features.job.model.progress.JobStateInfo;
import com.company.product.api.plugin.misc.call.ExtendedCallResult;
import com.company.product.services.job.run.processing.strategy.jobObject.JobObjectRunStrategy.ACTION_RESULT;

/**
 * Outcome of one data copy call: the result, whether a retry may help, the reason, the reason
 * code the plugin gave, the last state the plugin job reported and how long the call took.
 */
public class RunDataCopyResponse {

    private ACTION_RESULT result;
    private boolean retry;
    private String reason;
    private ExtendedCallResult.REASON pluginReason;
    private JobStateInfo lastPluginJobState;
    /**
     * Measured in milliseconds; it stays 0 unless setDurationMs is called, because none of the
     * factories set it.
     */
    private long durationMs;

    public static RunDataCopyResponse succeeded() {
        return new RunDataCopyResponse().setResult(ACTION_RESULT.OK);
    }

    /**
     * Whether another attempt may help is decided by the caller and passed in here; succeeded()
     * leaves retry at its default of false.
     */
    public static RunDataCopyResponse failed(boolean retry) {
        return new RunDataCopyResponse().setResult(ACTION_RESULT.FAILED).setRetry(retry);
    }

    public static RunDataCopyResponse stopped(boolean retry) {
        return new RunDataCopyResponse().setResult(ACTION_RESULT.STOPPED).setRetry(retry);
    }

    public boolean isOk() {
        return result == ACTION_RESULT.OK;
    }

    public boolean isSucceeded() {
        return isOk();
    }

    public boolean isFail() {
        return result == ACTION_RESULT.FAILED;
    }

    public boolean isStopped() {
        return result == ACTION_RESULT.STOPPED;
    }

    /**
     * A failure because the savepoint could not be completed in this call (e.g. it continues on
     * another tape cartridge), as the plugin job's last data transfer report says.
     */
    public boolean isFailedByIncompleteSavepoint() {
        // This needs a FAILED result and a last plugin state that is a DataTransferInfo; a null
        // state or any other state type gives false, because instanceof is false for null.
        return isFail() && lastPluginJobState instanceof DataTransferInfo transferInfo && transferInfo.isIncompleteSavepoint();
    }

    public boolean hasPluginReason() {
        // Null and NONE both count as no reason, so a plugin that reported nothing and one that
        // reported NONE are treated alike.
        return pluginReason != null && pluginReason != ExtendedCallResult.REASON.NONE;
    }

    /**
     * This is a plain identity check, so hasPluginReason(null) is true when no plugin reason was
     * set, unlike the no-argument form.
     */
    public boolean hasPluginReason(ExtendedCallResult.REASON reason) {
        return pluginReason == reason;
    }

    public ACTION_RESULT getResult() {
        return result;
    }

    public RunDataCopyResponse setResult(ACTION_RESULT result) {
        this.result = result;
        return this;
    }

    public boolean getRetry() {
        return retry;
    }

    public RunDataCopyResponse setRetry(boolean retry) {
        this.retry = retry;
        return this;
    }

    public String getReason() {
        return reason;
    }

    public RunDataCopyResponse setReason(String reason) {
        this.reason = reason;
        return this;
    }

    public ExtendedCallResult.REASON getPluginReason() {
        return pluginReason;
    }

    public RunDataCopyResponse setPluginReason(ExtendedCallResult.REASON pluginReason) {
        this.pluginReason = pluginReason;
        return this;
    }

    public JobStateInfo getLastPluginJobState() {
        return lastPluginJobState;
    }

    public RunDataCopyResponse setLastPluginJobState(JobStateInfo lastPluginJobState) {
        this.lastPluginJobState = lastPluginJobState;
        return this;
    }

    public long getDurationMs() {
        return durationMs;
    }

    public RunDataCopyResponse setDurationMs(long durationMs) {
        this.durationMs = durationMs;
        return this;
    }
}
