/*
 * Describes the outcome of a command run as a result, an optional exit code and the captured
 * output, built through one static factory per outcome.
 */
package com.company.product.hypervisors.oraclerman.rman.call;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

@Getter
@Setter
@ToString
@Accessors(chain = true)
public class ExecuteCommandResponse {
    private RESULT result;
    private Integer exitCode;
    private String output;

    /**
     * A success carries no exit code, so getExitCode returns null for it.
     */
    public static ExecuteCommandResponse success(String output) {
        return new ExecuteCommandResponse().setResult(RESULT.SUCCESS).setOutput(output);
    }

    public static ExecuteCommandResponse failed(String output, Integer exitCode) {
        return new ExecuteCommandResponse().setResult(RESULT.FAILED).setExitCode(exitCode).setOutput(output);
    }

    public static ExecuteCommandResponse stopped(String output, Integer exitCode) {
        return new ExecuteCommandResponse().setResult(RESULT.STOPPED).setExitCode(exitCode).setOutput(output);
    }

    public boolean isSuccess() {
        return RESULT.SUCCESS.equals(result);
    }

    /**
     * True for anything but SUCCESS, so a STOPPED or null result also counts as failed.
     */
    public boolean isFailed() {
        return !isSuccess();
    }

    public boolean isStopped() {
        return RESULT.STOPPED.equals(result);
    }

    /**
     * Switches the result to FAILED while keeping the output and exit code already set.
     */
    public ExecuteCommandResponse setFailed() {
        this.result = RESULT.FAILED;
        return this;
    }

    public enum RESULT {
        SUCCESS, FAILED, STOPPED
    }
}
