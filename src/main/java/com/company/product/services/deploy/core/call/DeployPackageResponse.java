/*
 * Immutable outcome of a deploy call, except for exit code details attached later through the
 * chaining setter. Key and fingerprint are raw bytes, not hex, stored as given.
 */
package com.company.product.services.deploy.core.call;

import com.company.product.services.deploy.windows.runner.dto.ExitCodeInfo;

/**
 * How an installation ended, the installer's exit code, and the key and certificate fingerprint the installed
 * transporter uses (null when the installer does not report them).
 */
public class DeployPackageResponse {

    public enum RESULT {
        DEPLOYED,
        ALREADY_EXIST,
        FAILURE
    }

    private final RESULT result;
    /**
     * Zero for DEPLOYED and ALREADY_EXIST as built by the SSH deployment service; for FAILURE, the
     * installer's or a failing dependency's exit code.
     */
    private final int exitCode;
    private final byte[] key;
    private final byte[] fingerprint;
    private ExitCodeInfo exitCodeInfo;

    public DeployPackageResponse(RESULT result, int exitCode, byte[] key, byte[] fingerprint) {
        this.result = result;
        this.exitCode = exitCode;
        this.key = key;
        this.fingerprint = fingerprint;
    }

    public RESULT getResult() {
        return result;
    }

    public int getExitCode() {
        return exitCode;
    }

    public byte[] getKey() {
        return key;
    }

    public byte[] getFingerprint() {
        return fingerprint;
    }

    public ExitCodeInfo getExitCodeInfo() {
        return exitCodeInfo;
    }

    public DeployPackageResponse setExitCodeInfo(ExitCodeInfo exitCodeInfo) {
        this.exitCodeInfo = exitCodeInfo;
        return this;
    }

    @Override
    public String toString() {
        // The key and fingerprint are left out of the text.
        return "DeployPackageResponse{result=" + result + ", exitCode=" + exitCode + '}';
    }
}
