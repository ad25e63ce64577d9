/*
 * Plain mutable holder for the connection parameters of one host (address, port, credentials), a
 * flag for a free ESX host and an optional proxy TransporterHost; every setter returns this so
 * calls can be chained.
 */
package com.company.product.hypervisors.vmware.discovery.core.model;

import com.company.product.api.plugin.factory.services.rendering.GlobalRenderingService;
import com.company.product.services.core.annotations.N;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

public class VmwareHostInfo {

    private String host;
    private Integer port;
    private String username;
    private String password;
    private boolean freeEsx;
    private TransporterHost proxyHostInfo;

    /**
     * Leaves every reference field null and freeEsx false until setters are called.
     */
    public VmwareHostInfo() {
    }

    public VmwareHostInfo(String host, Integer port, String username, String password, boolean freeEsx, @N TransporterHost proxyHostInfo) {
        this.host = host;
        this.port = port;
        this.username = username;
        this.password = password;
        this.freeEsx = freeEsx;
        this.proxyHostInfo = proxyHostInfo;
    }

    public boolean isFreeEsx() {
        return freeEsx;
    }

    public VmwareHostInfo setFreeEsx(boolean freeEsx) {
        this.freeEsx = freeEsx;
        return this;
    }

    public String getHost() {
        return host;
    }

    public VmwareHostInfo setHost(String host) {
        this.host = host;
        return this;
    }

    public Integer getPort() {
        return port;
    }

    public VmwareHostInfo setPort(Integer port) {
        this.port = port;
        return this;
    }

    public String getUsername() {
        return username;
    }

    public VmwareHostInfo setUsername(String username) {
        this.username = username;
        return this;
    }

    public String getPassword() {
        return password;
    }

    public VmwareHostInfo setPassword(String password) {
        this.password = password;
        return this;
    }

    public TransporterHost getProxyHostInfo() {
        return proxyHostInfo;
    }

    public VmwareHostInfo setProxyHostInfo(TransporterHost proxyHostInfo) {
        this.proxyHostInfo = proxyHostInfo;
        return this;
    }

    @Override
    public String toString() {
        // The password is passed through GlobalRenderingService before being concatenated rather
        // than printed as the raw field, and proxyHostInfo is left out of the output.
        return "VmwareHostInfo{" +
                "host='" + host + '\'' +
                ", port=" + port +
                ", username='" + username + '\'' +
                ", password='" + GlobalRenderingService.obfuscatePassword(password) + '\'' +
                ", freeEsx=" + freeEsx +
                '}';
    }
}
