package com.company.product.services.oauth.facade;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.services.oauth.microsoft.Microsoft365OAuthManagement;
import com.company.product.api.services.oauth.microsoft.Microsoft365OAuthManagementException;
import com.company.product.direct.server.rpc.annotations.RemotingApiAction;
import com.company.product.direct.server.rpc.annotations.RemotingApiMethod;
import com.company.product.services.i18n.Lang;
import com.company.product.services.oauth.core.OAuthCredentialsStore;
import com.company.product.services.oauth.core.dto.Microsoft365AuthorizationRequest;
import com.company.product.services.oauth.core.dto.Microsoft365OAuthConfig;
import com.company.product.services.oauth.core.microsoft.Microsoft365OAuthService;
import com.company.product.services.settings.core.SettingsService;
import com.company.product.services.util.logging.Alerter;
import com.company.product.utils.ValidationUtils;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.security.access.annotation.Secured;
import org.springframework.stereotype.Service;

/**
 * RPC-exposed entry point for Microsoft 365 sign-in. Only the master tenant may call it, never a
 * regular tenant, and the caller needs the email-settings permission.
 */
@Service
@RemotingApiAction(Microsoft365OAuthManagement.class)
public class Microsoft365OAuthFacade implements Microsoft365OAuthManagement {

    @Autowired
    @Qualifier("AlerterMain")
    protected Alerter alerter;

    @Autowired
    @Qualifier("SettingsService")
    private SettingsService settingsService;

    @Autowired
    private OAuthCredentialsStore oauthCredentialsStore;

    @Autowired
    private Microsoft365OAuthService microsoft365OAuthService;


    /**
     * Initiates Microsoft 365 OAuth 2.0 sign-in for Outlook/Microsoft 365 authentication
     * @param isCustomAppRegistration if true, use custom credentials; if false, use default credentials
     * @param clientId OAuth 2.0 client ID (required when isCustomAppRegistration = true)
     * @param clientSecretOrCertificate OAuth 2.0 client secret or certificate (required when isCustomAppRegistration = true)
     * @param tenantId Microsoft 365 tenant ID (required when isCustomAppRegistration = true)
     * @param redirectUri OAuth 2.0 redirect URI
     * @param useCertificate if true, use certificate-based authentication; if false, use client secret
     * @return Microsoft 365 authorization URL for user authentication
     * @throws Microsoft365OAuthManagementException if sign-in initialization fails
     */
    @Override
    @RemotingApiMethod(isMasterTenantAllowed = true, isTenantAllowed = false)
    @Secured("PERMISSION_MANAGE_EMAIL_SETTINGS")
    public String signInWithMicrosoft365(boolean isCustomAppRegistration, String clientId, String clientSecretOrCertificate, String tenantId, String redirectUri, boolean useCertificate) throws Microsoft365OAuthManagementException {
        try {
            // Use default values when not custom app registration
            if (!isCustomAppRegistration) {
                // All three values, tenant included, are replaced, so caller input for them is
                // ignored unless isCustomAppRegistration is true.
                tenantId = ApiConstants.OAUTH_MICROSOFT365_TENANT_ID;
                clientId = ApiConstants.OAUTH_MICROSOFT365_CLIENT_ID;
                clientSecretOrCertificate = ApiConstants.OAUTH_MICROSOFT365_CLIENT_SECRET;
            }

            // Validate input parameters
            ValidationUtils.assertNotEmpty(clientId, "common.error.empty.value", "oauth2.clientId");
            ValidationUtils.assertNotEmpty(tenantId, "common.error.empty.value", "oauth2.tenantId");
            ValidationUtils.assertNotEmpty(redirectUri, "common.error.empty.value", "oauth2.redirectUri");
            // This single field carries either a secret or a certificate, so it is checked before
            // the branch on useCertificate.
            ValidationUtils.assertNotEmpty(clientSecretOrCertificate, "common.error.empty.value", "oauth2.clientSecretOrCertificate");

            // Handle client secret for storage/validation
            String clientSecret = null;
            // Only one of these is assigned, chosen by useCertificate, and the other stays null
            // through to storage.
            String clientCertificate = null;
            Microsoft365OAuthConfig config;
            
            // In certificate mode the "$FAKE_PASSWORD$" placeholder is not resolved; the value is
            // used as given.
            if (useCertificate) {
                // Store certificate directly; do not overwrite system settings in initiation step
                clientCertificate = clientSecretOrCertificate;
                config = new Microsoft365OAuthConfig(clientId, null, tenantId, redirectUri, clientCertificate);
                // Only the first 8 characters go to the log, followed by "...". A value of 8
                // characters or fewer is logged whole.
                alerter.l7info("oauth.microsoft365.auth.certificate", 
                    clientCertificate.length() > 8 ? clientCertificate.substring(0, 8) + "..." : clientCertificate);
            } else {
                // Handle fake placeholder values for client secret
                if ("$FAKE_PASSWORD$".equals(clientSecretOrCertificate)) {
                    // When using the fake password, we'll use the existing stored secret
                    // This is a placeholder - we'll get the actual secret from settings
                    clientSecret = settingsService.getValue("system.email.oauth.client.secret");
                } else {
                    clientSecret = clientSecretOrCertificate;
                }
                
                // Create OAuth configuration
                config = new Microsoft365OAuthConfig(clientId, clientSecret, tenantId, redirectUri);
                // In secret mode only the mode is logged, never any part of the secret.
                alerter.l7info("oauth.microsoft365.auth.client.secret");
            }

            // Generate authorization request
            Microsoft365AuthorizationRequest authRequest = microsoft365OAuthService.generateAuthorizationRequest(config);

            // Store all OAuth2 credentials in temporary storage keyed by state
            String credentialsKey = authRequest.state();
            // The null slot and the trailing flag tell the store which credential the token
            // exchange must use. They have to agree with the config built above.
            if (useCertificate) {
                oauthCredentialsStore.storeMicrosoft365Credentials(credentialsKey, clientId, null, clientCertificate, redirectUri, tenantId,
                    authRequest.state(), authRequest.codeVerifier(), true);
            } else {
                oauthCredentialsStore.storeMicrosoft365Credentials(credentialsKey, clientId, clientSecret, null, redirectUri, tenantId,
                    authRequest.state(), authRequest.codeVerifier(), false);
            }

            // Logs tenant, state and mode name only, with no credential material.
            alerter.l7info("oauth.microsoft365.auth.request.initiated", tenantId, credentialsKey, useCertificate ? "certificate" : "client_secret");

            return authRequest.authorizationUrl();

        } catch (Exception e) {
            // Every failure, including validation errors, is logged and rethrown as
            // Microsoft365OAuthManagementException with a localized message. The original
            // exception is kept as the cause.
            alerter.error("oauth.microsoft365.signin.failed", new Object[]{e});
            throw new Microsoft365OAuthManagementException(Lang.get("oauth.error.microsoft365.signin.failed"), e);
        }
    }

}
