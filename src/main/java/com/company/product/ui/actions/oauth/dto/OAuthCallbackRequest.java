package com.company.product.ui.actions.oauth.dto;

/**
 * OAuth callback request - Simple record for callback data.
 * All fields are just strings from HTTP request parameters.
 */
public record OAuthCallbackRequest(
    String code,
    String state,
    String error,
    String errorDescription) {
  
  public boolean hasCode() {
    return code != null && !code.trim().isEmpty();
  }
  
  public boolean hasError() {
    return error != null && !error.trim().isEmpty();
  }
  
  @Override
  public String toString() {
    return "OAuthCallbackRequest{" +
        "hasCode=" + hasCode() +
        ", hasError=" + hasError() +
        ", error='" + error + '\'' +
        ", state='" + (state != null ? state.substring(0, Math.min(10, state.length())) + "..." : "null") + '\'' +
        '}';
  }
}
