package com.company.product.services.oauth.core;

import com.company.product.services.oauth.core.dto.TokenValidationResult;
import com.company.product.services.oauth.util.PKCEUtils;
import com.company.product.services.settings.UserdataSettingsService;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.version.VersionService;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

/**
 * What the OAuth 2.0 sign-in services (Google, Microsoft 365) share: HTTPS requests to the
 * provider (form-encoded POST, GET with headers; the body is returned whatever the status, since
 * providers report errors as JSON bodies), the mapping of provider errors to a
 * {@link TokenValidationResult}, state tokens that carry their creation time, and the PKCE checks.
 */
public abstract class BaseOAuthService {

    /** How long a started sign-in may take before its state is refused. */
    protected static final long MAX_STATE_AGE_MILLIS = 10 * 60 * 1000L;

    private static final Duration CONNECT_TIMEOUT = Duration.ofSeconds(15);
    private static final Duration REQUEST_TIMEOUT = Duration.ofSeconds(60);

    @Autowired
    @Qualifier("AlerterMain")
    protected Alerter alerter;

    protected final ObjectMapper objectMapper = new ObjectMapper();

    /**
     * Installation setting (userdata/settings.properties): the base address ("http://host:port") of
     * a sign-in server that stands in for the providers' token and user-info servers on a test
     * installation. Outside production mode the provider's requests go there (same path and query);
     * in production mode it is ignored.
     */
    public static final String PROVIDER_URL_SETTING = "oauth.provider.url";

    @Autowired
    private UserdataSettingsService userdataSettingsService;

    private final HttpClient httpClient = HttpClient.newBuilder()
            .connectTimeout(CONNECT_TIMEOUT)
            .followRedirects(HttpClient.Redirect.NORMAL)
            .build();

    /**
     * A state token for the provider: "prefix_" followed by random bytes and the creation time.
     */
    protected String generateSecureState(String providerPrefix) {
        return providerPrefix + "_" + PKCEUtils.generateSecureState();
    }

    /**
     * Checks the PKCE code verifier and that the state is not older than {@link #MAX_STATE_AGE_MILLIS}.
     *
     * @throws IllegalArgumentException when the verifier is invalid
     * @throws IllegalStateException when the sign-in took too long
     */
    protected void validatePKCEAndAge(String codeVerifier, String state) {
        if (!PKCEUtils.isValidCodeVerifier(codeVerifier)) {
            throw new IllegalArgumentException("invalid PKCE code verifier");
        }
        if (state == null || state.isEmpty()) {
            throw new IllegalArgumentException("missing OAuth state");
        }
        long age = System.currentTimeMillis() - PKCEUtils.extractTimestampFromState(state);
        if (age > MAX_STATE_AGE_MILLIS) {
            throw new IllegalStateException("the OAuth sign-in has expired, please start it again");
        }
    }

    /**
     * Checks the tokens a request needs: the access token when one is given (non-null), and the
     * refresh token always.
     *
     * @throws IllegalArgumentException when a needed token is empty
     */
    protected void validateTokenParameters(String accessToken, String refreshToken) {
        if (accessToken != null && accessToken.isBlank()) {
            throw new IllegalArgumentException("access token is empty");
        }
        if (refreshToken == null || refreshToken.isBlank()) {
            throw new IllegalArgumentException("refresh token is empty");
        }
    }

    /**
     * Wipes a copy of the code verifier once the exchange is over.
     */
    protected void secureClearPKCE(String codeVerifier) {
        if (codeVerifier != null) {
            PKCEUtils.secureClear(new StringBuilder(codeVerifier), null);
        }
    }

    protected String buildQueryString(Map<String, String> params) {
        return params.entrySet().stream()
                .filter(e -> e.getValue() != null)
                .map(e -> encode(e.getKey()) + "=" + encode(e.getValue()))
                .collect(Collectors.joining("&"));
    }

    /**
     * POSTs the parameters form-encoded and returns the response body.
     */
    protected String sendPostRequest(String url, Map<String, String> params) throws IOException {
        HttpRequest request = HttpRequest.newBuilder(resolve(url))
                .timeout(REQUEST_TIMEOUT)
                .header("Content-Type", "application/x-www-form-urlencoded")
                .header("Accept", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(buildQueryString(params), StandardCharsets.UTF_8))
                .build();
        return send(request);
    }

    /**
     * GETs the address with the given headers (may be null) and returns the response body.
     */
    protected String sendGetRequest(String url, Map<String, String> headers) throws IOException {
        HttpRequest.Builder builder = HttpRequest.newBuilder(resolve(url)).timeout(REQUEST_TIMEOUT).GET();
        if (headers != null) {
            headers.forEach(builder::header);
        }
        return send(builder.build());
    }

    /**
     * The provider address, or the same path and query on the stand-in of {@link #PROVIDER_URL_SETTING}.
     */
    private URI resolve(String url) {
        URI uri = URI.create(url);
        String base = VersionService.isProductionMode() ? null : userdataSettingsService.getValue(PROVIDER_URL_SETTING);
        if (StringUtils.isBlank(base)) {
            return uri;
        }
        URI standIn = URI.create(base.trim());
        return URI.create(standIn.getScheme() + "://" + standIn.getRawAuthority() + uri.getRawPath()
                + (uri.getRawQuery() == null ? "" : "?" + uri.getRawQuery()));
    }

    private String send(HttpRequest request) throws IOException {
        try {
            HttpResponse<String> response = httpClient.send(request, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
            String body = response.body();
            if ((body == null || body.isBlank()) && response.statusCode() >= 400) {
                return "{\"error\":\"http_" + response.statusCode() + "\"}";
            }
            return body;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException("interrupted while calling " + request.uri().getHost(), e);
        }
    }

    /**
     * The provider error a JSON response reports, or null when it reports none (or is not JSON).
     */
    @SuppressWarnings("unchecked")
    protected TokenValidationResult checkTokenError(String response) {
        if (response == null || response.isBlank()) {
            return new TokenValidationResult(TokenValidationResult.ValidationStatus.UNKNOWN_ERROR, "empty response");
        }
        Map<String, Object> data;
        try {
            data = objectMapper.readValue(response, Map.class);
        } catch (IOException e) {
            return null;
        }
        Object error = data.get("error");
        if (error == null) {
            return null;
        }
        String code;
        String description;
        if (error instanceof Map<?, ?> m) {
            // Graph style: {"error": {"code": ..., "message": ...}}
            code = String.valueOf(m.get("code"));
            description = m.get("message") == null ? null : String.valueOf(m.get("message"));
        } else {
            code = String.valueOf(error);
            description = data.get("error_description") == null ? null : String.valueOf(data.get("error_description"));
        }
        String lower = code.toLowerCase();
        TokenValidationResult.ValidationStatus status;
        if (lower.contains("client") || lower.equals("unauthorized_client")) {
            status = TokenValidationResult.ValidationStatus.INVALID_CLIENT;
        } else if (lower.contains("grant") || lower.contains("token") || lower.contains("authentication")
                || lower.equals("http_401")) {
            status = TokenValidationResult.ValidationStatus.INVALID_TOKEN;
        } else {
            status = TokenValidationResult.ValidationStatus.UNKNOWN_ERROR;
        }
        return new TokenValidationResult(status, code, description);
    }

    /**
     * A connection failure as a validation result.
     */
    protected TokenValidationResult handleConnectionException(IOException e) {
        alerter.error(e);
        return new TokenValidationResult(TokenValidationResult.ValidationStatus.CONNECTION_ERROR,
                "cannot reach the sign-in service", e.getMessage());
    }

    private static String encode(String value) {
        return URLEncoder.encode(value, StandardCharsets.UTF_8);
    }
}
