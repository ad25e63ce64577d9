/*
 * Turns PKCE credentials stored for a Google login back into session data, then uses that data to
 * trade an authorization code for tokens. retrieveOAuthConfig reads the credentials-store entry
 * whose key comes from the request and wraps a config and an authorization request in a
 * GoogleSessionData. exchangeAuthorizationCode accepts only that object and passes the code,
 * request and config to GoogleOAuthService. validateProviderSpecificParameters checks a callback
 * by finding the same store entry through its state and comparing the two states. The credentials
 * store and alerter are inherited from the base strategy.
 */
package com.company.product.ui.actions.oauth.strategy.impl;

import com.company.product.services.i18n.Lang;
import com.company.product.services.oauth.core.OAuthCredentialsStore;
import com.company.product.services.oauth.core.dto.GoogleAuthorizationRequest;
import com.company.product.services.oauth.core.dto.GoogleOAuthConfig;
import com.company.product.services.oauth.core.dto.GoogleTokenResponse;
import com.company.product.services.oauth.core.google.GoogleOAuthService;
import com.company.product.ui.actions.oauth.dto.OAuthCallbackRequest;
import com.company.product.ui.actions.oauth.dto.OAuthTokenResponse;
import com.company.product.ui.actions.oauth.strategy.BaseOAuthProviderStrategy;
import com.company.product.utils.ValidationUtils;

import jakarta.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Google OAuth provider strategy implementation.
 * Handles the Google-specific OAuth flow using PKCE.
 * Credentials are retrieved from the OAuth credentials store.
 */
@Component
public class GoogleOAuthProviderStrategy extends BaseOAuthProviderStrategy {

    /**
     * Performs the actual token exchange; this class only checks inputs and maps the service's
     * result.
     */
    @Autowired
    private GoogleOAuthService googleOAuthService;

    @Override
    public String getProviderName() {
        return PROVIDER_NAME;
    }

    /**
     * Retrieves the OAuth configuration for Google from the credentials store,
     * using the credentials key extracted from the request.
     */
    @Override
    public GoogleSessionData retrieveOAuthConfig(HttpServletRequest request) {
        // A missing key or an absent store ends the lookup with a warning and a null result, so
        // callers must handle null instead of an exception.
        String credentialsKey = extractCredentialsKey(request);

        if (credentialsKey == null || oauthCredentialsStore == null) {
            alerter.l7warn("oauth.credentials.key.or.store.unavailable", getProviderName());
            return null;
        }

        OAuthCredentialsStore.GoogleOAuthCredentials storedCredentials = oauthCredentialsStore.getGoogleCredentials(credentialsKey);
        if (storedCredentials == null) {
            alerter.l7warn("oauth.provider.credentials.not.found", getProviderName(), credentialsKey);
            return null;
        }

        // Expired entries are deleted, so a later lookup with the same key gets the not-found
        // warning instead of the expired one.
        if (isExpired(storedCredentials.getTimestamp())) {
            alerter.l7warn("oauth.stored.credentials.expired", getProviderName(), credentialsKey);
            oauthCredentialsStore.removeCredentials(credentialsKey);
            return null;
        }

        try {
            GoogleOAuthConfig config = new GoogleOAuthConfig(
                    storedCredentials.getClientId(),
                    storedCredentials.getClientSecret(),
                    storedCredentials.getRedirectUri()
            );

            // The first constructor argument is left null; the authorization code reaches the
            // service only as a separate argument in exchangeAuthorizationCode.
            GoogleAuthorizationRequest authRequest = new GoogleAuthorizationRequest(
                    null,
                    storedCredentials.getCodeVerifier(),
                    storedCredentials.getState(),
                    storedCredentials.getClientId()
            );

            alerter.l7info("oauth.credentials.retrieved.valid.pkce", getProviderName());
            return new GoogleSessionData(authRequest, config);

        } catch (Exception e) {
            // Any exception from building the DTOs or session data is logged and turned into null,
            // like the earlier failure paths.
            alerter.error("oauth.config.creation.failed", e, getProviderName());
            return null;
        }
    }

    @Override
    public OAuthTokenResponse exchangeAuthorizationCode(String authorizationCode, Object configOrSessionData) {
        // The pattern match binds sessionData only for a GoogleSessionData, so null or any other
        // type ends in IllegalArgumentException before the code is checked.
        if (!(configOrSessionData instanceof GoogleSessionData sessionData)) {
            throw new IllegalArgumentException("oauth.error.invalid.config.type");
        }

        validateRequired(authorizationCode, "Authorization code");

        // Fails once more than 600000 ms have passed since retrieveOAuthConfig built the object,
        // so a stale object throws instead of reaching the service.
        if (!sessionData.isValid()) {
            throw new IllegalArgumentException(Lang.get("oauth.error.session.data.invalid"));
        }

        GoogleTokenResponse googleTokenResponse = googleOAuthService.exchangeAuthorizationCode(
                authorizationCode, sessionData.authRequest, sessionData.config);

        // A null response gives an unsuccessful result with an empty message, and a response
        // without an access token gives one carrying the validation status text. Neither case
        // throws.
        if (googleTokenResponse == null) {
            return new OAuthTokenResponse(false, "");
        }
        if (googleTokenResponse.getAccessToken() == null) {
            return new OAuthTokenResponse(false, googleTokenResponse.getTokenValidationResult().getStatus().toString());
        }

        alerter.l7info("oauth.token.exchange.success.validated", getProviderName());

        // On success the token fields are copied through, with the success flag true and an empty
        // message.
        return new OAuthTokenResponse(
                googleTokenResponse.getAccessToken(),
                googleTokenResponse.getRefreshToken(),
                googleTokenResponse.getTokenType(),
                googleTokenResponse.getExpiresAt(),
                googleTokenResponse.getScope(),
                googleTokenResponse.getEmail(),
                true,""
        );
    }

    @Override
    protected ValidationResult validateProviderSpecificParameters(OAuthCallbackRequest request) {
        String state = request.state();

        // The store key is recovered from the callback's state; an unparseable state fails as
        // invalid_state before any store lookup.
        String credentialsKey = extractCredentialsKeyFromState(state);
        if (credentialsKey == null) {
            alerter.l7warn("oauth.credentials.key.extraction.failed", getProviderName());
            return ValidationResult.failure("invalid_state", Lang.get("oauth.error.invalid.state.parameter"));
        }

        OAuthCredentialsStore.GoogleOAuthCredentials storedCredentials = oauthCredentialsStore.getGoogleCredentials(credentialsKey);
        if (storedCredentials == null) {
            alerter.l7warn("oauth.stored.credentials.not.found", getProviderName(), credentialsKey);
            return ValidationResult.failure("invalid_session", Lang.get("oauth.error.session.not.found"));
        }

        // The whole callback state must equal the stored state, not just the key taken from it.
        // The comparison takes the same time no matter where the strings differ.
        if (!constantTimeEquals(state, storedCredentials.getState())) {
            alerter.l7warn("oauth.state.mismatch.detected", getProviderName());
            return ValidationResult.failure("invalid_state", Lang.get("oauth.error.state.mismatch"));
        }

        return ValidationResult.success();
    }

    /**
     * Returned by getProviderName and passed to every log message.
     */
    private static final String PROVIDER_NAME = "google";

    /**
     * Pairs the authorization request and config with the time this object was created, for one
     * code exchange.
     */
    private static class GoogleSessionData {
        public final GoogleAuthorizationRequest authRequest;
        public final GoogleOAuthConfig config;
        private final long createdAt;

        public GoogleSessionData(GoogleAuthorizationRequest authRequest, GoogleOAuthConfig config) {
            this.authRequest = authRequest;
            this.config = config;
            // The 10-minute window starts when retrieveOAuthConfig builds this object, not at the
            // stored credentials' timestamp.
            this.createdAt = System.currentTimeMillis();

            ValidationUtils.assertNotNull(authRequest, "common.error.empty.value", new Object[]{"GoogleAuthorizationRequest"});
            ValidationUtils.assertNotNull(authRequest, "common.error.empty.value", new Object[]{"GoogleOAuthConfig"});
        }

        // Session data is valid for 10 minutes
        public boolean isExpired() {
            // 600000 ms is 600 s. The test is strict, so at exactly 600000 ms elapsed the data is
            // still valid, and at 600001 ms it has expired.
            return System.currentTimeMillis() - createdAt > 600000L;
        }

        public boolean isValid() {
            // All three conditions must hold; exchangeAuthorizationCode throws when any one fails.
            return !isExpired() && authRequest != null && config != null;
        }
    }

}
