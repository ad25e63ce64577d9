/*
 * Immutable result of an authorization-code exchange, with getters generated by Lombok. The
 * two-argument constructor leaves every token field null, so it carries only a flag and an error
 * code. The eight-argument constructor sets every field as given. toString reports whether tokens
 * are present but leaves out their values.
 */
package com.company.product.ui.actions.oauth.dto;

import java.time.Instant;

import lombok.Getter;

/**
 * OAuth token response.
 * Contains tokens and metadata from successful authorization.
 */
@Getter
public class OAuthTokenResponse {

  private final String accessToken;
  private final String refreshToken;
  private final String tokenType;
  private final Instant expiresAt;
  private final String scope;
  private final String email;
  /**
   * Neither constructor ties success to error; the caller decides both.
   */
  private final String error;
  private final boolean success;
  
  /**
   * Failure constructor
   */
  public OAuthTokenResponse(boolean success, String error) {
    this.accessToken = null;
    this.refreshToken = null;
    this.tokenType = null;
    this.expiresAt = null;
    this.scope = null;
    this.email = null;
    this.success = success;
    this.error = error;
  }
  
  /**
   * Full constructor for success case
   */
  public OAuthTokenResponse(String accessToken, String refreshToken, String tokenType, 
                           Instant expiresAt, String scope, String email, boolean success, String error) {
    this.accessToken = accessToken;
    this.refreshToken = refreshToken;
    this.tokenType = tokenType;
    this.expiresAt = expiresAt;
    this.scope = scope;
    this.email = email;
    this.success = success;
    this.error = error;
  }
  
  /**
   * A blank or whitespace-only token counts as absent, so "  " gives false.
   */
  public boolean hasAccessToken() {
    return accessToken != null && !accessToken.trim().isEmpty();
  }
  
  public boolean hasRefreshToken() {
    return refreshToken != null && !refreshToken.trim().isEmpty();
  }
  
  @Override
  public String toString() {
    // A null expiresAt prints as an empty string, not "null".
    return "OAuthTokenResponse{" +
        "tokenType='" + tokenType + '\'' +
        ", expiresAt=" + (expiresAt != null ? expiresAt.toString() : "") +
        ", scope='" + scope + '\'' +
        ", hasAccessToken=" + hasAccessToken() +
        ", hasRefreshToken=" + hasRefreshToken() +
        '}';
  }
}
