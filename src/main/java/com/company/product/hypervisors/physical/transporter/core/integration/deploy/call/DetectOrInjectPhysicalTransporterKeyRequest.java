/*
 * Holds the inputs for a detect-or-inject key call against a physical host: the address, entrance
 * credentials, SSH port, an optional proxy transporter host, a Linux flag and a detect-only
 * switch. It carries data only and checks none of the values. Each setter returns the same
 * request, so a caller can build the whole request in one chained expression.
 */
package com.company.product.hypervisors.physical.transporter.core.integration.deploy.call;

import com.company.product.services.core.request.AsyncSupportedRequest;
import com.company.product.services.deploy.core.dto.EntranceCredentials;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

public class DetectOrInjectPhysicalTransporterKeyRequest extends AsyncSupportedRequest {
    private String host;
    private EntranceCredentials entranceCredentials;
    /**
     * Boxed, so it stays null when no port is set; unboxing a null getSshPort() into an int throws
     * NullPointerException.
     */
    private Integer sshPort;
    /**
     * Starts as false, so detect-only mode is on only after an explicit setDetectOnly(true).
     */
    private boolean detectOnly = false;
    private TransporterHost proxyTransporterHost;
    private boolean isLinux;

    public String getHost() {
        return host;
    }

    public DetectOrInjectPhysicalTransporterKeyRequest setHost(String host) {
        this.host = host;
        return this;
    }

    public EntranceCredentials getEntranceCredentials() {
        return entranceCredentials;
    }

    public DetectOrInjectPhysicalTransporterKeyRequest setEntranceCredentials(EntranceCredentials entranceCredentials) {
        this.entranceCredentials = entranceCredentials;
        return this;
    }

    public Integer getSshPort() {
        return sshPort;
    }

    public DetectOrInjectPhysicalTransporterKeyRequest setSshPort(Integer sshPort) {
        this.sshPort = sshPort;
        return this;
    }

    public boolean isDetectOnly() {
        return detectOnly;
    }

    public DetectOrInjectPhysicalTransporterKeyRequest setDetectOnly(boolean detectOnly) {
        this.detectOnly = detectOnly;
        return this;
    }

    public TransporterHost getProxyTransporterHost() {
        return proxyTransporterHost;
    }

    public DetectOrInjectPhysicalTransporterKeyRequest setProxyTransporterHost(TransporterHost proxyTransporterHost) {
        this.proxyTransporterHost = proxyTransporterHost;
        return this;
    }

    public boolean isLinux() {
        return isLinux;
    }

    /**
     * The setter drops the field's is prefix, which gives the isLinux()/setLinux(boolean) bean
     * pair.
     */
    public DetectOrInjectPhysicalTransporterKeyRequest setLinux(final boolean linux) {
        isLinux = linux;
        return this;
    }
}
