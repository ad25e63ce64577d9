package com.company.product.services.deploy.windows.runner.call;

import com.company.product.services.deploy.windows.runner.dto.ExitCodeInfo;

/**
 * Outcome of running a script on a Windows host, with what the script printed (null when not kept).
 */
public class RunScriptResponse {

    private final ExitCodeInfo exitCodeInfo;
    private final String output;

    public RunScriptResponse(ExitCodeInfo exitCodeInfo, String output) {
        this.exitCodeInfo = exitCodeInfo;
        this.output = output;
    }

    public ExitCodeInfo getExitCodeInfo() {
        return exitCodeInfo;
    }

    public String getOutput() {
        return output;
    }
}
