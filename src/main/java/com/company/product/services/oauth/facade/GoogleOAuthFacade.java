package com.company.product.services.oauth.facade;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.services.oauth.google.GoogleOAuthManagement;
import com.company.product.api.services.oauth.google.GoogleOAuthManagementException;
import com.company.product.direct.server.rpc.annotations.RemotingApiAction;
import com.company.product.direct.server.rpc.annotations.RemotingApiMethod;
import com.company.product.services.i18n.Lang;
import com.company.product.services.oauth.core.OAuthCredentialsStore;
import com.company.product.services.oauth.core.dto.GoogleAuthorizationRequest;
import com.company.product.services.oauth.core.dto.GoogleOAuthConfig;
import com.company.product.services.oauth.core.google.GoogleOAuthService;
import com.company.product.services.settings.core.SettingsService;
import com.company.product.services.util.logging.Alerter;
import com.company.product.utils.ValidationUtils;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.security.access.annotation.Secured;
import org.springframework.stereotype.Service;

/**
 * RPC-exposed entry point for Gmail sign-in. Only the master tenant may call it, never a regular
 * tenant, and the caller needs the email-settings permission.
 */
@Service
@RemotingApiAction(GoogleOAuthManagement.class)
public class GoogleOAuthFacade implements GoogleOAuthManagement {

    @Autowired
    @Qualifier("AlerterMain")
    protected Alerter alerter;

    @Autowired
    @Qualifier("SettingsService")
    private SettingsService settingsService;

    @Autowired
    private OAuthCredentialsStore oauthCredentialsStore;

    @Autowired
    private GoogleOAuthService googleOAuthService;

    /**
     * Initiates Google OAuth 2.0 sign-in for Gmail authentication
     * @param isCustomAppRegistration if true, use custom credentials; if false, use default credentials
     * @param clientId OAuth 2.0 client ID (required when isCustomAppRegistration = true)
     * @param clientSecret OAuth 2.0 client secret (required when isCustomAppRegistration = true)
     * @param redirectUri OAuth 2.0 redirect URI
     * @return Google authorization URL for user authentication
     * @throws GoogleOAuthManagementException if sign-in initialization fails
     */
    @Override
    @RemotingApiMethod(isMasterTenantAllowed = true, isTenantAllowed = false)
    @Secured("PERMISSION_MANAGE_EMAIL_SETTINGS")
    public String signInWithGoogle(boolean isCustomAppRegistration, String clientId, String clientSecret, String redirectUri) throws GoogleOAuthManagementException {
        try {
            // Use default values when not custom app registration
            if (!isCustomAppRegistration) {
                // Client ID and secret sent by the caller are discarded here unless
                // isCustomAppRegistration is true.
                clientId = ApiConstants.OAUTH_GOOGLE_CLIENT_ID;
                clientSecret = ApiConstants.OAUTH_GOOGLE_CLIENT_SECRET;
            }

            // Validate input parameters
            ValidationUtils.assertNotEmpty(clientId, "common.error.empty.value", "oauth2.clientId");
            // Validation runs after defaults are applied, so an empty built-in constant fails here
            // the same way as empty caller input.
            ValidationUtils.assertNotEmpty(clientSecret, "common.error.empty.value", "oauth2.clientSecret");
            ValidationUtils.assertNotEmpty(redirectUri, "common.error.empty.value", "oauth2.redirectUri");

            // Handle fake placeholder values
            if ("$FAKE_PASSWORD$".equals(clientSecret)) {
                // When using the fake password, we'll use the existing stored secret
                // This is a placeholder - we'll get the actual secret from settings
                clientSecret = settingsService.getValue("system.email.oauth.client.secret");
            }

            // Create OAuth configuration
            GoogleOAuthConfig config = new GoogleOAuthConfig(clientId, clientSecret, redirectUri);

            // Generate authorization request
            GoogleAuthorizationRequest authRequest = googleOAuthService.generateAuthorizationRequest(config);

            // Store credentials in temporary storage keyed by state
            String credentialsKey = authRequest.state();
            // Stored under the state value so the callback, which receives that state back, can
            // find the verifier and credentials. The secret stored is the resolved one, read from
            // settings when the placeholder was sent.
            oauthCredentialsStore.storeGoogleCredentials(credentialsKey, clientId, clientSecret, redirectUri, 
                    authRequest.state(), authRequest.codeVerifier());

            alerter.l7info("oauth.google.auth.request.initiated", clientId, credentialsKey);

            return authRequest.authorizationUrl();

        } catch (Exception e) {
            // Every failure, including the validation errors above, is logged and rethrown as
            // GoogleOAuthManagementException with a localized message. The original exception is
            // kept as the cause.
            alerter.error("oauth.google.signin.failed", new Object[]{e});
            throw new GoogleOAuthManagementException(Lang.get("oauth.error.google.signin.failed"), e);
        }
    }


}
