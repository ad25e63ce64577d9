/*
 * Holds the address, port and login of a Cloud Director; each setter returns this, so a value can
 * be built in one chained expression.
 */
package com.company.product.hypervisors.vcloud.discovery.core.model;

/**
 * How to reach a Cloud Director: address, port and credentials.
 */
public class VcloudDirectorHostInfo {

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
    public VcloudDirectorHostInfo() {
    }

    /**
     * Sets every field at once, in the order host, port, username, password.
     */
    public VcloudDirectorHostInfo(String host, Integer port, String username, String password) {
        this.host = host;
        this.port = port;
        this.username = username;
        this.password = password;
    }

    public String getHost() {
        return host;
    }

    public VcloudDirectorHostInfo setHost(String host) {
        this.host = host;
        return this;
    }

    public Integer getPort() {
        return port;
    }

    public VcloudDirectorHostInfo setPort(Integer port) {
        this.port = port;
        return this;
    }

    public String getUsername() {
        return username;
    }

    public VcloudDirectorHostInfo setUsername(String username) {
        this.username = username;
        return this;
    }

    public String getPassword() {
        return password;
    }

    public VcloudDirectorHostInfo setPassword(String password) {
        this.password = password;
        return this;
    }

    @Override
    public String toString() {
        // The password is left out on purpose.
        return "VcloudDirectorHostInfo{host='" + host + "', port=" + port + ", username='" + username + "'}";
    }
}
