/*
 * Carries the settings a caller supplies to create an Office 365 discovery item: tenant identity,
 * client credentials, optional admin user credentials, the chosen discovery services and three
 * feature flags. It holds no logic. Every setter stores its argument unchanged and returns this,
 * so a request can be built in one chained expression and then read back through the getters.
 * Nothing here checks that the fields fit together, for example that a client secret or a
 * certificate reference is present for the chosen authType. Any such check has to happen wherever
 * the request is consumed.
 */
package com.company.product.hypervisors.office365.discovery.core.call;

import com.company.product.hypervisors.office365.discovery.core.model.Office365DiscoveryItem;

import java.util.List;

/**
 * Request-model to create Office 365 discovery-item
 *
 */
public class CreateOffice365DiscoveryItemRequest {
    private String                              name;                       //Symbolic name for the tenant
    private String                              tenantId;                   //Microsoft tenant id
    private String                              clientId;                   //Client id
    /**
     * Uses the nested enum of Office365DiscoveryItem, so the value can be assigned to that model's
     * type directly. This differs from the separate enum declared in GrantPermissionsRequest.
     */
    private Office365DiscoveryItem.AUTH_TYPE    authType;                   //Type of authorization method
    private String                              clientSecret;               //Secret key used to identify the client
    private String                              clientCertificateVid;       //Certificate key used to identify the client
    private String                              username;                   //Username for tenant with Microsoft admin rights
    private String                              password;                   //Password for Microsoft user
    private List<Office365DiscoveryItem.DISCOVERY_SERVICE> discoveryServices;//Discovery services
    /**
     * The three boolean flags default to false when their setters are never called, so an omitted
     * flag cannot be told apart from an explicit false.
     */
    private boolean                             permissionsAutoGranted;     //Indicates that permissions are already granted
    private boolean                             enabledMfa;                 //Indicates that permissions need to be granted using MFA
    private boolean                             enabledTeamsExportApi;      //Indicates usage of the Teams Export API for accessing chats

    public String getName() {
        return name;
    }

    /**
     * Like every setter here, it accepts null, does no trimming or validation, and returns this
     * for chaining.
     */
    public CreateOffice365DiscoveryItemRequest setName(final String name) {
        this.name = name;
        return this;
    }

    public String getTenantId() {
        return tenantId;
    }

    public CreateOffice365DiscoveryItemRequest setTenantId(String tenantId) {
        this.tenantId = tenantId;
        return this;
    }

    public String getClientId() {
        return clientId;
    }

    public CreateOffice365DiscoveryItemRequest setClientId(String clientId) {
        this.clientId = clientId;
        return this;
    }

    public Office365DiscoveryItem.AUTH_TYPE getAuthType() {
        return authType;
    }

    public CreateOffice365DiscoveryItemRequest setAuthType(final Office365DiscoveryItem.AUTH_TYPE authType) {
        this.authType = authType;
        return this;
    }

    public String getClientSecret() {
        return clientSecret;
    }

    public CreateOffice365DiscoveryItemRequest setClientSecret(String clientSecret) {
        this.clientSecret = clientSecret;
        return this;
    }

    public String getClientCertificateVid() {
        return clientCertificateVid;
    }

    public CreateOffice365DiscoveryItemRequest setClientCertificateVid(final String clientCertificateVid) {
        this.clientCertificateVid = clientCertificateVid;
        return this;
    }

    public String getUsername() {
        return username;
    }

    public CreateOffice365DiscoveryItemRequest setUsername(final String username) {
        this.username = username;
        return this;
    }

    public String getPassword() {
        return password;
    }

    public CreateOffice365DiscoveryItemRequest setPassword(final String password) {
        this.password = password;
        return this;
    }

    public List<Office365DiscoveryItem.DISCOVERY_SERVICE> getDiscoveryServices() {
        return discoveryServices;
    }

    /**
     * Stores the caller's list reference itself, not a copy, so later changes the caller makes to
     * that list show through getDiscoveryServices. Null is accepted and kept as null.
     */
    public CreateOffice365DiscoveryItemRequest setDiscoveryServices(List<Office365DiscoveryItem.DISCOVERY_SERVICE> discoveryServices) {
        this.discoveryServices = discoveryServices;
        return this;
    }

    public boolean isPermissionsAutoGranted() {
        return permissionsAutoGranted;
    }

    public CreateOffice365DiscoveryItemRequest setPermissionsAutoGranted(boolean permissionsAutoGranted) {
        this.permissionsAutoGranted = permissionsAutoGranted;
        return this;
    }

    public boolean isEnabledMfa() {
        return enabledMfa;
    }

    public CreateOffice365DiscoveryItemRequest setEnabledMfa(boolean enabledMfa) {
        this.enabledMfa = enabledMfa;
        return this;
    }

    public boolean isEnabledTeamsExportApi() {
        return enabledTeamsExportApi;
    }

    public CreateOffice365DiscoveryItemRequest setEnabledTeamsExportApi(boolean enabledTeamsExportApi) {
        this.enabledTeamsExportApi = enabledTeamsExportApi;
        return this;
    }
}
