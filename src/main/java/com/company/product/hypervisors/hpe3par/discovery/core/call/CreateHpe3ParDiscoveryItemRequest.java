package com.company.product.hypervisors.hpe3par.discovery.core.call;

import com.company.product.hypervisors.hpe3par.discovery.core.model.Hpe3ParDiscoveryItem;

import lombok.Generated;

public class CreateHpe3ParDiscoveryItemRequest {

    private String name;
    private String host;
    private String username;
    private String password;
    private Integer port;

    private Hpe3ParDiscoveryItem.TYPE deviceType;

    @Generated
    public String getName() {
        return name;
    }

    @Generated
    public String getHost() {
        return host;
    }

    @Generated
    public String getUsername() {
        return username;
    }

    @Generated
    public String getPassword() {
        return password;
    }

    @Generated
    public Integer getPort() {
        return port;
    }

    @Generated
    public Hpe3ParDiscoveryItem.TYPE getDeviceType() {
        return deviceType;
    }

    @Generated
    public CreateHpe3ParDiscoveryItemRequest setName(final String name) {
        this.name = name;
        return this;
    }

    @Generated
    public CreateHpe3ParDiscoveryItemRequest setHost(final String host) {
        this.host = host;
        return this;
    }

    @Generated
    public CreateHpe3ParDiscoveryItemRequest setUsername(final String username) {
        this.username = username;
        return this;
    }

    @Generated
    public CreateHpe3ParDiscoveryItemRequest setPassword(final String password) {
        this.password = password;
        return this;
    }

    @Generated
    public CreateHpe3ParDiscoveryItemRequest setPort(final Integer port) {
        this.port = port;
        return this;
    }

    @Generated
    public CreateHpe3ParDiscoveryItemRequest setDeviceType(final Hpe3ParDiscoveryItem.TYPE deviceType) {
        this.deviceType = deviceType;
        return this;
    }
}
