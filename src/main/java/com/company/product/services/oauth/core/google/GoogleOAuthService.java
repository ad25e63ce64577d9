package com.company.product.services.oauth.core.google;

import com.company.product.services.i18n.Lang;
import com.company.product.services.oauth.core.BaseOAuthService;
import com.company.product.services.oauth.core.dto.GoogleAuthorizationRequest;
import com.company.product.services.oauth.core.dto.GoogleOAuthConfig;
import com.company.product.services.oauth.core.dto.GoogleTokenRefreshRequest;
import com.company.product.services.oauth.core.dto.GoogleTokenResponse;
import com.company.product.services.oauth.core.dto.TokenValidationResult;
import com.company.product.services.oauth.util.PKCEUtils;

import java.io.IOException;
import java.time.Instant;
import java.util.LinkedHashMap;
import java.util.Map;

import org.springframework.stereotype.Service;

/**
 * Service for Google OAuth 2.0 authentication flow.
 * Utilise une approche avec BaseOAuthService pour harmoniser avec les autres services.
 */
@Service
public class GoogleOAuthService extends BaseOAuthService {

    // Google OAuth endpoints
    private static final String GOOGLE_AUTHORIZATION_ENDPOINT = "https://accounts.google.com/o/oauth2/v2/auth";
    /**
     * The same endpoint serves both the code exchange and the refresh; grant_type tells them
     * apart.
     */
    private static final String GOOGLE_TOKEN_ENDPOINT = "https://oauth2.googleapis.com/token";
    private static final String GOOGLE_TOKEN_INFO_ENDPOINT = "https://oauth2.googleapis.com/tokeninfo";
    private static final String GOOGLE_USERINFO_ENDPOINT = "https://www.googleapis.com/oauth2/v2/userinfo";

    // Provider prefix for state tokens
    private static final String PROVIDER_PREFIX = "google";

    // Required scopes with Gmail permissions and identity scopes
    private static final String REQUIRED_SCOPES =
            "https://www.googleapis.com/auth/gmail.send openid email profile";

    /**
     * Generates the authorization URL for Google OAuth flow.
     * Includes the specified scopes and offline access to obtain a refresh token.
     * 
     * @param config Google OAuth configuration
     * @return Generated authorization request
     * @throws GoogleOAuthServiceException If URL generation fails
     */
    public GoogleAuthorizationRequest generateAuthorizationRequest(
            GoogleOAuthConfig config)
            throws GoogleOAuthServiceException {
        // Any failure, including PKCE or state generation, is wrapped in
        // GoogleOAuthServiceException; this is the only method here that throws it.
        try {
            // Generate PKCE parameters
            PKCEUtils.PKCEParameters pkceParams = PKCEUtils.generatePKCEParameters(true);

            // Generate secure state token with Google prefix
            String state = generateSecureState(PROVIDER_PREFIX);

            // Build parameters for the authorization URL
            Map<String, String> params = new LinkedHashMap<>();
            // LinkedHashMap keeps insertion order, so the query string lists parameters in this
            // order.
            params.put("client_id", config.clientId());
            params.put("response_type", "code");
            params.put("redirect_uri", config.redirectUri());
            params.put("scope", REQUIRED_SCOPES);
            params.put("state", state);
            params.put("code_challenge", pkceParams.codeChallenge());
            params.put("code_challenge_method", pkceParams.codeChallengeMethod());
            params.put("access_type", "offline");  // Required to get refresh token
            // Together with offline access, forcing consent makes Google return a refresh token
            // again even if the user already granted access to this client.
            params.put("prompt", "consent");       // Ensures the user is asked for consent

            // Construct the full authorization URL
            String fullAuthUrl = GOOGLE_AUTHORIZATION_ENDPOINT + "?" + buildQueryString(params);

            alerter.l7info("services.oauth.google.auth_url.generated.success");

            // The caller must keep the code verifier and state; exchangeAuthorizationCode needs
            // this same request back.
            return new GoogleAuthorizationRequest(
                    fullAuthUrl,
                    pkceParams.codeVerifier(),
                    state,
                    config.clientId()
            );

        } catch (Exception e) {
            alerter.error(Lang.get("services.oauth.google.auth_url.generated.failure"), e);
            throw new GoogleOAuthServiceException("Failed to generate Google authorization request", e);
        }
    }

    /**
     * Exchanges the authorization code for tokens.
     * Validates the PKCE parameters before making the request.
     * 
     * @param authCode Authorization code received in the callback
     * @param authRequest Original authorization request
     * @param config Google OAuth configuration
     * @return Response with tokens
     */
    public GoogleTokenResponse exchangeAuthorizationCode(
            String authCode, 
            GoogleAuthorizationRequest authRequest, 
            GoogleOAuthConfig config) {
        
        // Only IOException is caught; anything else, such as a failed PKCE or age check,
        // propagates, but the finally block still clears the verifier.
        try {
            // Validate PKCE parameters and token age
            validatePKCEAndAge(authRequest.codeVerifier(), authRequest.state());

            // Build the request parameters
            Map<String, String> params = new LinkedHashMap<>();
            // clientId comes from the stored request, so it matches the one the code was issued
            // to.
            params.put("client_id", authRequest.clientId());
            params.put("client_secret", config.clientSecret());
            params.put("grant_type", "authorization_code");
            params.put("code", authCode);
            params.put("redirect_uri", config.redirectUri());
            // Google checks this against the code_challenge sent in the authorization URL.
            params.put("code_verifier", authRequest.codeVerifier());
            
            // Send the request to Google's token endpoint
            String response = sendPostRequest(GOOGLE_TOKEN_ENDPOINT, params);
            
            // Handle any errors in the response
            TokenValidationResult error = checkTokenError(response);
            // Errors reported by Google come back as an error response, not as an exception.
            if (error != null) {
                return new GoogleTokenResponse(error);
            }
            
            // Parse the token response
            GoogleTokenResponse tokenResponse = parseGoogleTokenResponse(response);
            
            // Fetch the user's email address using the userinfo endpoint
            String userEmail = fetchUserEmail(tokenResponse.getAccessToken());
            
            // Create the final response with the email included
            GoogleTokenResponse tokenResponseWithEmail = new GoogleTokenResponse(
                tokenResponse.getAccessToken(),
                tokenResponse.getRefreshToken(),
                tokenResponse.getTokenType(),
                tokenResponse.getExpiresIn(),
                tokenResponse.getExpiresAt(),
                tokenResponse.getScope(),
                userEmail,
                null
            );
            
            // A successful response has a null validation result, so success is judged with
            // hasAccessToken(), not getTokenValidationResult().
            alerter.l7info("services.oauth.google.code.exchange.success");
            return tokenResponseWithEmail;
            
        } catch (IOException e) {
            alerter.error(Lang.get("services.oauth.google.code.exchange.failure"), e);
            // Network failures are turned into an error response, so callers still get an object.
            return new GoogleTokenResponse(handleConnectionException(e));
        } finally {
            // Always clear the code verifier from memory for security
            secureClearPKCE(authRequest != null ? authRequest.codeVerifier() : null);
        }
    }
    
    /**
     * Refreshes the access token using the refresh token.
     * 
     * @param refreshRequest Request containing the refresh token and client credentials
     * @return Response with new tokens
     */
    public GoogleTokenResponse refreshAccessToken(GoogleTokenRefreshRequest refreshRequest) {
        // Only the refresh token is checked here; clientId and clientSecret go out as given.
        try {
            // Validate required parameters
            validateTokenParameters(null, refreshRequest.refreshToken());

            // Build request parameters
            Map<String, String> params = new LinkedHashMap<>();
            params.put("client_id", refreshRequest.clientId());
            params.put("client_secret", refreshRequest.clientSecret());
            params.put("grant_type", "refresh_token");
            params.put("refresh_token", refreshRequest.refreshToken());

            // Send request to Google's token endpoint
            String response = sendPostRequest(GOOGLE_TOKEN_ENDPOINT, params);

            // Handle any errors
            TokenValidationResult error = checkTokenError(response);
            if (error != null) {
                // The full result, including message and details, goes to the error log.
                alerter.error("Google OAuth: Token refresh failed: " + error);
                return new GoogleTokenResponse(error);
            }

            // Parse the token response
            GoogleTokenResponse tokenResponse = parseGoogleTokenResponse(response);

            alerter.l7info("services.oauth.google.token.refresh.success");
            // The refresh response often has no refresh_token, so getRefreshToken() may be null;
            // the email is always null since userinfo is not fetched here.
            return tokenResponse;

        } catch (IOException e) {
            alerter.error(Lang.get("services.oauth.google.token.refresh.failure"), e);
            return new GoogleTokenResponse(handleConnectionException(e));
        }
    }
    
    /**
     * Check if the access token is still valid.
     * Uses Google's tokeninfo API endpoint to verify the token's validity.
     * 
     * @param accessToken The access token to validate
     * @return Token validation result with status and message
     */
    public TokenValidationResult checkValidateAccessToken(String accessToken) {
        // Null or empty tokens are rejected without a network call.
        if (accessToken == null || accessToken.isEmpty()) {
            alerter.l7warn("services.oauth.google.access_token.empty");
            return new TokenValidationResult(
                TokenValidationResult.ValidationStatus.INVALID_TOKEN,
                "Access token is null or empty"
            );
        }
        
        try {
            // Build the URL with the access token
            String endpoint = GOOGLE_TOKEN_INFO_ENDPOINT + "?access_token=" + accessToken;
            
            // Google's token info endpoint uses GET with the token in the URL
            String response = sendGetRequest(endpoint, null);
            
            // Check for errors in the response
            TokenValidationResult error = checkTokenError(response);
            if (error != null) {
                return error;
            }
            
            // Any response without an error counts as valid; scope and remaining lifetime from
            // tokeninfo are not checked.
            return new TokenValidationResult(
                TokenValidationResult.ValidationStatus.VALID,
                "Token is valid and active"
            );
            
        } catch (IOException e) {
            // Connection failures map to a result instead of being thrown.
            return handleConnectionException(e);
        }
    }
    
    /**
     * Parses the token response from Google.
     * 
     * @param responseBody Raw response body from the token endpoint
     * @return Parsed token response
     * @throws IOException If response parsing fails
     */
    private GoogleTokenResponse parseGoogleTokenResponse(String responseBody) throws IOException {
        // Parse the JSON response
        Map<String, Object> tokenData = objectMapper.readValue(responseBody, Map.class);

        // These casts throw ClassCastException on unexpected JSON types; callers catch only
        // IOException, so it propagates.
        String accessToken = (String) tokenData.get("access_token");
        String refreshToken = (String) tokenData.get("refresh_token");
        String tokenType = (String) tokenData.get("token_type");
        // Jackson reads an in-range JSON integer as Integer; a value too large for int arrives as
        // Long and this cast fails.
        Integer expiresIn = (Integer) tokenData.get("expires_in");
        String scope = (String) tokenData.get("scope");

        // Calculate expiration time
        Instant expiresAt = null;
        if (expiresIn != null) {
            // Expiry is counted from local parse time, so it lands slightly after the real one.
            // E.g. expires_in 3599 parsed at 12:00:00 gives 12:59:59.
            expiresAt = Instant.now().plusSeconds(expiresIn);
        }

        // The validation result is null, as on every successful parse.
        return new GoogleTokenResponse(
                accessToken,
                refreshToken,
                tokenType,
                expiresIn,
                expiresAt,
                scope,
                null
        );
    }
    
    /**
     * Fetches the user's email address using Google's userinfo endpoint.
     * 
     * @param accessToken Access token to authenticate the user
     * @return Email address or null if retrieval fails
     */
    private String fetchUserEmail(String accessToken) {
        try {
            // Prepare the authorization header
            Map<String, String> headers = new LinkedHashMap<>();
            // userinfo takes the token as a Bearer header, unlike tokeninfo, which takes it in the
            // URL.
            headers.put("Authorization", "Bearer " + accessToken);
            
            // Send the request to Google's userinfo endpoint
            String response = sendGetRequest(GOOGLE_USERINFO_ENDPOINT, headers);
            
            // Parse the response
            Map<String, Object> userInfo = objectMapper.readValue(response, Map.class);
            
            // Extract the email address
            String email = (String) userInfo.get("email");
            
            // A response without an email key gives null with a warning, and the exchange still
            // succeeds.
            if (email != null) {
                // The email address is written to the info log.
                alerter.l7info("services.oauth.google.userinfo.email.retrieved", email);
                return email;
            } else {
                alerter.l7warn("services.oauth.google.userinfo.email.missing");
                return null;
            }
            
        } catch (Exception e) {
            // Any failure here, including a parse error or a null token, ends in null.
            alerter.l7warn("services.oauth.google.userinfo.fetch.failure", e);
            // A missing email does not fail the token exchange
            return null;
        }
    }
}
