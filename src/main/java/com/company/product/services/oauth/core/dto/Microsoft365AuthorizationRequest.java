package com.company.product.services.oauth.core.dto;

/**
 * A started Microsoft 365 sign-in: the address to send the user to, and the PKCE code verifier,
 * state, client id and tenant id the code exchange needs back. authorizationUrl is null once
 * restored from storage for the callback.
 */
public record Microsoft365AuthorizationRequest(String authorizationUrl, String codeVerifier, String state, String clientId,
        String tenantId) {

    @Override
    public String toString() {
        return "Microsoft365AuthorizationRequest{state='" + state + "', clientId='" + clientId + "', tenantId='" + tenantId + "'}";
    }
}
