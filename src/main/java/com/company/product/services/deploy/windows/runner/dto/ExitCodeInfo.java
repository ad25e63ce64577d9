package com.company.product.services.deploy.windows.runner.dto;

/**
 * How a script run on a Windows host ended: the result, the script's exit code and, on failure, why.
 */
public class ExitCodeInfo {

    public enum RESULT {
        SUCCESS,
        FAIL
    }

    private final RESULT result;
    private final Long scriptExitCode;
    private final String reason;

    public ExitCodeInfo(RESULT result, Long scriptExitCode, String reason) {
        this.result = result;
        this.scriptExitCode = scriptExitCode;
        this.reason = reason;
    }

    public RESULT getResult() {
        return result;
    }

    public Long getScriptExitCode() {
        return scriptExitCode;
    }

    public String getReason() {
        return reason;
    }

    @Override
    public String toString() {
        return "ExitCodeInfo{result=" + result + ", scriptExitCode=" + scriptExitCode + ", reason='" + reason + "'}";
    }
}
