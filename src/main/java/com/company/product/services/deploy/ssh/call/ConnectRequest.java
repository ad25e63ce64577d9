package com.company.product.services.deploy.ssh.call;

import com.company.product.services.core.progress.StopListener;
import com.company.product.services.deploy.ssh.dto.SshConnectionInfo;

/**
 * Open an SSH connection; the stop listener ends the retries early.
 */
public class ConnectRequest {

    private final SshConnectionInfo connectionInfo;
    private final StopListener stopListener;

    public ConnectRequest(SshConnectionInfo connectionInfo) {
        this(connectionInfo, null);
    }

    public ConnectRequest(SshConnectionInfo connectionInfo, StopListener stopListener) {
        this.connectionInfo = connectionInfo;
        this.stopListener = stopListener;
    }

    public SshConnectionInfo getConnectionInfo() {
        return connectionInfo;
    }

    public StopListener getStopListener() {
        return stopListener;
    }
}
