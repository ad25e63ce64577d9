/*
 * Carries the inputs for opening an agent session: the target's identifiers, a credential, a
 * network endpoint, transporter references and two option flags. It holds no logic. Each setter
 * stores its argument and returns the same instance, so a request can be built in one chained
 * expression.
 */
package com.company.product.services.rts.rts.core.events.dto;

import com.company.product.api.services.credential.dto.CredentialDto;

public class AgentSessionRequestDto {
    private String vid;
    private String instance;
    private CredentialDto credentialDto;
    private String ipAddress;
    /**
     * Boxed so it can stay null when no port is given, unlike the primitive flags below.
     */
    private Integer port;
    private String transporterVid;
    private String proxyTransporterVid;
    /**
     * Both flags start false, so a request built without calling their setters asks for neither a
     * snapshot nor a mount to the proxy transporter.
     */
    private boolean createSnapshot = false;
    private boolean mountToProxyTransporter = false;

    public String getVid() {
        return vid;
    }

    /**
     * Returning this rather than void is what lets the setters be chained; keep that form when
     * adding fields.
     */
    public AgentSessionRequestDto setVid(String vid) {
        this.vid = vid;
        return this;
    }

    public String getInstance() {
        return instance;
    }

    public AgentSessionRequestDto setInstance(String instance) {
        this.instance = instance;
        return this;
    }

    public CredentialDto getCredentialDto() {
        return credentialDto;
    }

    public AgentSessionRequestDto setCredentialDto(CredentialDto credentialDto) {
        this.credentialDto = credentialDto;
        return this;
    }

    public String getIpAddress() {
        return ipAddress;
    }

    public AgentSessionRequestDto setIpAddress(String ipAddress) {
        this.ipAddress = ipAddress;
        return this;
    }

    public Integer getPort() {
        return port;
    }

    public AgentSessionRequestDto setPort(Integer port) {
        this.port = port;
        return this;
    }

    public String getTransporterVid() {
        return transporterVid;
    }

    public AgentSessionRequestDto setTransporterVid(String transporterVid) {
        this.transporterVid = transporterVid;
        return this;
    }

    public boolean isCreateSnapshot() {
        return createSnapshot;
    }

    public AgentSessionRequestDto setCreateSnapshot(boolean createSnapshot) {
        this.createSnapshot = createSnapshot;
        return this;
    }

    public boolean isMountToProxyTransporter() {
        return mountToProxyTransporter;
    }

    public AgentSessionRequestDto setMountToProxyTransporter(final boolean mountToProxyTransporter) {
        this.mountToProxyTransporter = mountToProxyTransporter;
        return this;
    }

    public String getProxyTransporterVid() {
        return proxyTransporterVid;
    }

    public AgentSessionRequestDto setProxyTransporterVid(final String proxyTransporterVid) {
        this.proxyTransporterVid = proxyTransporterVid;
        return this;
    }

    /**
     * String concatenation turns null fields into the text null, so this does not throw on a
     * partly filled request; the credential is shown through its own toString.
     */
    @Override
    public String toString() {
        return "AgentSessionRequestDto{" +
                "vid='" + vid + '\'' +
                ", instance='" + instance + '\'' +
                ", credentialDto=" + credentialDto +
                ", ipAddress='" + ipAddress + '\'' +
                ", port=" + port +
                ", transporterVid=" + transporterVid +
                ", proxyTransporterVid=" + proxyTransporterVid +
                ", createSnapshot=" + createSnapshot +
                '}';
    }
}
