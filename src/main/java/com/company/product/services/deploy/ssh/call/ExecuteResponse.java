package com.company.product.services.deploy.ssh.call;

/**
 * What a command run over SSH printed (stdout, then stderr) and its exit code.
 */
public class ExecuteResponse {

    private final int exitCode;
    private final String result;

    public ExecuteResponse(int exitCode, String result) {
        this.exitCode = exitCode;
        this.result = result == null ? "" : result;
    }

    public int getExitCode() {
        return exitCode;
    }

    public String getResult() {
        return result;
    }

    public boolean isSuccess() {
        return exitCode == 0;
    }

    public boolean isFailure() {
        return !isSuccess();
    }

    @Override
    public String toString() {
        return "ExecuteResponse{exitCode=" + exitCode + '}';
    }
}
