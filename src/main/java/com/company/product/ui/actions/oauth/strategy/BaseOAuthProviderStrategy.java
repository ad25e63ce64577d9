package com.company.product.ui.actions.oauth.strategy;

import com.company.product.services.i18n.Lang;
import com.company.product.services.oauth.core.OAuthCredentialsStore;
import com.company.product.services.util.logging.Alerter;
import com.company.product.ui.actions.oauth.dto.OAuthCallbackRequest;
import com.company.product.ui.actions.oauth.dto.OAuthTokenResponse;
import com.company.product.utils.ValidationUtils;

import jakarta.servlet.http.HttpServletRequest;

import java.util.Objects;

import lombok.Getter;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

/**
 * Simplified base class for OAuth provider strategies.
 * Focuses on essential validation and error handling with minimal abstractions.
 */
public abstract class BaseOAuthProviderStrategy {

  @Autowired
  protected OAuthCredentialsStore oauthCredentialsStore;

  @SuppressWarnings("rawtypes")
  @Autowired
  @Qualifier("AlerterMain")
  protected Alerter alerter;
  
  protected static final long CREDENTIALS_MAX_AGE_MS = 10 * 60 * 1000; // 10 minutes
  
  /**
   * Get the provider name for this strategy (e.g., "google", "microsoft365")
   * This is used to identify the provider and match state parameters
   */
  public abstract String getProviderName();
  
  /**
   * Provider-specific validation implementation
   * Subclasses implement only this method for their specific validation logic
   */
  protected abstract ValidationResult validateProviderSpecificParameters(OAuthCallbackRequest request);
  
  /**
   * Retrieve OAuth configuration from storage for this provider
   */
  public abstract Object retrieveOAuthConfig(HttpServletRequest httpRequest);
  
  /**
   * Exchange authorization code for tokens using provider-specific logic
   */
  public abstract OAuthTokenResponse exchangeAuthorizationCode(String code, Object oauthConfig) throws Exception;

  /**
   * Essential callback validation - keep it simple
   * 
   * @param request callback request
   * @param httpRequest HTTP request containing parameters
   * @return validation result
   */
  public ValidationResult validateRequest(OAuthCallbackRequest request, HttpServletRequest httpRequest) {
    if (request.hasError()) {
      alerter.l7warn("oauth.validation.error.received", new Object[]{ getProviderName(), request.error(), request.errorDescription() });
      return ValidationResult.failure(request.error(), request.errorDescription());
    }

    if (!request.hasCode()) {
      alerter.l7warn("oauth.validation.missing.code", new Object[]{ getProviderName() });
      return ValidationResult.failure("missing_code", Lang.get("oauth.error.missing.authorization.code"));
    }

    var state = request.state();
    if (state == null || !state.startsWith(getProviderName() + "_")) {
      alerter.l7warn("oauth.validation.invalid.state", new Object[]{ getProviderName(), state });
      return ValidationResult.failure("invalid_state", Lang.get("oauth.error.invalid.state.parameter"));
    }

    // Allow provider-specific validation
    return validateProviderSpecificParameters(request);
  }

  /**
   * Extract credentials key from request using provider-specific logic
   * Default implementation handles common patterns but allows customization
   */
  protected String extractCredentialsKey(HttpServletRequest request) {
    var credentialsKey = request.getParameter("key");
    
    if (credentialsKey == null) {
      // Try extracting from state parameter
      var state = request.getParameter("state");
      credentialsKey = extractCredentialsKeyFromState(state);
    }
    
    return credentialsKey;
  }
  
  /**
   * Extract credentials key from state parameter
   * The state value is used directly as the credentials key
   */
  protected String extractCredentialsKeyFromState(String state) {
    if (state == null) {
      return null;
    }
    
    try {
      // Check whether the key exists in the credentials store
      if (!credentialsExistForKey(state)) {
        alerter.l7warn("oauth.credentials.not.found", new Object[]{ getProviderName(), state.substring(0, Math.min(20, state.length())) });
      } else {
        alerter.l7info("oauth.credentials.found.state.key", new Object[]{ getProviderName(), "state_as_key" });
      }
      
      return state;
    } catch (Exception e) {
      alerter.l7warn("oauth.credentials.extraction.error", new Object[]{ getProviderName(), e.getMessage() });
      return state; // Still return state as key
    }
  }
  
  /**
   * Check if credentials exist for a given key in the credentials store
   */
  private boolean credentialsExistForKey(String key) {
    if (key == null || oauthCredentialsStore == null) {
      return false;
    }
    
    try {
      var credentials = oauthCredentialsStore.getCredentials(key);
      return credentials != null;
    } catch (Exception e) {
      return false;
    }
  }

  /**
   * Clear OAuth session - only logs the event
   */
  public void clearOAuthSession() {
    alerter.l7info("oauth.session.cleared", new Object[]{ getProviderName() });
  }
  
  /**
   * Compare two strings in constant time to prevent timing attacks
   */
  protected boolean constantTimeEquals(String a, String b) {
    if (a == null || b == null) {
      return Objects.equals(a, b);
    }
    
    if (a.length() != b.length()) {
      return false;
    }
    
    int result = 0;
    for (int i = 0; i < a.length(); i++) {
      result |= a.charAt(i) ^ b.charAt(i);
    }
    
    return result == 0;
  }

  protected void validateRequired(String value, String paramName) {
    ValidationUtils.assertNotEmpty(value, "common.error.empty.value", new Object[] { paramName });
  }
  
  /**
   * Check if credentials have expired
   */
  protected boolean isExpired(long createdAt) {
    return System.currentTimeMillis() - createdAt > CREDENTIALS_MAX_AGE_MS;
  }

  /**
   * Simple validation result - just success/failure with error details
   */
  @Getter
  public static class ValidationResult {
    private final boolean success;
    private final String error;
    private final String errorDescription;

    private ValidationResult(boolean success, String error, String errorDescription) {
      this.success = success;
      this.error = error;
      this.errorDescription = errorDescription;
    }

    public static ValidationResult success() {
      return new ValidationResult(true, null, null);
    }

    public static ValidationResult failure(String error, String errorDescription) {
      return new ValidationResult(false, error, errorDescription);
    }
  }
}
