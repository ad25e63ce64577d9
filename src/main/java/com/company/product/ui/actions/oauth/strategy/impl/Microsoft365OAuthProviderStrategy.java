/*
 * Turns PKCE credentials stored for a Microsoft 365 login, including the tenant and either a
 * client secret or a certificate, into session data, then trades an authorization code for tokens.
 * retrieveOAuthConfig reads the store entry keyed from the request and returns a
 * Microsoft365SessionData. exchangeAuthorizationCode accepts only that object and calls
 * Microsoft365OAuthService. validateProviderSpecificParameters checks a callback's state against
 * the stored entry. The code verifier is checked for format when credentials are read, in the
 * callback check, in the session constructor, in isValid and before the exchange, so a bad
 * verifier stops the flow early.
 */
package com.company.product.ui.actions.oauth.strategy.impl;

import com.company.product.services.i18n.Lang;
import com.company.product.services.oauth.core.OAuthCredentialsStore;
import com.company.product.services.oauth.core.dto.Microsoft365AuthorizationRequest;
import com.company.product.services.oauth.core.dto.Microsoft365OAuthConfig;
import com.company.product.services.oauth.core.dto.Microsoft365TokenResponse;
import com.company.product.services.oauth.core.microsoft.Microsoft365OAuthService;
import com.company.product.services.oauth.util.PKCEUtils;
import com.company.product.ui.actions.oauth.dto.OAuthCallbackRequest;
import com.company.product.ui.actions.oauth.dto.OAuthTokenResponse;
import com.company.product.ui.actions.oauth.strategy.BaseOAuthProviderStrategy;
import com.company.product.utils.ValidationUtils;

import jakarta.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Microsoft 365 OAuth provider strategy implementation.
 * Handles the Microsoft 365-specific OAuth flow using PKCE.
 * Credentials are retrieved from the OAuth credentials store.
 */
@Component
public class Microsoft365OAuthProviderStrategy extends BaseOAuthProviderStrategy {

    /**
     * Performs the token exchange; this class checks inputs and maps the service's result.
     */
    @Autowired
    private Microsoft365OAuthService microsoft365OAuthService;

    @Override
    public String getProviderName() {
        return PROVIDER_NAME;
    }

    /**
     * Retrieves the OAuth configuration for Microsoft 365 from the credentials store,
     * using the credentials key extracted from the request.
     */
    @Override
    public Microsoft365SessionData retrieveOAuthConfig(HttpServletRequest request) {
        // A missing key or store returns null with a warning; callers must check for null.
        String credentialsKey = extractCredentialsKey(request);

        if (credentialsKey == null || oauthCredentialsStore == null) {
            alerter.l7warn("oauth.credentials.key.or.store.unavailable", getProviderName());
            return null;
        }

        OAuthCredentialsStore.Microsoft365OAuthCredentials storedCredentials =
                oauthCredentialsStore.getMicrosoft365Credentials(credentialsKey);

        if (storedCredentials == null) {
            alerter.l7warn("oauth.provider.credentials.not.found", getProviderName(), credentialsKey);
            return null;
        }

        // Expired entries are removed, so repeat lookups with the key report not-found instead.
        if (isExpired(storedCredentials.getTimestamp())) {
            alerter.l7warn("oauth.stored.credentials.expired", getProviderName(), credentialsKey);
            oauthCredentialsStore.removeCredentials(credentialsKey);
            return null;
        }

        // A verifier with a bad format returns null, but unlike the expired case the entry stays
        // in the store.
        if (!PKCEUtils.isValidCodeVerifier(storedCredentials.getCodeVerifier())) {
            alerter.l7warn("oauth.pkce.verifier.invalid.stored", getProviderName());
            return null;
        }

        try {
            Microsoft365OAuthConfig config;
            // With a certificate, the secret argument is null and the certificate goes in a fifth
            // argument. Otherwise the four-argument constructor takes the client secret. Each
            // branch logs which method it chose.
            if (storedCredentials.isUseCertificate()) {
                config = new Microsoft365OAuthConfig(
                        storedCredentials.getClientId(),
                        null,
                        storedCredentials.getTenantId(),
                        storedCredentials.getRedirectUri(),
                        storedCredentials.getClientCertificate()
                );
                alerter.l7info("oauth.auth.method.certificate", getProviderName());
            } else {
                config = new Microsoft365OAuthConfig(
                        storedCredentials.getClientId(),
                        storedCredentials.getClientSecret(),
                        storedCredentials.getTenantId(),
                        storedCredentials.getRedirectUri()
                );
                alerter.l7info("oauth.auth.method.client.secret", getProviderName());
            }

            // Carries the tenant id as well as the verifier, state and client id; the first
            // argument is left null, and the code is passed separately at exchange time.
            Microsoft365AuthorizationRequest authRequest = new Microsoft365AuthorizationRequest(
                    null,
                    storedCredentials.getCodeVerifier(),
                    storedCredentials.getState(),
                    storedCredentials.getClientId(),
                    storedCredentials.getTenantId()
            );

            alerter.l7info("oauth.credentials.retrieved.valid", getProviderName(), storedCredentials.getTenantId());

            // The constructor throws IllegalArgumentException on a null or badly formed verifier,
            // and the catch below turns that into a logged null.
            return new Microsoft365SessionData(authRequest, config);

        } catch (Exception e) {
            alerter.error("oauth.config.creation.failed", e, getProviderName());
            return null;
        }
    }

    @Override
    public OAuthTokenResponse exchangeAuthorizationCode(String authorizationCode, Object configOrSessionData) throws Exception {
        // Null or any type other than Microsoft365SessionData fails the pattern match and throws
        // before the code is checked.
        if (!(configOrSessionData instanceof Microsoft365SessionData sessionData)) {
            throw new IllegalArgumentException(Lang.get("oauth.error.invalid.config.type"));
        }

        validateRequired(authorizationCode, "Authorization code");

        // Covers expiry after 600000 ms, null parts and verifier format; any failure throws
        // instead of calling the service.
        if (!sessionData.isValid()) {
            throw new IllegalArgumentException(Lang.get("oauth.error.session.data.invalid"));
        }

        if (!PKCEUtils.isValidCodeVerifier(sessionData.authRequest.codeVerifier())) {
            throw new IllegalArgumentException(Lang.get("oauth.error.pkce.verifier.invalid.exchange"));
        }

        Microsoft365TokenResponse m365TokenResponse = microsoft365OAuthService.exchangeAuthorizationCode(
                authorizationCode, sessionData.authRequest, sessionData.config);

        // A missing access token yields an unsuccessful response carrying the validation status
        // text, when a response exists, instead of an exception.
        if (m365TokenResponse == null || m365TokenResponse.getAccessToken() == null) {
            if (m365TokenResponse == null) {
                return new OAuthTokenResponse(false, "");
            }
            return new OAuthTokenResponse(false, m365TokenResponse.getTokenValidationResult().getStatus().toString());
        }

        // Reached only when the response and its access token are both present.
        alerter.l7info("oauth.token.exchange.success", getProviderName());

        // Token fields are copied through, with the success flag true and an empty message.
        return new OAuthTokenResponse(
                m365TokenResponse.getAccessToken(),
                m365TokenResponse.getRefreshToken(),
                m365TokenResponse.getTokenType(),
                m365TokenResponse.getExpiresAt(),
                m365TokenResponse.getScope(),
                m365TokenResponse.getEmail(),
                true,""
        );
    }

    @Override
    protected ValidationResult validateProviderSpecificParameters(OAuthCallbackRequest request) {
        String state = request.state();

        // The store key comes from the callback state; if it cannot be recovered, the callback
        // fails as invalid_state.
        String credentialsKey = extractCredentialsKeyFromState(state);
        if (credentialsKey == null) {
            alerter.l7warn("oauth.credentials.key.extraction.failed", getProviderName());
            return ValidationResult.failure("invalid_state", Lang.get("oauth.error.invalid.state.parameter"));
        }

        OAuthCredentialsStore.Microsoft365OAuthCredentials storedCredentials = oauthCredentialsStore.getMicrosoft365Credentials(credentialsKey);
        if (storedCredentials == null) {
            alerter.l7warn("oauth.stored.credentials.not.found", getProviderName(), credentialsKey);
            return ValidationResult.failure("invalid_session", Lang.get("oauth.error.session.not.found"));
        }

        // The full state must equal the stored state. The comparison takes the same time wherever
        // the strings differ.
        if (!constantTimeEquals(state, storedCredentials.getState())) {
            alerter.l7warn("oauth.state.mismatch.detected", getProviderName());
            return ValidationResult.failure("invalid_state", Lang.get("oauth.error.state.mismatch"));
        }

        // The null check runs first, so the format helper never gets a null here. Either failure
        // reports invalid_pkce, after the state checks have passed.
        if (storedCredentials.getCodeVerifier() == null ||
                !PKCEUtils.isValidCodeVerifier(storedCredentials.getCodeVerifier())) {
            alerter.l7warn("oauth.pkce.verifier.invalid", getProviderName());
            return ValidationResult.failure("invalid_pkce", Lang.get("oauth.error.pkce.verifier.invalid"));
        }

        return ValidationResult.success();
    }

    /**
     * Returned by getProviderName and included in every log message.
     */
    private static final String PROVIDER_NAME = "microsoft365";

    /**
     * Holds one exchange's authorization request and config, timestamped when created.
     */
    private static class Microsoft365SessionData {
        public final Microsoft365AuthorizationRequest authRequest;
        public final Microsoft365OAuthConfig config;
        private final long createdAt;

        public Microsoft365SessionData(Microsoft365AuthorizationRequest authRequest, Microsoft365OAuthConfig config) {
            this.authRequest = authRequest;
            this.config = config;
            // The 10-minute window counts from retrieveOAuthConfig building this object, not from
            // the credentials' stored timestamp.
            this.createdAt = System.currentTimeMillis();

            ValidationUtils.assertNotNull(authRequest, "common.error.empty.value", new Object[]{"Microsoft365AuthorizationRequest"});
            ValidationUtils.assertNotNull(authRequest, "common.error.empty.value", new Object[]{"Microsoft365OAuthConfig"});

            // Rejects a null or badly formed verifier when the object is built, so a session
            // object with a bad verifier is never returned.
            if (authRequest.codeVerifier() == null || !PKCEUtils.isValidCodeVerifier(authRequest.codeVerifier())) {
                throw new IllegalArgumentException("oauth.error.pkce.verifier.invalid.session");
            }
        }

        // Session data is valid for 10 minutes
        public boolean isExpired() {
            // 600000 ms is 600 s. The test is strict, so exactly 600000 ms elapsed still counts as
            // valid.
            return System.currentTimeMillis() - createdAt > 600000L;
        }

        public boolean isValid() {
            // Checks the verifier format again along with expiry and the null checks; one false
            // condition makes the exchange throw.
            return !isExpired() && authRequest != null && config != null &&
                    PKCEUtils.isValidCodeVerifier(authRequest.codeVerifier());
        }
    }

}
