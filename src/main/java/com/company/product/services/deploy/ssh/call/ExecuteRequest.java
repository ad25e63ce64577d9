package com.company.product.services.deploy.ssh.call;

import ch.ethz.ssh2.Connection;

import com.company.product.services.core.progress.StopListener;

/**
 * One command line to run over an open SSH connection. Built with a {@link Builder} that keeps the connection and
 * sign-in settings between commands (reset() clears the per-command settings).
 */
public class ExecuteRequest {

    /**
     * SUDO runs the command through sudo (with the user's password); SKIP runs it as the user (e.g. root, or a check
     * that must not ask for a password).
     */
    public enum SUDO_MODE {
        SUDO,
        SKIP
    }

    /**
     * Commands time out after this many milliseconds unless set otherwise.
     */
    public static final long DEFAULT_MAX_EXEC_TIMEOUT = 60L * 60 * 1000;

    private final Connection connection;
    private final String command;
    private final SUDO_MODE sudoMode;
    private final String sudoPassword;
    private final StopListener stopListener;
    private final boolean securitySensitiveStdout;
    private long maxExecTimeout;

    private ExecuteRequest(Builder builder, String command) {
        this.connection = builder.connection;
        this.command = command;
        this.sudoMode = builder.sudoMode;
        this.sudoPassword = builder.sudoPassword;
        this.stopListener = builder.stopListener;
        this.securitySensitiveStdout = builder.securitySensitiveStdout;
        this.maxExecTimeout = builder.maxExecTimeout;
    }

    public Connection getConnection() {
        return connection;
    }

    public String getCommand() {
        return command;
    }

    public SUDO_MODE getSudoMode() {
        return sudoMode;
    }

    public String getSudoPassword() {
        return sudoPassword;
    }

    public StopListener getStopListener() {
        return stopListener;
    }

    /**
     * The output may carry secrets, so it is not logged.
     */
    public boolean isSecuritySensitiveStdout() {
        return securitySensitiveStdout;
    }

    public long getMaxExecTimeout() {
        return maxExecTimeout;
    }

    public ExecuteRequest setMaxExecTimeout(long maxExecTimeout) {
        this.maxExecTimeout = maxExecTimeout;
        return this;
    }

    @Override
    public String toString() {
        return securitySensitiveStdout ? "ExecuteRequest{" + command + ", sensitive}" : "ExecuteRequest{" + command + '}';
    }

    public static class Builder {

        private Connection connection;
        private StopListener stopListener;
        private SUDO_MODE defaultSudoMode = SUDO_MODE.SKIP;
        private String sudoPassword;
        private SUDO_MODE sudoMode = SUDO_MODE.SKIP;
        private boolean securitySensitiveStdout;
        private long defaultMaxExecTimeout = DEFAULT_MAX_EXEC_TIMEOUT;
        private long maxExecTimeout = DEFAULT_MAX_EXEC_TIMEOUT;

        public Builder setConnection(Connection connection) {
            this.connection = connection;
            return this;
        }

        public Connection getConnection() {
            return connection;
        }

        public Builder setStopListener(StopListener stopListener) {
            this.stopListener = stopListener;
            return this;
        }

        public StopListener getStopListener() {
            return stopListener;
        }

        /**
         * Sets how every command of this connection runs (done by configureBuilder from the signed-in user).
         */
        public Builder setDefaultSudo(SUDO_MODE sudoMode, String sudoPassword) {
            this.defaultSudoMode = sudoMode;
            this.sudoMode = sudoMode;
            this.sudoPassword = sudoPassword;
            return this;
        }

        public Builder setSudoMode(SUDO_MODE sudoMode) {
            this.sudoMode = sudoMode;
            return this;
        }

        public Builder setSecuritySensitiveStdout(boolean securitySensitiveStdout) {
            this.securitySensitiveStdout = securitySensitiveStdout;
            return this;
        }

        /**
         * Set before the first reset(), it is the timeout of every command; after it, of the next command only.
         */
        public Builder setMaxExecTimeout(long maxExecTimeout) {
            this.maxExecTimeout = maxExecTimeout;
            if (!resetCalled) {
                this.defaultMaxExecTimeout = maxExecTimeout;
            }
            return this;
        }

        private boolean resetCalled;

        /**
         * Back to the connection's defaults before the next command.
         */
        public Builder reset() {
            resetCalled = true;
            this.sudoMode = defaultSudoMode;
            this.securitySensitiveStdout = false;
            this.maxExecTimeout = defaultMaxExecTimeout;
            return this;
        }

        public ExecuteRequest build(String command) {
            return new ExecuteRequest(this, command);
        }
    }
}
