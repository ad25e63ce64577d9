package com.company.product.libs.office365.services.graph.model;

import com.company.product.libs.office365.services.Office365LibraryConstants;

/**
 * Where and as whom ExchangeGraphService signs in: the tenant, the application (client) and its
 * secret or certificate. The Graph and sign-in endpoints default to Microsoft's and can be pointed
 * elsewhere with the system properties "office365.graph.endpoint" and "office365.login.endpoint".
 */
public class ExchangeGraphHostInfo {

    private final String tenantId;
    private final String clientId;
    private final String clientSecret;
    private final CertificateInfo certificateInfo;
    private final String graphEndpoint;
    private final String loginEndpoint;

    public ExchangeGraphHostInfo(final String tenantId, final String clientId, final String clientSecret,
                                 final CertificateInfo certificateInfo) {
        this.tenantId = tenantId;
        this.clientId = clientId;
        this.clientSecret = clientSecret;
        this.certificateInfo = certificateInfo;
        this.graphEndpoint = trimSlash(System.getProperty("office365.graph.endpoint", Office365LibraryConstants.DEFAULT_GRAPH_ENDPOINT));
        String login = System.getProperty("office365.login.endpoint", Office365LibraryConstants.DEFAULT_LOGIN_ENDPOINT);
        this.loginEndpoint = login.endsWith("/") ? login : login + "/";
    }

    private static String trimSlash(String s) {
        return s.endsWith("/") ? s.substring(0, s.length() - 1) : s;
    }

    public String getTenantId() {
        return tenantId;
    }

    public String getClientId() {
        return clientId;
    }

    public String getClientSecret() {
        return clientSecret;
    }

    public CertificateInfo getCertificateInfo() {
        return certificateInfo;
    }

    /** True when the application signs in with a certificate. */
    public boolean isCertificateAuth() {
        return certificateInfo != null;
    }

    /** Graph root without trailing slash, e.g. https://graph.microsoft.com. */
    public String getGraphEndpoint() {
        return graphEndpoint;
    }

    /** Sign-in authority of the tenant, e.g. https://login.microsoftonline.com/{tenant}/. */
    public String getAuthority() {
        return loginEndpoint + tenantId + "/";
    }

    @Override
    public String toString() {
        return "ExchangeGraphHostInfo{tenantId='" + tenantId + "', clientId='" + clientId + "', certificate="
                + (certificateInfo != null) + ", graphEndpoint='" + graphEndpoint + "'}";
    }
}
