/*
 * Carries what is needed to grant permissions for an Office 365 discovery item: tenant and client
 * identity, the authorization method with its secret or certificate reference, the services to
 * cover, a Microsoft Graph access token and a vid value. Setters store their arguments unchanged
 * and return this for chaining. No field is validated or defaulted here, so anything left unset
 * reads back as null.
 */
package com.company.product.hypervisors.office365.discovery.core.call;

import java.util.List;

/**
 * Request-model to grant permissions for an Office 365 discovery-item
 *
 */
public class GrantPermissionsRequest {
    /**
     * Declared inside this class, independently of Office365DiscoveryItem.DISCOVERY_SERVICE, so a
     * list from CreateOffice365DiscoveryItemRequest cannot be assigned here directly. Its values
     * have to be mapped across, for example by constant name.
     */
    public enum OFFICE365_DISCOVERY_SERVICE {
        EXCHANGE_ONLINE,
        EXCHANGE_ONLINE_GROUP,
        ONE_DRIVE,
        SHARE_POINT,
        TEAM
    }

    /**
     * Only these two authorization methods exist. An authType that is never set stays null,
     * because there is no default.
     */
    public enum OFFICE365_AUTH_TYPE {
        CLIENT_SECRET,
        CERTIFICATE
    }

    private String                              name;                        //Symbolic name for the tenant
    private String                              tenantId;                    //Microsoft tenant id
    private String                              clientId;                    //Client id
    private OFFICE365_AUTH_TYPE                 authType;                    //Type of authorization method. Allowed are CLIENT_SECRET and CERTIFICATE
    private String                              clientSecret;                //Secret key used to identify the client
    private String                              clientCertificateVid;        //Certificate if client is identified using uploaded certificate
    private List<OFFICE365_DISCOVERY_SERVICE>   discoveryServices;           //Discovery services
    private String                              accessToken;                 //MS Graph API access token
    private String                              vid;

    public String getName() {
        return name;
    }

    public GrantPermissionsRequest setName(final String name) {
        this.name = name;
        return this;
    }

    public String getTenantId() {
        return tenantId;
    }

    public GrantPermissionsRequest setTenantId(final String tenantId) {
        this.tenantId = tenantId;
        return this;
    }

    public String getClientId() {
        return clientId;
    }

    public GrantPermissionsRequest setClientId(final String clientId) {
        this.clientId = clientId;
        return this;
    }

    public OFFICE365_AUTH_TYPE getAuthType() {
        return authType;
    }

    public GrantPermissionsRequest setAuthType(final OFFICE365_AUTH_TYPE authType) {
        this.authType = authType;
        return this;
    }

    public String getClientSecret() {
        return clientSecret;
    }

    public GrantPermissionsRequest setClientSecret(final String clientSecret) {
        this.clientSecret = clientSecret;
        return this;
    }

    public String getClientCertificateVid() {
        return clientCertificateVid;
    }

    public GrantPermissionsRequest setClientCertificateVid(final String clientCertificateVid) {
        this.clientCertificateVid = clientCertificateVid;
        return this;
    }

    public List<OFFICE365_DISCOVERY_SERVICE> getDiscoveryServices() {
        return discoveryServices;
    }

    /**
     * Keeps the given list reference rather than a copy, so the caller and this request share one
     * list.
     */
    public GrantPermissionsRequest setDiscoveryServices(final List<OFFICE365_DISCOVERY_SERVICE> discoveryServices) {
        this.discoveryServices = discoveryServices;
        return this;
    }

    public String getAccessToken() {
        return accessToken;
    }

    /**
     * The token is held exactly as given, and nothing here tracks its lifetime or refreshes it.
     */
    public GrantPermissionsRequest setAccessToken(final String accessToken) {
        this.accessToken = accessToken;
        return this;
    }

    public String getVid() {
        return vid;
    }

    public GrantPermissionsRequest setVid(final String vid) {
        this.vid = vid;
        return this;
    }
}
