/*
 * Reports the result of a permission grant: a success flag, an error message on failure, and the
 * tenant, client and credential details. The two constructors set the outcome, and the chained
 * setters fill in or override everything else.
 */
package com.company.product.hypervisors.office365.discovery.core.call;

public class GrantPermissionsResponse {
    private boolean     successful;
    private String      errorMessage;
    private String      name;
    private String      tenantId;
    private String      clientId;
    private String      clientSecret;
    private String      clientCertificateVid;
    private String      clientCertificateName;

    /**
     * Builds a success result: successful starts true and errorMessage stays null until it is set.
     */
    public GrantPermissionsResponse() {
        successful = true;
    }

    /**
     * Builds a failure result carrying the given message. Passing null still yields successful
     * false, so read the outcome from isSuccessful, not from whether a message is present.
     */
    public GrantPermissionsResponse(String errorMessage) {
        successful = false;
        this.errorMessage = errorMessage;

    }

    public boolean isSuccessful() {
        return successful;
    }

    /**
     * Can flip the flag set by either constructor. A response built as successful can later be
     * marked failed, or the reverse, without errorMessage being touched.
     */
    public GrantPermissionsResponse setSuccessful(final boolean successful) {
        this.successful = successful;
        return this;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public GrantPermissionsResponse setErrorMessage(final String errorMessage) {
        this.errorMessage = errorMessage;
        return this;
    }

    public String getName() {
        return name;
    }

    public GrantPermissionsResponse setName(final String name) {
        this.name = name;
        return this;
    }

    public String getTenantId() {
        return tenantId;
    }

    public GrantPermissionsResponse setTenantId(final String tenantId) {
        this.tenantId = tenantId;
        return this;
    }

    public String getClientId() {
        return clientId;
    }

    public GrantPermissionsResponse setClientId(final String clientId) {
        this.clientId = clientId;
        return this;
    }

    public String getClientSecret() {
        return clientSecret;
    }

    public GrantPermissionsResponse setClientSecret(final String clientSecret) {
        this.clientSecret = clientSecret;
        return this;
    }

    public String getClientCertificateVid() {
        return clientCertificateVid;
    }

    public GrantPermissionsResponse setClientCertificateVid(final String clientCertificateVid) {
        this.clientCertificateVid = clientCertificateVid;
        return this;
    }

    public String getClientCertificateName() {
        return clientCertificateName;
    }

    public GrantPermissionsResponse setClientCertificateName(final String clientCertificateName) {
        this.clientCertificateName = clientCertificateName;
        return this;
    }
}
