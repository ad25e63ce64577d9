package com.company.product.services.oauth.core.dto;

/**
 * A started Google sign-in: the address to send the user to, and the PKCE code verifier, state and
 * client id the code exchange needs back. authorizationUrl is null once restored from storage for
 * the callback.
 */
public record GoogleAuthorizationRequest(String authorizationUrl, String codeVerifier, String state, String clientId) {

    @Override
    public String toString() {
        return "GoogleAuthorizationRequest{state='" + state + "', clientId='" + clientId + "'}";
    }
}
