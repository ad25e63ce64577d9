/*
 * Holds the address, port and login of the vCenter behind a Cloud Director VM;
 * AccountVirtualMachineOperation builds one from the vApp's vCenter and opens a vSphere
 * ServiceInstance with it. Each setter returns this so values chain.
 */
package com.company.product.hypervisors.vcloud.discovery.core.model;

/**
 * How to reach the vCenter behind a Cloud Director VM: address, port and credentials.
 */
public class VirtualCenterHostInfo {

    private String host;
    /**
     * Boxed, so an unset port stays null rather than 0.
     */
    private Integer port;
    private String username;
    private String password;

    /**
     * Leaves all four fields null until the chained setters fill them.
     */
    public VirtualCenterHostInfo() {
    }

    /**
     * Sets every field at once, in the order host, port, username, password.
     */
    public VirtualCenterHostInfo(String host, Integer port, String username, String password) {
        this.host = host;
        this.port = port;
        this.username = username;
        this.password = password;
    }

    public String getHost() {
        return host;
    }

    public VirtualCenterHostInfo setHost(String host) {
        this.host = host;
        return this;
    }

    public Integer getPort() {
        return port;
    }

    public VirtualCenterHostInfo setPort(Integer port) {
        this.port = port;
        return this;
    }

    public String getUsername() {
        return username;
    }

    public VirtualCenterHostInfo setUsername(String username) {
        this.username = username;
        return this;
    }

    public String getPassword() {
        return password;
    }

    public VirtualCenterHostInfo setPassword(String password) {
        this.password = password;
        return this;
    }

    @Override
    public String toString() {
        // The password is left out on purpose.
        return "VirtualCenterHostInfo{host='" + host + "', port=" + port + ", username='" + username + "'}";
    }
}
