package com.company.product.services.oauth.core.microsoft;

import com.company.product.dto.Pair;
import com.company.product.hypervisors.office365.util.Office365Utils;
import com.company.product.libs.office365.services.graph.model.CertificateInfo;
import com.company.product.services.authentication.runas.closures.RunAsClosure;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.i18n.Lang;
import com.company.product.services.oauth.core.BaseOAuthService;
import com.company.product.services.oauth.core.dto.Microsoft365AuthorizationRequest;
import com.company.product.services.oauth.core.dto.Microsoft365OAuthConfig;
import com.company.product.services.oauth.core.dto.Microsoft365TokenRefreshRequest;
import com.company.product.services.oauth.core.dto.Microsoft365TokenResponse;
import com.company.product.services.oauth.core.dto.TokenValidationResult;
import com.company.product.services.oauth.util.PKCEUtils;
import com.company.product.utils.certificate.CertificateUtils;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.time.Instant;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class Microsoft365OAuthService extends BaseOAuthService {
    
    private static final String MICROSOFT_AUTHORIZATION_ENDPOINT = "https://login.microsoftonline.com/{tenant}/oauth2/v2.0/authorize";
    private static final String MICROSOFT_TOKEN_ENDPOINT = "https://login.microsoftonline.com/{tenant}/oauth2/v2.0/token";
    /**
     * $select limits the profile response to the two fields fetchUserEmail reads.
     */
    private static final String MICROSOFT_USERINFO_ENDPOINT = "https://graph.microsoft.com/v1.0/me?$select=mail,userPrincipalName";
    private static final String PROVIDER_PREFIX = "microsoft365";
    
    // Required scopes for Microsoft 365 OAuth
    private static final String REQUIRED_SCOPES = "offline_access openid profile email User.Read User.ReadBasic.All Mail.Send https://outlook.office.com/SMTP.Send";
    
    /**
     * Used only for the certificate lookup in generateJWTAssertion.
     */
    @Autowired
    private GenericResolver gr;

    
    /**
     * Generate authorization URL with PKCE parameters for Microsoft 365 OAuth
     * 
     * @param config OAuth configuration containing client credentials and redirect URI
     * @return Microsoft365AuthorizationRequest containing authorization URL and PKCE verifier
     * @throws Microsoft365OAuthServiceException if authorization URL generation fails
     */
    public Microsoft365AuthorizationRequest generateAuthorizationRequest(Microsoft365OAuthConfig config) throws Microsoft365OAuthServiceException {
       
        // Any failure while building the request, including a null config, is logged and rethrown
        // as Microsoft365OAuthServiceException.
        try {
            // Generate PKCE parameters
            PKCEUtils.PKCEParameters pkceParams = PKCEUtils.generatePKCEParameters(true);
            
            // Generate secure state using BaseOAuthService
            String state = generateSecureState(PROVIDER_PREFIX);
            
            // Build authorization URL
            String authUrl = MICROSOFT_AUTHORIZATION_ENDPOINT.replace("{tenant}", config.getTenantId());
            
            // LinkedHashMap keeps insertion order, so the query string is built in the same order
            // every time.
            Map<String, String> params = new LinkedHashMap<>();
            params.put("client_id", config.getClientId());
            params.put("response_type", "code");
            params.put("redirect_uri", config.getRedirectUri());
            params.put("scope", REQUIRED_SCOPES);
            params.put("state", state);
            // The matching code verifier goes back to the caller in the returned request. It must
            // be presented at code exchange.
            params.put("code_challenge", pkceParams.codeChallenge());
            params.put("code_challenge_method", pkceParams.codeChallengeMethod());
            params.put("prompt", "select_account"); // force user to pick an account
                     
            String fullAuthUrl = authUrl + "?" + buildQueryString(params);

            alerter.l7info("services.oauth.microsoft.auth_url.generated.success", config.getTenantId());
                        
            // The caller keeps this object. exchangeAuthorizationCode reads the verifier, state,
            // client id and tenant id from it, not from config.
            return new Microsoft365AuthorizationRequest(
                fullAuthUrl,
                pkceParams.codeVerifier(),
                state,
                config.getClientId(),
                config.getTenantId()
            );
            
        } catch (Exception e) {
            alerter.error(Lang.get("services.oauth.microsoft.auth_url.generated.failure"), e);
            throw new Microsoft365OAuthServiceException(Lang.get("services.oauth.microsoft.auth_url.generated.failure"), e);
        }
    }
        
    /**
     * Exchange authorization code for tokens using PKCE flow
     * Uses either a client certificate or a client secret for authentication
     * 
     * @param authorizationCode Authorization code received from Microsoft
     * @param authRequest Authorization request containing PKCE verifier and parameters
     * @param config OAuth configuration containing client credentials
     * @return Microsoft365TokenResponse containing access and refresh tokens
     * @throws Microsoft365OAuthServiceException if token exchange fails
     */
    public Microsoft365TokenResponse exchangeAuthorizationCode(String authorizationCode, 
                                                             Microsoft365AuthorizationRequest authRequest,
                                                             Microsoft365OAuthConfig config) throws Microsoft365OAuthServiceException {
       
        // Only IOException is turned into an error response here. IllegalArgumentException and
        // Microsoft365OAuthServiceException reach the caller.
        try {
            // Validate PKCE and authorization request age before processing
             validatePKCEAndAge(authRequest.codeVerifier(), authRequest.state());

            // Validate that we have either client secret or certificate
            // Note: When certificate exists, clientSecret may be null (which is correct)

            if ((config.getClientSecret() == null || config.getClientSecret().trim().isEmpty()) && 
                !config.hasCertificate()) {
                // Reached when the secret is null, empty or whitespace-only and there is no
                // certificate.
                throw new IllegalArgumentException(
                    "Either client secret or client certificate is required for Microsoft 365 OAuth token exchange");
            }
            
            // Tenant and client id come from the authorization request, so the exchange targets
            // the same tenant and app that issued the code.
            String tokenUrl = MICROSOFT_TOKEN_ENDPOINT.replace("{tenant}", authRequest.tenantId());
            
            Map<String, String> params = new LinkedHashMap<>();
            params.put("client_id", authRequest.clientId());
            params.put("grant_type", "authorization_code");
            params.put("code", authorizationCode);
            // OAuth requires this to equal the redirect_uri sent when the authorization URL was
            // built.
            params.put("redirect_uri", config.getRedirectUri());
            // Must be the verifier whose challenge was sent in the authorization URL.
            params.put("code_verifier", authRequest.codeVerifier());
            
            // Choose authentication method based on what's configured
            if (config.hasCertificate()) {
                // Certificate-based authentication
                params.put("client_assertion_type", "urn:ietf:params:oauth:client-assertion-type:jwt-bearer");
                
                // Generate JWT assertion using certificate
                try {
                    // When both a certificate and a secret are configured, the certificate wins
                    // and the secret is never sent.
                    String jwtAssertion = generateJWTAssertion(authRequest.clientId(), tokenUrl, config.getClientCertificate());
                    params.put("client_assertion", jwtAssertion);
                    
                    alerter.info("Microsoft 365 OAuth: Using certificate-based authentication for token exchange");
                } catch (Exception e) {
                    alerter.error("Microsoft 365 OAuth: Failed to generate JWT assertion for certificate authentication", e);
                    throw new Microsoft365OAuthServiceException("Failed to generate JWT assertion for certificate authentication", e);
                }
            } else {
                // Client secret-based authentication (fallback)
                params.put("client_secret", config.getClientSecret());

                alerter.info("Microsoft 365 OAuth: Using client secret-based authentication for token exchange");
            }
            
            String response = sendPostRequest(tokenUrl, params);

            // Universal token error checking
            TokenValidationResult error = checkTokenError(response);
            if (error != null) {
                // A token endpoint error comes back as a response carrying the result. No
                // exception is thrown, and no email lookup is made.
                return new Microsoft365TokenResponse(error);
            }
            
            Microsoft365TokenResponse tokenResponse = parseMicrosoftTokenResponse(response);

            // fetchUserEmail returns null rather than throwing, so a failed profile lookup still
            // gives a successful exchange, just without the email.
            String userEmail = fetchUserEmail(tokenResponse.getAccessToken());
            
            // Create new response with email
            Microsoft365TokenResponse finalTokenResponse = new Microsoft365TokenResponse(
                tokenResponse.getAccessToken(),
                tokenResponse.getRefreshToken(),
                tokenResponse.getTokenType(),
                tokenResponse.getExpiresIn(),
                tokenResponse.getExpiresAt(),
                tokenResponse.getScope(),
                userEmail,
                null
            );
            
            alerter.l7info("services.oauth.microsoft.code.exchange.success");
            
            return finalTokenResponse;

        } catch (IOException e) {
            alerter.error(Lang.get("services.oauth.microsoft.code.exchange.failure"), e);
            // A connection failure becomes an error response instead of an exception.
            return new Microsoft365TokenResponse(handleConnectionException(e)); 
        } finally {
            // Clear PKCE data from memory for security
            secureClearPKCE(authRequest != null ? authRequest.codeVerifier() : null); 
        }
        
    }
    
    /**
     * Refresh access token using refresh token
     * Uses either a client certificate or a client secret for authentication
     * 
     * @param refreshRequest Microsoft 365 token refresh request containing all parameters
     * @return Microsoft365TokenResponse containing new access token and optionally new refresh token
     * @throws Microsoft365OAuthServiceException if token refresh fails
     */
    public Microsoft365TokenResponse refreshAccessToken(Microsoft365TokenRefreshRequest refreshRequest) throws Microsoft365OAuthServiceException {
        
        try {
            validateTokenParameters(null, refreshRequest.getRefreshToken());
            
            String tokenUrl = MICROSOFT_TOKEN_ENDPOINT.replace("{tenant}", refreshRequest.getTenantId());
            
            Map<String, String> params = new LinkedHashMap<>();
            params.put("client_id", refreshRequest.getClientId());
            params.put("grant_type", "refresh_token");
            params.put("refresh_token", refreshRequest.getRefreshToken());
            
            // This follows the request's flag, not whether a certificate value is present. The
            // exchange path decides by hasCertificate.
            if (refreshRequest.isUseCertificate()) {
                alerter.info("Microsoft 365 OAuth: Using certificate-based authentication for token refresh");
                
                params.put("client_assertion_type", "urn:ietf:params:oauth:client-assertion-type:jwt-bearer");
                
                try {
                    String jwtAssertion = generateJWTAssertion(refreshRequest.getClientId(), tokenUrl, refreshRequest.getClientCertificate());
                    params.put("client_assertion", jwtAssertion);
                    
                    alerter.info("Microsoft 365 OAuth: Successfully generated JWT assertion for certificate-based refresh");
                } catch (Exception e) {
                    alerter.error("Microsoft 365 OAuth: Failed to generate JWT assertion for certificate refresh", e);
                    throw new Microsoft365OAuthServiceException("Failed to generate JWT assertion for certificate refresh", e);
                }
            } else {
                // Unlike the exchange path, the secret is not checked for blank here.
                params.put("client_secret", refreshRequest.getClientSecret());
                alerter.info("Microsoft 365 OAuth: Using client secret-based authentication for token refresh");
            }
            
            // The full scope set is requested on every refresh.
            params.put("scope", REQUIRED_SCOPES);
            
            String response = sendPostRequest(tokenUrl, params);

            // Universal token error checking
            TokenValidationResult err = checkTokenError(response);
            if (err != null) {
                return new Microsoft365TokenResponse(err);
            }
            
            Microsoft365TokenResponse tokenResponse = parseMicrosoftTokenResponse(response);
            
            alerter.l7info("services.oauth.microsoft.token.refresh.success");
                        
                // Success and token endpoint errors both return a response. Callers tell them
                // apart by whether the access token is null.
                return tokenResponse;

        } catch (IOException e) {
            alerter.error(Lang.get("services.oauth.microsoft.token.refresh.failure"), e);
            // Same as in the exchange, connection failures are returned, not thrown.
            return new Microsoft365TokenResponse(handleConnectionException(e));
        }
    }
    
    /**
     * Get valid tokens - either existing ones or refresh if needed
     * Uses either a client certificate or a client secret for authentication
     * 
     * @param clientId OAuth client ID
     * @param clientSecret OAuth client secret (optional if using certificate)
     * @param clientCertificate Certificate ID for certificate-based authentication (optional)
     * @param tenantId Azure AD tenant ID
     * @param currentAccessToken Current access token (may be null)
     * @param refreshToken Refresh token for getting new access token
     * @param useCertificate Whether to use certificate-based authentication
     * @return Valid Microsoft365TokenResponse or null if authentication fails
     */
    public Microsoft365TokenResponse getValidTokens(String clientId, String clientSecret, String clientCertificate, String tenantId,
                                                   String currentAccessToken, String refreshToken, boolean useCertificate) {
        // Parameter problems and thrown exceptions give null. Token endpoint and connection errors
        // give a response carrying a TokenValidationResult.
        try {
            // Validate required parameters based on authentication method
            if (clientId == null || tenantId == null) {
                alerter.warn("Microsoft 365 OAuth: Missing required parameters (clientId or tenantId)");
                return null;
            }
            
            // Validate that we have either client secret or certificate
            if (useCertificate) {
                // Certificate mode needs only the certificate id. The secret is not checked.
                if (clientCertificate == null || clientCertificate.trim().isEmpty()) {
                    alerter.warn("Microsoft 365 OAuth: Certificate ID is required for certificate-based authentication");
                    return null;
                }
            } else {
                if (clientSecret == null || clientSecret.trim().isEmpty()) {
                    alerter.warn("Microsoft 365 OAuth: Client secret is required for client secret-based authentication");
                    return null;
                }
            }

            // A null or empty token comes back INVALID_TOKEN without a Graph call. Any status
            // other than VALID, including connection errors, leads to a refresh.
            TokenValidationResult tokenValidationResult = checkValidateAccessToken(currentAccessToken);

            if (tokenValidationResult.getStatus() == TokenValidationResult.ValidationStatus.VALID){
                // Only the access token and the validation result are set. Refresh token, type,
                // expiry, scope and email are null.
                return new Microsoft365TokenResponse(currentAccessToken, null, null, null, null, null, null, tokenValidationResult);
            }
            
            // Current token is invalid or expiring soon, refresh it
            alerter.info("Microsoft 365 OAuth: Access token expiring, refreshing proactively");
            
            // Create refresh request
            Microsoft365TokenRefreshRequest refreshRequest;
            // The five-argument constructor with true selects certificate mode. The four-argument
            // one carries the client secret.
            if (useCertificate) {
                refreshRequest = new Microsoft365TokenRefreshRequest(clientId, tenantId, clientCertificate, refreshToken, true);
            } else {
                refreshRequest = new Microsoft365TokenRefreshRequest(clientId, tenantId, clientSecret, refreshToken);
            }
            
            Microsoft365TokenResponse refreshedTokens = refreshAccessToken(refreshRequest);
            
            if (refreshedTokens != null && refreshedTokens.getAccessToken() != null) {
                alerter.info("Microsoft 365 OAuth: Successfully refreshed access token");
                return refreshedTokens;
            } else {
                // refreshAccessToken never returns null in the code shown. The null check guards
                // only the log message.
                TokenValidationResult error = refreshedTokens != null ? refreshedTokens.getTokenValidationResult() : null;
                alerter.error("Microsoft 365 OAuth: Token refresh failed" + (error != null ? ": " + error : ""));

                // The failed response is returned, not null, so callers can read its validation
                // result.
                return refreshedTokens;
            }
            
        } catch (IllegalArgumentException e) {
            // IllegalArgumentException from parameter validation during the refresh ends here as
            // null.
            alerter.warn("Microsoft 365 OAuth: Invalid parameters - " + e.getMessage());
            return null;
        } catch (Microsoft365OAuthServiceException e) {
            // Check if this is an invalid_grant error (expired refresh token)
            String errorMsg = e.getMessage();
            // Only a message containing invalid_grant is logged as a warning. Any other service
            // failure is logged as an error.
            if (errorMsg != null && errorMsg.contains("invalid_grant")) {
                alerter.l7warn("services.oauth.microsoft.refresh.token.invalid");
            } else {
                alerter.error(Lang.get("services.oauth.microsoft.token.get.failure"), e);
            }
            return null; // Authentication failed - reauthentication required
        } catch (Exception e) {
            alerter.error(Lang.get("services.oauth.microsoft.token.get.unexpected"), e);
            return null; // Authentication failed - reauthentication required
        }
    }

    
    /**
     * Check if access token is valid by calling Microsoft Graph API
     * 
     * @param accessToken Access token to validate
     * @return TokenValidationResult with validation status and details
     */
    public TokenValidationResult checkValidateAccessToken(String accessToken) {
        // Only null or zero-length is caught here. A whitespace-only token still goes to Graph.
        if (accessToken == null || accessToken.isEmpty()) {
            alerter.l7warn("services.oauth.microsoft.access_token.empty");
            return new TokenValidationResult(
                TokenValidationResult.ValidationStatus.INVALID_TOKEN,
                "Access token is null or empty"
            );
        }
        
        try {
            // Use simple /me endpoint for validation
            String testUrl = "https://graph.microsoft.com/v1.0/me";
            
            Map<String, String> headers = new LinkedHashMap<>();
            headers.put("Authorization", "Bearer " + accessToken);
            headers.put("Accept", "application/json");
            
            String response = sendGetRequest(testUrl, headers);
            
            // Parse response to check for errors
            @SuppressWarnings("unchecked")
            Map<String, Object> responseData = objectMapper.readValue(response, Map.class);
            
            // If we have any response without 'error' property, token is valid
            if (!responseData.containsKey("error")) {
                // Any JSON body without an error property counts as valid. The body's content is
                // not inspected.
                return new TokenValidationResult(
                    TokenValidationResult.ValidationStatus.VALID,
                    "Token is valid and active"
                );
            } else {
                // Extract error details
                @SuppressWarnings("unchecked")
                Map<String, Object> error = (Map<String, Object>) responseData.get("error");
                String code = (String) error.get("code");
                String message = (String) error.get("message");
                
                // Map specific Microsoft Graph error codes
                return switch (code) {
                    // Lack of permission still counts as VALID, so getValidTokens reuses the token
                    // instead of refreshing.
                    case "Authorization_RequestDenied" ->
                        // Access denied - token itself is still valid
                        new TokenValidationResult(
                            TokenValidationResult.ValidationStatus.VALID,
                            "Valid token but insufficient privileges",
                            message
                        );
                    case "InvalidAuthenticationToken" ->
                        new TokenValidationResult(
                            TokenValidationResult.ValidationStatus.INVALID_TOKEN,
                            "Invalid or expired token",
                            message
                        );
                    // Unrecognised codes give UNKNOWN_ERROR, which getValidTokens treats as a
                    // reason to refresh.
                    default ->
                        new TokenValidationResult(
                            TokenValidationResult.ValidationStatus.UNKNOWN_ERROR,
                            "Unknown token error",
                            message
                        );
                };
            }
            
        } catch (IOException e) {
            // Connection failures come back as a result, not an exception.
            return handleConnectionException(e);
        }
    }
    
    /**
     * Fetch user email from Microsoft Graph API
     * 
     * @param accessToken Access token to authenticate the request
     * @return User email address or null if fetching fails
     */
    private String fetchUserEmail(String accessToken) {
        if (accessToken == null || accessToken.trim().isEmpty()) {
            alerter.l7warn("services.oauth.microsoft.email.fetch.token_empty");
            return null;
        }
        
        try {
            Map<String, String> headers = new LinkedHashMap<>();
            headers.put("Authorization", "Bearer " + accessToken);
            headers.put("Accept", "application/json");
            
            alerter.l7info("services.oauth.microsoft.email.fetch.attempt");
            
            String response = sendGetRequest(MICROSOFT_USERINFO_ENDPOINT, headers);
            
            // Parse user info response to extract email
            @SuppressWarnings("unchecked")
            Map<String, Object> userInfo = objectMapper.readValue(response, Map.class);
            
            // Try different email fields that Microsoft Graph API might return
            String email = (String) userInfo.get("mail");
            // mail can be absent or blank. userPrincipalName is the fallback.
            if (email == null || email.trim().isEmpty()) {
                email = (String) userInfo.get("userPrincipalName");
                if (email != null && !email.trim().isEmpty()) {
                    alerter.l7info("services.oauth.microsoft.email.fetch.success_upn", email);
                }
            } else {
                alerter.l7info("services.oauth.microsoft.email.fetch.success", email);
            }
            
            // The value is returned even when blank. The warning is the only signal.
            if (email == null || email.trim().isEmpty()) {
                alerter.l7warn("services.oauth.microsoft.email.fetch.empty");
            }
            
            return email;
            
        } catch (Exception e) {
            alerter.warn("services.oauth.microsoft.email.fetch.failure", e);
            return null;
        }
    }
    
    /**
     * Parse Microsoft 365 token response JSON into Microsoft365TokenResponse object
     * 
     * @param json JSON response from Microsoft token endpoint
     * @return Microsoft365TokenResponse object
     * @throws IOException if JSON parsing fails
     */
    private Microsoft365TokenResponse parseMicrosoftTokenResponse(String json) throws IOException {
        // The exchange path adds the email by building a new response afterwards, so this overload
        // always passes null.
        return parseMicrosoftTokenResponse(json, null);
    }
    
    /**
     * Parse Microsoft 365 token response JSON into Microsoft365TokenResponse object
     * 
     * @param json JSON response from Microsoft token endpoint
     * @param userEmail User email to set in the response
     * @return Microsoft365TokenResponse object
     * @throws IOException if JSON parsing fails
     */
    private Microsoft365TokenResponse parseMicrosoftTokenResponse(String json, String userEmail) throws IOException {
        @SuppressWarnings("unchecked")
        Map<String, Object> tokenData = objectMapper.readValue(json, Map.class);
        
        // A missing field becomes null. Nothing here rejects a response without an access token.
        String accessToken = (String) tokenData.get("access_token");
        String refreshToken = (String) tokenData.get("refresh_token");
        String tokenType = (String) tokenData.get("token_type");
        Integer expiresIn = (Integer) tokenData.get("expires_in");
        String scope = (String) tokenData.get("scope");
        
        Instant expiresAt = null;
        if (expiresIn != null) {
            // Expiry is computed from the local clock at parse time. For example, expires_in 3599
            // gives now plus 3599 seconds.
            expiresAt = Instant.now().plusSeconds(expiresIn);
        }
        
        // A successful parse carries no TokenValidationResult.
        return new Microsoft365TokenResponse(
            accessToken,
            refreshToken,
            tokenType,
            expiresIn,
            expiresAt,
            scope,
            userEmail,
            null // No TokenValidationResult for successful responses
        );
    }
    
    /**
     * Generate JWT assertion for certificate-based authentication
     * 
     * @param clientId OAuth client ID
     * @param audience JWT audience (token endpoint URL)
     * @param certificateVid Certificate ID
     * @return JWT assertion string
     * @throws Exception if JWT generation fails
     */
    private String generateJWTAssertion(String clientId, String audience, String certificateVid) throws Exception {


        // The certificate lookup runs through runAsMasterSystem, and its result is cast to
        // CertificateInfo.
        CertificateInfo certificateInfo = (CertificateInfo) new RunAsClosure(){
            @Override
            public <T> T execute() throws Exception {
                return (T) Office365Utils.getCertificateInfo(gr, certificateVid);
            }
        }.runAsMasterSystem();

        // An unknown certificate id fails here, before any key material is read.
        if (certificateInfo == null) {
            throw new Microsoft365OAuthServiceException("Certificate not found for ID: " + certificateVid);
        }
        
        Pair<PrivateKey, X509Certificate> certificatePair = CertificateUtils.getCertificateInfo(certificateInfo.getCertificateData(), certificateInfo.getPassword());
        PrivateKey privateKey = certificatePair.getOne();
        X509Certificate certificate = certificatePair.getTwo();
        
        // The JWT needs both parts. The certificate feeds the x5t header and the private key
        // signs.
        if (certificate == null || privateKey == null) {
            throw new Microsoft365OAuthServiceException("Invalid certificate or private key for ID: " + certificateVid);
        }
        
        // Generate JWT header
        String header = generateJWTHeader(certificate);
        
        // Generate JWT payload
        String payload = generateJWTPayload(clientId, audience);
        
        // Combine header and payload
        String unsignedJWT = header + "." + payload;
        
        // Sign the JWT
        String signature = signJWT(unsignedJWT, privateKey);
        
        // Gives header.payload.signature, each part base64url without padding, as JWT requires.
        return unsignedJWT + "." + signature;
    }
    
    /**
     * Generate JWT header for certificate authentication
     */
    private String generateJWTHeader(X509Certificate certificate) throws Exception {
        // Get the certificate's SHA-1 thumbprint
        byte[] certificateBytes = certificate.getEncoded();
        // x5t is the SHA-1 hash of the DER-encoded certificate. Microsoft uses it to pick the
        // registered certificate to verify against. 20 bytes encode to 27 characters.
        MessageDigest md = MessageDigest.getInstance("SHA-1");
        byte[] thumbprint = md.digest(certificateBytes);
        String thumbprintBase64 = Base64.getUrlEncoder().withoutPadding().encodeToString(thumbprint);
        
        // RS256 here must stay in step with SHA256withRSA in signJWT.
        String header = "{\"alg\":\"RS256\",\"typ\":\"JWT\",\"x5t\":\"" + thumbprintBase64 + "\"}";
        return Base64.getUrlEncoder().withoutPadding().encodeToString(header.getBytes(StandardCharsets.UTF_8));
    }
    
    /**
     * Generate JWT payload for certificate authentication
     */
    private String generateJWTPayload(String clientId, String audience) throws Exception {
        long now = Instant.now().getEpochSecond();
        // The assertion is short-lived. For example, now 1700000000 gives exp 1700000600.
        long exp = now + 600; // 10 minutes expiration
        // A fresh UUID per assertion keeps each jti unique.
        String jti = UUID.randomUUID().toString();
        
        // Build JWT payload according to Microsoft requirements
        String payload = "{" +
                "\"aud\":\"" + audience + "\"," +
                "\"iss\":\"" + clientId + "\"," +
                "\"sub\":\"" + clientId + "\"," +
                "\"jti\":\"" + jti + "\"," +
                "\"nbf\":" + now + "," +
                "\"exp\":" + exp +
                "}";
        
        return Base64.getUrlEncoder().withoutPadding().encodeToString(payload.getBytes(StandardCharsets.UTF_8));
    }
    
    /**
     * Sign JWT with private key
     */
    private String signJWT(String unsignedJWT, PrivateKey privateKey) throws Exception {
        // This matches RS256 in the header. A 2048-bit key gives a 256-byte signature, which is
        // 342 base64url characters.
        Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initSign(privateKey);
        signature.update(unsignedJWT.getBytes(StandardCharsets.UTF_8));
        byte[] signatureBytes = signature.sign();
        return Base64.getUrlEncoder().withoutPadding().encodeToString(signatureBytes);
    }
}
