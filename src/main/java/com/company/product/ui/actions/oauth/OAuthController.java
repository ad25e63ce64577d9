/*
 * Handles the browser's return from an OAuth provider at /authorize and turns it into a small HTML
 * page that hands a JSON result to the window that opened it. The provider is chosen from the
 * state prefix, and its strategy bean is fetched from the Spring context. The strategy's calls run
 * in a fixed order: validateRequest, retrieveOAuthConfig, exchangeAuthorizationCode, then
 * clearOAuthSession, and each runs only if the one before it succeeded. Every outcome, success or
 * failure, leaves through sendResponse as a map with a success flag, and any exception in the
 * chain becomes a "server_error" result.
 */
package com.company.product.ui.actions.oauth;

import com.company.product.services.i18n.Lang;
import com.company.product.services.util.logging.Alerter;
import com.company.product.ui.actions.oauth.dto.OAuthCallbackRequest;
import com.company.product.ui.actions.oauth.dto.OAuthTokenResponse;
import com.company.product.ui.actions.oauth.strategy.BaseOAuthProviderStrategy;
import com.company.product.ui.actions.oauth.strategy.impl.GoogleOAuthProviderStrategy;
import com.company.product.ui.actions.oauth.strategy.impl.Microsoft365OAuthProviderStrategy;
import com.fasterxml.jackson.databind.ObjectMapper;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;

@Controller
@RequestMapping("/authorize")
public class OAuthController {

  /**
   * Used on each callback to look up a provider strategy by bean name and type.
   */
  @Autowired
  @Qualifier("webApplicationContext")
  private ApplicationContext applicationContext;

  @Autowired
  @Qualifier("AlerterMain")
  private Alerter<?> alerter;

  /**
   * These values double as the state prefixes (with "_" appended) and as switch labels, so they
   * must stay compile-time constants.
   */
  private static final String PROVIDER_GOOGLE = "google";
  private static final String PROVIDER_MICROSOFT365 = "microsoft365";

  /**
   * A single mapper is shared across requests; it is only used to serialize plain maps, which
   * Jackson supports concurrently.
   */
  private final ObjectMapper objectMapper = new ObjectMapper();

  /**
   * Handle OAuth2 provider callback responses for both Google and Microsoft 365
   * 
   * @param request  HTTP request from browser after provider authorization
   * @param response HTTP response to send to browser
   */
  @GetMapping
  public void handleOAuthCallback(HttpServletRequest request, HttpServletResponse response) throws IOException {
    response.setContentType("text/html; charset=UTF-8");
    response.setHeader("Cache-Control", "no-cache, no-store, must-revalidate");
    response.setHeader("Pragma", "no-cache");
    response.setHeader("Expires", "0");

    var queryString = request.getQueryString();
    var state = request.getParameter("state");
    var code = request.getParameter("code");
    var error = request.getParameter("error");
    
    // The query string and the authorization code are credentials and are not written to the log
    alerter.l7info("oauth.callback.received", new Object[]{ queryString != null ? "[redacted]" : null, state,
        code != null ? "[redacted]" : null, error });

    try {
      // Returns null when state is absent or carries no known prefix; for example, "google_x1"
      // gives "google".
      var provider = determineProvider(request);

      if (provider == null) {
        alerter.l7warn("oauth.callback.provider.not.determined", new Object[]{});
        sendErrorResponse(response, "invalid_provider", Lang.get("oauth.error.provider.not.determined"));
        return;
      }

      alerter.l7info("oauth.callback.processing provider=" + provider, new Object[]{});

      // Null here means either no matching case or a failed bean lookup, which getProviderStrategy
      // has already logged.
      BaseOAuthProviderStrategy strategy = getProviderStrategy(provider);
      if (strategy == null) {
        alerter.l7warn("oauth.callback.strategy.not.found provider=" + provider, new Object[]{});
        sendErrorResponse(response, "unsupported_provider", Lang.get("oauth.error.unsupported.provider", provider));
        return;
      }

      var callbackRequest = createCallbackRequest(request);

      // Checks run in order: a provider-sent error, then a blank code, then a state prefix that
      // does not match this strategy, then the subclass's own checks.
      var validationResult = strategy.validateRequest(callbackRequest, request);
      if (!validationResult.isSuccess()) {
        alerter.l7warn("oauth.callback.validation.failed provider=" + provider + " error=" + validationResult.getErrorDescription(), new Object[]{});
        // Only "invalid_session" is remapped to a localized session-expired message; any other
        // code and description are passed to the page as the strategy gave them.
        if ("invalid_session".equals(validationResult.getError())) {
          sendErrorResponse(response, "session_expired", Lang.get("oauth.error.session.expired"));
          return;
        }
        sendErrorResponse(response, validationResult.getError(), validationResult.getErrorDescription());
        return;
      }

      // The config is opaque to this class and is handed unchanged to the token exchange.
      Object oauthConfig = strategy.retrieveOAuthConfig(request);
      if (oauthConfig == null) {
        alerter.l7warn("oauth.callback.config.not.found provider=" + provider, new Object[]{});
        sendErrorResponse(response, "invalid_session", Lang.get("oauth.error.session.not.found.restart"));
        return;
      }

      // The code is known to be non-blank here, because validateRequest rejects a request without
      // one.
      var tokenResponse = strategy.exchangeAuthorizationCode(callbackRequest.code(), oauthConfig);

      if (!tokenResponse.isSuccess()) {
        sendErrorResponse(response, tokenResponse.getError(), "");
        return;
      }

      // The result page is written and closed before the session is cleared.
      sendSuccessResponse(response, tokenResponse);
      strategy.clearOAuthSession();

      alerter.l7info("oauth.callback.success provider=" + provider, new Object[]{});

    } catch (Exception e) {
      // Catches failures from any step, including bean lookup, validation, config retrieval and
      // the token exchange.
      alerter.error("oauth.callback.processing.failed", new Object[]{e});
      sendErrorResponse(response, "server_error", Lang.get("oauth.error.server.internal", e.getMessage()));
    }
  }

  /**
   * Determine OAuth provider from the request parameters
   * Analyzes the state parameter to identify the provider
   */
  private String determineProvider(HttpServletRequest request) {
    var state = request.getParameter("state");

    // A state such as "microsoft365_abc" matches the second prefix; any other value falls through
    // to null.
    if (state != null) {
      if (state.startsWith("google_"))
        return PROVIDER_GOOGLE;
      else if (state.startsWith("microsoft365_"))
        return PROVIDER_MICROSOFT365;
    }

    return null;
  }

  /**
   * Get the appropriate provider strategy based on provider identifier
   * Uses Spring's application context to retrieve strategy beans
   */
  private BaseOAuthProviderStrategy getProviderStrategy(String provider) {
    try {
      if (provider == null) {
        return null;
      }
      
      // Lowercasing has no effect for values from determineProvider, which already returns the
      // lowercase constants.
      return switch (provider.toLowerCase()) {
        case PROVIDER_GOOGLE -> applicationContext.getBean("googleOAuthProviderStrategy", GoogleOAuthProviderStrategy.class);
        case PROVIDER_MICROSOFT365 -> applicationContext.getBean("microsoft365OAuthProviderStrategy", Microsoft365OAuthProviderStrategy.class);
        default -> null;
      };
    } catch (Exception e) {
      // A failed bean lookup is logged and swallowed, so the caller treats it the same as an
      // unsupported provider.
      alerter.l7warn("oauth.callback.strategy.error provider=" + provider + " error=" + e.getMessage(), new Object[]{});
    }
    return null;
  }

  /**
   * Create callback request from HTTP parameters
   */
  private OAuthCallbackRequest createCallbackRequest(HttpServletRequest request) {
    // Any of the four parameters may be null if it is absent from the query.
    return new OAuthCallbackRequest(
        request.getParameter("code"),
        request.getParameter("state"),
        request.getParameter("error"),
        request.getParameter("error_description")
    );
  }

  /**
   * Send success response to client with tokens via postMessage
   */
  private void sendSuccessResponse(HttpServletResponse response, OAuthTokenResponse tokenResponse) throws IOException {
    // Jackson serializes this map as a JSON object; only the success path includes token fields.
    Map<String, Object> result = new HashMap<>();
    result.put("success", true);
    result.put("accessToken", tokenResponse.getAccessToken());
    result.put("refreshToken", tokenResponse.getRefreshToken());
    result.put("tokenType", tokenResponse.getTokenType());
    result.put("expiresAt", tokenResponse.getExpiresAt().toString());
    result.put("scope", tokenResponse.getScope());
    result.put("email", tokenResponse.getEmail());

    sendResponse(response, result);
  }

  /**
   * Send error response to client via postMessage
   */
  private void sendErrorResponse(HttpServletResponse response, String error, String errorDescription)
      throws IOException {
    // Both the error code and the description may be null or empty, depending on which step
    // failed.
    Map<String, Object> result = new HashMap<>();
    result.put("success", false);
    result.put("error", error);
    result.put("errorDescription", errorDescription);

    sendResponse(response, result);
  }

  /**
   * Send response back to parent window via postMessage
   */
  private void sendResponse(HttpServletResponse response, Map<String, Object> result) throws IOException {
    // '<' is escaped so request-supplied text cannot close the script element
    var resultJson = objectMapper.writeValueAsString(result).replace("<", "\\u003c");

    // Try-with-resources closes the writer, which completes the response body.
    try (var writer = response.getWriter()) {
      writer.println("<!DOCTYPE html>");
      writer.println("<html>");
      writer.println("<head>");
      writer.println("<title>Microsoft 365 OAuth Callback</title>");
      writer.println("</head>");
      writer.println("<body>");
      writer.println("<script>");
      writer.println("try {");
      // If the page was not opened as a popup, nothing is posted, but the script still tries to
      // close the window.
      writer.println("  if (window.opener && window.opener.postMessage) {");
      // Using the page's own origin as the target means the result reaches the opener only if it
      // is served from the same origin.
      writer.println("    window.opener.postMessage(" + resultJson + ", window.location.origin);");
      writer.println("  }");
      writer.println("} catch (e) {");
      writer.println("  console.error('Failed to send OAuth result to parent:', e);");
      writer.println("}");
      writer.println("window.close();");
      writer.println("</script>");
      writer.println("<p>Microsoft 365 authentication completed. This window should close automatically.</p>");
      writer.println("</body>");
      writer.println("</html>");
    }
  }

}
