/*
 * Holds the inputs for removing physical deployment info from a host: the address, entrance
 * credentials, SSH port, an optional proxy transporter host and a Linux flag. It has no validation
 * or behaviour of its own. Each setter returns the same request, so the caller can chain the calls
 * while building it.
 */
package com.company.product.hypervisors.physical.transporter.core.integration.deploy.call;

import com.company.product.services.core.request.AsyncSupportedRequest;
import com.company.product.services.deploy.core.dto.EntranceCredentials;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

public class RemovePhysicalDeploymentInfoRequest extends AsyncSupportedRequest {
    private String host;
    private EntranceCredentials entranceCredentials;
    /**
     * Boxed Integer, so it can stay null when no port is given; a caller reading it as an int must
     * check for null first.
     */
    private Integer sshPort;
    private TransporterHost proxyTransporterHost;
    private boolean isLinux;

    public String getHost() {
        return host;
    }

    public RemovePhysicalDeploymentInfoRequest setHost(String host) {
        this.host = host;
        return this;
    }

    public EntranceCredentials getEntranceCredentials() {
        return entranceCredentials;
    }

    public RemovePhysicalDeploymentInfoRequest setEntranceCredentials(EntranceCredentials entranceCredentials) {
        this.entranceCredentials = entranceCredentials;
        return this;
    }

    public Integer getSshPort() {
        return sshPort;
    }

    public RemovePhysicalDeploymentInfoRequest setSshPort(Integer sshPort) {
        this.sshPort = sshPort;
        return this;
    }

    public TransporterHost getProxyTransporterHost() {
        return proxyTransporterHost;
    }

    public RemovePhysicalDeploymentInfoRequest setProxyTransporterHost(TransporterHost proxyTransporterHost) {
        this.proxyTransporterHost = proxyTransporterHost;
        return this;
    }

    public boolean isLinux() {
        return isLinux;
    }

    /**
     * Assigns the isLinux field, which isLinux() reads, and returns this for chaining.
     */
    public RemovePhysicalDeploymentInfoRequest setLinux(final boolean linux) {
        isLinux = linux;
        return this;
    }
}
