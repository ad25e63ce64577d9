/*
 * Holds the settings for opening one SSH connection. Host, port, target OS and credentials are
 * fixed at construction, and a missing port falls back to 22. The proxy transporter, read timeout
 * and retry count can be changed later through setters that return this, so calls can be chained.
 */
package com.company.product.services.deploy.ssh.dto;

import com.company.product.services.deploy.core.dto.EntranceCredentials;
import com.company.product.services.deploy.core.dto.TransporterHostProxyInfoDto;

/**
 * Where and how to open an SSH connection: host, port, the kind of Linux, how to sign in, the proxy transporter
 * the host is reached through (if any), the read timeout and how often a failed connect is retried.
 */
public class SshConnectionInfo {

    /**
     * The kind of Linux on the target host; it is fixed once the object is built.
     */
    public enum TARGET_OS {
        UBUNTU,
        LINUX
    }

    /**
     * Connect and key exchange time out after this many milliseconds.
     */
    public static final int DEFAULT_CONNECT_TIMEOUT = 30_000;

    private final String host;
    private final int port;
    private final TARGET_OS targetOs;
    private final EntranceCredentials credentials;
    private TransporterHostProxyInfoDto transporterHostProxyInfoDto;
    /**
     * Read timeout in milliseconds; the default 10 * 60 * 1000 is 600000 ms, which is ten minutes.
     */
    private int readTimeout = 10 * 60 * 1000;
    /**
     * Number of retries after a failed connect; setRetryCount keeps it at zero or above.
     */
    private int retryCount = 2;

    /**
     * Same as the full constructor with the proxy transporter left null.
     */
    public SshConnectionInfo(String host, Integer port, TARGET_OS targetOs, EntranceCredentials credentials) {
        this(host, port, targetOs, credentials, null);
    }

    public SshConnectionInfo(String host, Integer port, TARGET_OS targetOs, EntranceCredentials credentials,
                             TransporterHostProxyInfoDto transporterHostProxyInfoDto) {
        this.host = host;
        // A null port means the SSH default, 22; the field is a primitive int, so it can never be
        // null after this.
        this.port = port == null ? 22 : port;
        this.targetOs = targetOs;
        this.credentials = credentials;
        this.transporterHostProxyInfoDto = transporterHostProxyInfoDto;
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    public TARGET_OS getTargetOs() {
        return targetOs;
    }

    public EntranceCredentials getCredentials() {
        return credentials;
    }

    public TransporterHostProxyInfoDto getTransporterHostProxyInfoDto() {
        return transporterHostProxyInfoDto;
    }

    public SshConnectionInfo setTransporterHostProxyInfoDto(TransporterHostProxyInfoDto transporterHostProxyInfoDto) {
        this.transporterHostProxyInfoDto = transporterHostProxyInfoDto;
        return this;
    }

    public int getReadTimeout() {
        return readTimeout;
    }

    public SshConnectionInfo setReadTimeout(int readTimeout) {
        this.readTimeout = readTimeout;
        return this;
    }

    public int getRetryCount() {
        return retryCount;
    }

    public SshConnectionInfo setRetryCount(int retryCount) {
        // Negative values are clamped, so -3 becomes 0 while 5 stays 5.
        this.retryCount = Math.max(0, retryCount);
        return this;
    }

    @Override
    public String toString() {
        return "SshConnectionInfo{" + host + ":" + port + ", " + targetOs + ", credentials=" + credentials
                + ", proxy=" + transporterHostProxyInfoDto + '}';
    }
}
