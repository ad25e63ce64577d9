package com.company.product.hypervisors.shared.vmware.guest.call;

/**
 * Result of a program run in a guest: its exit code (null when unknown) and what it wrote to its
 * output file.
 */
public class GuestProgramExecutionResponse {

    private Integer exitCode;
    private String output;

    public Integer getExitCode() {
        return exitCode;
    }

    public GuestProgramExecutionResponse setExitCode(Integer exitCode) {
        this.exitCode = exitCode;
        return this;
    }

    public String getOutput() {
        return output;
    }

    public GuestProgramExecutionResponse setOutput(String output) {
        this.output = output;
        return this;
    }

    public boolean isSucceeded() {
        return exitCode != null && exitCode == 0;
    }
}
